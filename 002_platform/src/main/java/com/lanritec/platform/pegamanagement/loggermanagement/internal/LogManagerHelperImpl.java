package com.lanritec.platform.pegamanagement.loggermanagement.internal;

import com.lanritec.pegarules.priv.ModuleVersion;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.config.Configurator;

public class LogManagerHelperImpl implements LogManagerHelper {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Get the logger for the given logger name
     *
     * @param aLoggerName
     * @return
     */
    @Override
    public Logger getLoggerForLoggerName(String aLoggerName) {
        // The cast needs log4j-core as the active Log4j implementation. Otherwise it throws
        // ClassCastException.
        return (Logger)LogManager.getLogger(aLoggerName);
    }

    /**
     * Dynamically adjusts the log level of the named logger.
     *
     * @param aLoggerName
     * @param level        The new level to set. Cannot be null.
     */
    @Override
    public void setLevel(String aLoggerName, Level level) {

        // The level is applied to the logger with this name through the running Log4j
        // configuration.
        Configurator.setLevel(aLoggerName, level);

    }
}
