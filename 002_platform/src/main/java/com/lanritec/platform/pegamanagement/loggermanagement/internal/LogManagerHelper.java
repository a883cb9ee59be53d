package com.lanritec.platform.pegamanagement.loggermanagement.internal;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Logger;

/**
 * The node's loggers by name and their levels.
 */
public interface LogManagerHelper {
    Logger getLoggerForLoggerName(String aLoggerName);

    void setLevel(String aLoggerName, Level level);
}
