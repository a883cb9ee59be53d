/*
 * Maps each requested ticker type to a shared ticker instance, unless the injected flag forces the
 * system ticker for every request.
 */
package com.lanritec.platform.ticker;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;

import javax.inject.Inject;
import javax.inject.Named;

public class TickerStrategyImpl implements TickerStrategy {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final LogHelper logger = new LogHelper(TickerStrategyImpl.class);

    private final boolean useSystemTickerAlways;

    @Inject
    TickerStrategyImpl(@Named("UseSystemTickerAlways") boolean useSystemTickerAlways) {
        this.useSystemTickerAlways = useSystemTickerAlways;
    }

    @Override
    public Ticker getTicker(TickerType tickerType) {

        // With the flag set, every type resolves to the system ticker, and the info line is logged
        // only when some other type was asked for.
        if (useSystemTickerAlways) {
            if (tickerType != TickerType.SYSTEM_TICKER && logger.isInfoEnabled()) {
                logger.info("Always use system ticker type is set. Requested ticker %s. Providing ticker %s.", tickerType, TickerType.SYSTEM_TICKER);
            }
            return SystemTicker.INSTANCE;
        }

        if (tickerType == TickerType.COARSE_TICKER) {
            return CoarseTicker.INSTANCE;
        }
        if (tickerType == TickerType.DAILY_TICKER) {
            return CustomIntervalTicker.DAILY;
        }
        // Any type other than coarse or daily falls through to the system ticker, including the
        // system ticker type itself.
        return SystemTicker.INSTANCE;
    }
}
