/*
 * Base for log sinks. Subclasses implement log, and canOutput uses category and module-prefix
 * filters to decide whether Flog attaches the sink to a logger.
 */
package no.fenreza.lib.log;

public abstract class LogOutput {
	
	protected String modulePre = null;
	/**
	 * -1 accepts every category.
	 */
	protected int category = -1;
	protected int level = 0;
	
	public abstract void log(String module, int level, boolean error, int category, String event, String content, int code, Exception ex);
	
	/**
	 * Rejects a logger when both categories are set and differ, or when a prefix is set and the
	 * logger has no name. Otherwise a set prefix must start the logger's name.
	 */
	public boolean canOutput(Logger logger) {
		return (category > -1 && logger.category > -1 && category != logger.category) == false
			&& (modulePre != null && logger.name == null) == false
			&& (modulePre == null || logger.name == null || logger.name.startsWith(modulePre)) == true;
	}

	public int getLogLevel() {
		// MAX_VALUE is reported as -1, which Logger.setLogLevel turns back into MAX_VALUE.
		return level == Integer.MAX_VALUE ? -1 : level;
	}

}
