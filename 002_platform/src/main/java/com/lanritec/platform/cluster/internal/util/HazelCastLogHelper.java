/*
 * Bridges Hazelcast's ILogger onto the platform LogHelper by routing java.util.logging levels to
 * LogHelper calls: FINEST and FINE go to trace, INFO to info, WARNING to warn and SEVERE to fatal.
 * getLevel reads the configured level name for the component and turns it into a Level through
 * levelsMap. log(LogEvent) unpacks the record and passes it to the level/message overloads, which
 * dispatch on the exact level.
 */
package com.lanritec.platform.cluster.internal.util;

import com.hazelcast.logging.ILogger;
import com.hazelcast.logging.LogEvent;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogRecord;

// Class to Override Log Helper for HazelCast and Provide 
// HazelCast Level and Implementation for isLoggable level.

public class HazelCastLogHelper extends LogHelper implements ILogger
{

	private static final String VERSION = ModuleVersion
			.register("$Id: HazelCastLogHelper.java 140143 2015-06-15 13:59:26Z JohnSmith $");

	/**
	 * Returned by getLevel when the configured level name has no entry in levelsMap.
	 */
	private Level defaultLevel = Level.FINEST;
	/**
	 * Key used by getLevel to look up the configured level; both constructors set it.
	 */
	private String component ="";
	/**
	 * Mapping of the logger level names to the corresponding Level
	 */
	private static final Map<String, Level> levelsMap = new HashMap<>();

	static {
		// Several names share one Level; for example, WARN and ALERT both give WARNING, and TRACE
		// and DEBUG both give FINEST.
		levelsMap.put("INFO", Level.INFO);
		levelsMap.put("WARN", Level.WARNING);
		levelsMap.put("ALERT", Level.WARNING);
		levelsMap.put("ERROR", Level.SEVERE);
		levelsMap.put("FATAL", Level.SEVERE);
		levelsMap.put("TRACE", Level.FINEST);
		levelsMap.put("DEBUG", Level.FINEST);
		levelsMap.put("SEVERE", Level.SEVERE);

	}

	public HazelCastLogHelper(Class<?> clazz)
	{
		super(clazz);
		// The fully qualified class name becomes the component whose level is looked up.
		this.component = clazz.getName();
	}

	public HazelCastLogHelper(String component)
	{
		super(component);
		this.component = component;
	}

	@Override
	public void finest(String message)
	{
		super.trace(message);
	}

	@Override
	public void finest(Throwable throwable)
	{
		super.trace(throwable);
	}

	@Override
	public void finest(String message, Throwable throwable)
	{
		super.trace(message, throwable);
	}
	@Override
    public Level getLevel(){
		// For example, a configured "DEBUG" gives FINEST, and any name absent from the map also
		// falls back to FINEST.
		String logLevel = getLoggerLevel(component);
		if(levelsMap.containsKey(logLevel)){
			return levelsMap.get(logLevel);
		}
		return defaultLevel;
	}
	@Override
	public void info(String message)
	{
		super.info(message);
	}

	@Override
	public void info(Throwable throwable)
	{
		super.info(throwable);
	}

	@Override
	public void info(String s, Throwable throwable)
	{
		super.info(s, throwable);
	}

	@Override
	public boolean isFinestEnabled()
	{
		return super.isTraceEnabled();
	}
	

	
	@Override
	public boolean isLoggable(Level level){
		// This is true only for the four Levels used as map values (INFO, WARNING, SEVERE, FINEST)
		// and ignores the configured level, so FINE or CONFIG give false.
		if(levelsMap.containsValue(level)){
			return true;
		}
		return false;
	}
	@Override
	public void log(LogEvent logEvent){
		LogRecord record = logEvent.getLogRecord();
		Throwable thrown = record.getThrown();
		// Whether a throwable is attached decides which log overload runs, so a stack trace is
		// passed on only when one exists.
		if(thrown != null){
			log(record.getLevel(), record.getMessage(), thrown);
		}
		else{
			log(record.getLevel(), record.getMessage());
		}
	}
    @Override
	public void log(Level level, String message){
		// Levels outside the four mapped ones, such as Level.FINE, fail isLoggable and end in
		// fine, which writes at trace.
		if(isLoggable(level)){
			if(level.equals(Level.FINEST)){
				finest(message);
			}else if(level.equals(Level.INFO)){
				info(message);
			}
			else if (level.equals(Level.SEVERE)){
				severe(message);
			}
			else if(level.equals(Level.WARNING)){
				warning(message);
			}
		}
		else{
			fine(message);
		}
	}
    @Override
	public void log(Level level, String message, Throwable throwable){
		if(isLoggable(level)){
			if(level.equals(Level.FINEST)){
				finest(message,throwable);
			}else if(level.equals(Level.INFO)){
				info(message,throwable);
			}
			else if (level.equals(Level.SEVERE)){
				severe(message,throwable);
			}
			else if(level.equals(Level.WARNING)){
				warning(message,throwable);
			}
		}
		else{
			fine(message,throwable);
		}
	}
	@Override
	public void severe(String message)
	{
		super.fatal(message);
	}

	@Override
	public void severe(Throwable throwable)
	{
		// With no separate message, the throwable's string form serves as the message text.
		super.fatal(String.valueOf(throwable), throwable);
	}

	@Override
	public void severe(String message, Throwable throwable)
	{
		super.fatal(message, throwable);
	}

	@Override
	public boolean isSevereEnabled()
	{
		// This reports enabled whatever level is configured.
		return true;
	}

	@Override
	public void warning(String message)
	{
		super.warn(message);
	}

	@Override
	public void warning(Throwable throwable)
	{
		super.warn(throwable);
	}

	@Override
	public void warning(String message, Throwable throwable)
	{
		super.warn(message, throwable);
	}

	@Override
	public boolean isWarningEnabled()
	{
		return super.isWarnEnabled();
	}

	@Override
	public void fine(String message)
	{
		super.trace(message);

	}

	@Override
	public void fine(Throwable thrown)
	{
		super.trace(thrown);

	}

	@Override
	public void fine(String message, Throwable thrown)
	{
		super.trace(message, thrown);
	}

	@Override
	public boolean isFineEnabled()
	{
		return super.isTraceEnabled();
	}
}
