/*
 * Wraps another Clock and subtracts a stored millisecond offset from its readings, so callers can
 * set the reported time to a given instant and then see it advance at the wrapped clock's rate.
 */
package com.lanritec.platform.serviceregistry.internal;

import com.google.common.base.MoreObjects;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;

import javax.inject.Inject;

/**
 * A utility {@link Clock} that can be forcefully adjusted to a specific instant.
 */
public class AdjustingClock extends Clock
	{
	private static final String VERSION = ModuleVersion.register( "$Id:$" );

	private static final LogHelper log = new LogHelper(AdjustingClock.class);

	private final Clock clock;

	/**
	 * Volatile so instant() on any thread sees the offset last written by adjustTo.
	 */
	private volatile long delta;

	@Inject
	public AdjustingClock(Clock clock)
		{
		this.clock = clock;
		this.delta = 0;
		}

	@Override
	public ZoneId getZone()
		{
		return clock.getZone();
		}

	@Override
	public Clock withZone(ZoneId zone)
		{
		// The new clock starts with a zero offset; an earlier adjustment is not carried over.
		return new AdjustingClock(clock.withZone(zone));
		}

	@Override
	public Instant instant()
		{
		long dbMillis = clock.millis() - delta;
		return Instant.ofEpochMilli(dbMillis);
		}

	public void adjustTo(Instant instant)
		{
		// Example: wrapped clock at 10,000 ms and target 9,400 give delta 600; when the wrapped
		// clock later reads 10,050, instant() returns 9,450.
		this.delta = clock.millis() - instant.toEpochMilli();
		if (delta != 0)
			{
			log.info("Adjusting clock by: %s ms", delta);
			}
		}

	@Override
	public String toString()
		{
		return MoreObjects.toStringHelper(this)
			.add("clock", clock)
			.add("delta", delta)
			.toString();
		}
	}
