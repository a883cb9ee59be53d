// Stand-in for the engine's logger: logs through log4j-core, one line per entry to standard error,
// shutdown included, in the form "time LEVEL [thread] logger - message". Messages are
// String.format patterns; a Throwable as the last argument is printed with its stack. Levels are
// log4j's: a level set on a logger name (LogManagerHelperImpl) governs its next line. The root
// level is INFO, DEBUG when the system property lanritec.log.debug is true. The *Forced methods
// log whatever the level. A log4j configuration file, where one is given, replaces this setup.
package com.lanritec.pegarules.priv;

import java.util.IllegalFormatException;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.DefaultConfiguration;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;
import org.apache.logging.log4j.message.SimpleMessage;

public class LogHelper {
    private static final String FQCN = LogHelper.class.getName();
    /** The engine's alerts: logged whatever the level, beside the warnings. */
    private static final Level ALERT = Level.forName("ALERT", Level.WARN.intLevel());

    static {
        System.setProperty("log4j2.shutdownHookEnabled", "false");
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        if (context.getConfiguration() instanceof DefaultConfiguration) {
            ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();
            builder.setConfigurationName("lanritec");
            builder.setShutdownHook("disable");
            builder.add(builder.newAppender("stderr", "Console").addAttribute("target", ConsoleAppender.Target.SYSTEM_ERR)
                    .addAttribute("follow", true).add(builder.newLayout("PatternLayout")
                            .addAttribute("pattern", "%d{yyyy-MM-dd'T'HH:mm:ss.SSS} %level [%t] %logger - %msg%n")));
            builder.add(builder.newRootLogger(Boolean.getBoolean("lanritec.log.debug") ? Level.DEBUG : Level.INFO)
                    .add(builder.newAppenderRef("stderr")));
            Configurator.reconfigure(builder.build());
        }
    }

    private final Logger logger;

    public LogHelper(String aName) {
        logger = (Logger) LogManager.getLogger(aName);
    }

    public LogHelper(Class<?> aClass) {
        this(aClass.getName());
    }

    /** Sets the level of the named logger: its next line is governed by it. */
    public static void setLoggerLevel(String aName, String aLevel) {
        Configurator.setLevel(aName, Level.toLevel(aLevel));
    }

    public boolean isTraceEnabled() {
        return logger.isTraceEnabled();
    }

    /** The name of the level that the logger of the component writes from. */
    public String getLoggerLevel(String aComponent) {
        return ((Logger) LogManager.getLogger(aComponent)).getLevel().name();
    }

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }

    public boolean isWarnEnabled() {
        return logger.isWarnEnabled();
    }

    public void trace(String aMessage, Object... aArgs) {
        log(Level.TRACE, false, null, aMessage, aArgs);
    }

    public void trace(StringBuilder aMessage) {
        log(Level.TRACE, false, null, "%s", new Object[] { aMessage });
    }

    public void trace(Throwable aCause) {
        log(Level.TRACE, false, aCause, String.valueOf(aCause), new Object[0]);
    }

    public void debug(String aMessage, Object... aArgs) {
        log(Level.DEBUG, false, null, aMessage, aArgs);
    }

    public void debug(Throwable aCause) {
        log(Level.DEBUG, false, aCause, String.valueOf(aCause), new Object[0]);
    }

    public void info(String aMessage, Object... aArgs) {
        log(Level.INFO, false, null, aMessage, aArgs);
    }

    public void info(Throwable aCause) {
        log(Level.INFO, false, aCause, String.valueOf(aCause), new Object[0]);
    }

    public void infoForced(String aMessage, Object... aArgs) {
        log(Level.INFO, true, null, aMessage, aArgs);
    }

    public void warn(Throwable aCause) {
        log(Level.WARN, false, aCause, String.valueOf(aCause), new Object[0]);
    }

    public void warn(String aMessage, Object... aArgs) {
        log(Level.WARN, false, null, aMessage, aArgs);
    }

    public void warnForced(String aMessage, Object... aArgs) {
        log(Level.WARN, true, null, aMessage, aArgs);
    }

    public void warnForced(Throwable aCause, String aMessage, Object... aArgs) {
        log(Level.WARN, true, aCause, aMessage, aArgs);
    }

    public void trace(Throwable aCause, String aMessage, Object... aArgs) {
        log(Level.TRACE, false, aCause, aMessage, aArgs);
    }

    public void debug(Throwable aCause, String aMessage, Object... aArgs) {
        log(Level.DEBUG, false, aCause, aMessage, aArgs);
    }

    public void warn(Throwable aCause, String aMessage, Object... aArgs) {
        log(Level.WARN, false, aCause, aMessage, aArgs);
    }

    public void error(String aMessage, Object... aArgs) {
        log(Level.ERROR, false, null, aMessage, aArgs);
    }

    public void error(Throwable aCause, String aMessage, Object... aArgs) {
        log(Level.ERROR, false, aCause, aMessage, aArgs);
    }

    public void fatal(String aMessage, Object... aArgs) {
        log(Level.FATAL, false, null, aMessage, aArgs);
    }

    public boolean isAlertEnabled() {
        return logger.isEnabled(ALERT);
    }

    /** An alert of the id with its message; the two numbers (a measured and a threshold value, -1 for none) and the page are not logged. */
    public void alert(String aAlertId, String aMessage, long aValue, long aThreshold, Object aPage) {
        log(ALERT, true, null, aAlertId + " " + aMessage, new Object[0]);
    }

    public void alert(String aMessage, Object... aArgs) {
        log(ALERT, true, null, aMessage, aArgs);
    }

    private void log(Level aLevel, boolean aForced, Throwable aCause, String aMessage, Object[] aArgs) {
        if (!aForced && !logger.isEnabled(aLevel)) {
            return;
        }
        Throwable cause = aCause;
        if (cause == null && aArgs.length > 0 && aArgs[aArgs.length - 1] instanceof Throwable) {
            cause = (Throwable) aArgs[aArgs.length - 1];
        }
        String text;
        try {
            text = aArgs.length == 0 ? aMessage : String.format(aMessage, aArgs);
        } catch (IllegalFormatException e) {
            text = aMessage;
        }
        // logMessage hands the line to the logger's configuration without the level test.
        logger.logMessage(FQCN, aLevel, null, new SimpleMessage(text), cause);
    }
}
