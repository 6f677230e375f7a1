/*
 * Keeps a static registry of named loggers and a list of outputs. Each output that accepts a
 * logger is attached to it, and the logger's level is lowered to the most verbose attached output.
 * getLogger builds a missing logger by reflection and registers it. The static log, info, warn and
 * error helpers forward to the default logger. So initDefaultLogger or getDefaultLogger must run
 * before them, or they throw NullPointerException. None of the static state is synchronized.
 */
package no.fenreza.lib.log;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A simple wrapper for logging. Creates a singleton instance of Logger on
 * demand and forwards calls to this instance.
 */
public class Flog {
	/**
	 * Keyed by logger name, so each name maps to one shared instance.
	 */
	private static Map<String, Logger> loggers = new HashMap<String, Logger>();
	private static List<LogOutput> outputs = new ArrayList<LogOutput>();
	
	/**
	 * Needs a public constructor taking the name as a String; a reflection failure surfaces as a
	 * RuntimeException.
	 */
	private static Class<? extends Logger> defaultLoggerClass = Logger.class;
	
	private static Logger defaultLogger = null;

	public static Logger getLogger(String loggerName) {
		if (loggerName == null) { throw new NullPointerException("Logger name can't be null"); }
		
		Logger logger = loggers.get(loggerName);
		
		if (logger == null) {
			if (defaultLoggerClass == null) {
				logger = null;
			} else {
				try {
					Constructor<? extends Logger> cons = defaultLoggerClass.getConstructor(String.class);
					logger = cons.newInstance(loggerName);
					// Registering here makes later calls with the same name return this instance.
					addLogger(logger);
				}
				catch (Exception e) {
					throw new RuntimeException("Could not create logger", e);
				}
			}
		}
		
		return logger;
	}
	
	public static Logger initDefaultLogger(String name) {
		if (name == null) { throw new NullPointerException("Logger name can't be null"); }
		// The first name wins: later calls return the existing default logger whatever name they
		// pass.
		if (defaultLogger != null) { return defaultLogger; }
		defaultLogger = getLogger(name);
		return defaultLogger;
	}

	public static Logger getDefaultLogger() {
		if (defaultLogger == null) {
			initDefaultLogger("logger");
		}
		return defaultLogger;
	}

	public static void addLogOutput(LogOutput lo) {
		outputs.add(lo);
		// An output added after loggers exist is attached to every matching logger, and can only
		// lower a logger's level, never raise it.
		for (Logger l : loggers.values()) {
			if (lo.canOutput(l)) {
				l.outputs.add(lo);
				if (lo.getLogLevel() < l.level) { l.setLogLevel(lo.getLogLevel()); }
			}
		}
	}
	
	private static void addLogger(Logger l) {
		loggers.put(l.name, l);
		// Starts at MAX_VALUE so a logger with no matching output stays silent. For example,
		// outputs at levels 3 and 1 leave the logger at 1.
		int minLevel = Integer.MAX_VALUE;
		for (LogOutput lo : outputs) {
			if (lo.canOutput(l)) {
				l.outputs.add(lo);
				if (lo.getLogLevel() < minLevel) { minLevel = lo.getLogLevel(); }
			}
		}
		l.setLogLevel(minLevel);
	}
	
	public static void log(String module, int level, int category, String event, String content, int code) {
		defaultLogger.log(module, level, category, event, content, code);
	}

	public static void info(String mes) {
		defaultLogger.info(mes);
	}

	public static void warn(String mes) {
		defaultLogger.warn(mes);
	}

	public static void error(String mes, Exception e) {
		defaultLogger.error(mes, e);
	}
	
}
