package com.lanritec.platform.securitycore.internal;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.factory.StringBuilderFactory;
import com.lanritec.pegarules.pub.util.Random;
import com.lanritec.pegarules.pub.util.StringUtils;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicLong;

/**
 *
 * Provides secure random numbers by keeping track of how many numbers are pulled
 * and reseeding the generator once a set count has been used up.
 *
 *
 */
public class RandomImpl implements Random
	{
	/** Version identifier for this source module. */
	private static final String VERSION =
		ModuleVersion.register( "$Id:$" );

	/** The pseudo-random number generator. */
	private SecureRandom mGenerator;

	/** The typical number of random numbers you expect before it reseeds. */
	private static final long LIFESPAN = 1000000;

	/** The countdown before we reseed. */
	private AtomicLong mCount;
	
	/**
	 * Constructor.
	 * 
	 */
	public RandomImpl( )
		{
		// The countdown starts at LIFESPAN, so the 1,000,000th counted call takes it to zero and
		// reseeds before that call draws.
		mCount = new AtomicLong(LIFESPAN);

		mGenerator = new SecureRandom();
		// Only the draw matters. The ten bytes are thrown away, and the generator seeds itself
		// before any setSeed call adds to it.
		byte[] sseed = new byte[10];
		// Force it to seed itself.
		mGenerator.nextBytes(sseed);	
		}

	/**
	 * Returns the next pseudorandom, uniformly distributed boolean value from this random number generator's sequence.
	 * 
	 * @return The next pseudorandom.
	 */
	public boolean nextBoolean()
		{
		checkToReseed();

		return mGenerator.nextBoolean();
		}

	/**
	 * Generates random bytes and places them into a user-supplied byte array.
	 * 
	 * @param pBytes The byte array to fill with random bytes.
	 */
	@Override
	public void nextBytes(byte[] pBytes)
		{
		// Each call costs one count whatever the array length, so filling a large array uses up
		// the lifespan no faster than one nextInt.
		checkToReseed();

		mGenerator.nextBytes(pBytes);
		}

	/**
	 * Returns the next pseudorandom, uniformly distributed double value between 0.0 and 1.0 from this random number generator's
	 * sequence.
	 * 
	 * @return The next pseudorandom.
	 */
	public double nextDouble()
		{
		checkToReseed();

		return mGenerator.nextDouble();
		}

	/**
	 * Returns the next pseudorandom, Gaussian ("normally") distributed double value with mean 0.0 and standard deviation 1.0 from this
	 * random number generator's sequence.
	 * 
	 * @return The next pseudorandom.
	 */
	public double nextGaussian()
		{
		checkToReseed();

		return mGenerator.nextGaussian();
		}

	/**
	 * Returns the next pseudorandom, uniformly distributed float value between 0.0 and 1.0 from this random number generator's sequence.
	 * 
	 * @return The next pseudorandom.
	 */
	public float nextFloat()
		{
		checkToReseed();

		return mGenerator.nextFloat();
		}

	/**
	 * Returns the next pseudorandom, uniformly distributed int value from this random number generator's sequence. All 2*32 possible
	 * int values are produced with (approximately) equal probability.
	 * 
	 * @return The next pseudorandom.
	 */
	public int nextInt()
		{
		checkToReseed();

		return mGenerator.nextInt();
		}

	/**
	 * Returns a pseudorandom, uniformly distributed int value between 0 (inclusive) and the specified value (exclusive), drawn from this
	 * random number generator's sequence.
	 * 
	 * @param pBound The upper bound (exclusive). Must be positive.
	 * @return The next pseudorandom.
	 */
	@Override
	public int nextInt(int pBound)
		{
		checkToReseed();

		// pBound must be positive or SecureRandom throws IllegalArgumentException. The count has
		// already been decremented by then.
		return mGenerator.nextInt(pBound);
		}

	/**
	 * Returns the next pseudorandom, uniformly distributed long value from this random number generator's sequence. All 2*64 possible
	 * long values are produced with (approximately) equal probability.
	 * 
	 * @return The next pseudorandom.
	 */
	public long nextLong()
		{
		checkToReseed();

		return mGenerator.nextLong();
		}

	/**
	 * Returns a (cryptographically) random String based on a character set. You can use this method on any arbitrary character set.
	 * 
	 * @param amp_characterSet The character set you wish to choose from. 
	 * @param amp_length The length of the String you wish to have.
	 * @return The random String.
	 */
	public String getRandomStringFromCharSet ( char[] amp_characterSet, int amp_length )
		{
		// These draws do not go through checkToReseed and do not count toward the lifespan. Length
		// 0 returns an empty String; an empty character set with a positive length makes
		// nextInt(0) throw IllegalArgumentException.
		StringBuilder e_returnValue =  StringBuilderFactory.acquire(amp_length);
		for(int e_count = 0; e_count < amp_length; e_count++)
			{
			e_returnValue.append(amp_characterSet[mGenerator.nextInt(amp_characterSet.length)]);
			}
		return StringBuilderFactory.exchangeForString(e_returnValue);  
		}

	/**
	 * Returns (cryptographically) random bytes as an upper-case hex String.
	 * 
	 * @param amp_length The number of random bytes; the String has twice this length.
	 * @return The random String.
	 */
	public String getRandomHex(int amp_length)
		{
		byte[] e_bytes = new byte[amp_length];
		mGenerator.nextBytes(e_bytes);
		// Two hex characters per byte, e.g. amp_length 3 gives a 6-character String.
		return StringUtils.toHexString(e_bytes).toUpperCase();		
		}

	/**
	 * Reseeds the generator with a 1024 byte seed and resets the lifespan.
	 */
	private void reseedGenerator( )
		{
		// The count is reset before the seed is drawn, so other callers stop seeing a spent
		// lifespan.
		mCount.set(LIFESPAN);

		// generateSeed(1024) draws 1024 bytes from the seed source, which can be slower than
		// nextBytes. SecureRandom.setSeed adds to the existing seed rather than replacing it.
		mGenerator.setSeed(mGenerator.generateSeed(1024));
		}

	/**
	 * Check to see if we are at the end of lifespan, and if so then reseed.
	 */
	private void checkToReseed( )
		{
		//Count down the lifespan, and if it is at zero then reseed it.
		if(mCount.decrementAndGet() <= 0) 
			{
			// Every caller that sees the count at zero or below reseeds, so concurrent callers
			// near the limit may each reseed.
			reseedGenerator();
			}
		}
	}
