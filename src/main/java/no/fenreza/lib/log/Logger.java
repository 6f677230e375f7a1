/*
 * Fans each call out to its attached outputs after dropping calls below its level threshold. Flog
 * fills the outputs and level, and the constructor's MAX_VALUE lets nothing through until then. In
 * the log methods and the module-based error method, a logger category of 0 or more replaces the
 * caller's. The single-message methods pass the logger's own category unchanged, even when it is
 * -1. Convenience methods fix the level at 1 for debug, 3 for info, 5 for warn and 6 for error,
 * and warn and error mark the call as an error.
 */
package no.fenreza.lib.log;

import java.util.ArrayList;
import java.util.List;

public class Logger {
	
	/**
	 * -1 means the caller's category is used.
	 */
	protected int category = -1;
	protected List<LogOutput> outputs;
	/**
	 * Lowest level that passes; MAX_VALUE blocks every call.
	 */
	protected int level;
	protected final String name;
	
	public Logger(String name) {
		this.level = Integer.MAX_VALUE;
		this.outputs = new ArrayList<LogOutput>(3);
		this.name = name;
	}
	
	/**
	 * Any negative level disables the logger.
	 */
	public void setLogLevel(int level) {
		if (level < 0) { this.level = Integer.MAX_VALUE; } else { this.level = level; }
	}
	
	/**
	 * True when calls at that level would pass; with level 3, isLevel(5) is true and isLevel(1) is
	 * false.
	 */
	public boolean isLevel(int level) {
		return this.level <= level;
	}

	public boolean isDebug() {
		return level <= 1;
	}

	public boolean isInfo() {
		return level <= 3;
	}

	public boolean isWarn() {
		return level <= 5;
	}

	public boolean isError() {
		return level <= 6;
	}

	public void log(LogEvent le) {
		if (level > le.getPriority()) { return; }
		String n;
		// A null logger name uses the module alone, and a null module uses the name alone.
		// Otherwise they are joined as name.module, so "net" and "tcp" give "net.tcp".
		if (name == null) {
			n = le.module;
		}
		else if (le.module == null) {
			n = name;
		} else {
			n = name + '.' + le.module;
		}
		// An event's category is used only when the logger has none of its own.
		int i = category > -1 ? category : le.category;
		for (LogOutput lo : outputs) {
			lo.log(n, le.priority, le.error, i, le.event, le.content, le.code, le.ex);
		}
	}
	
	/**
	 * Log an event at the given level, without changing the logger's level.
	 */
	public void log(int level, int category, String event, String content, int code) {
		int cat = this.category > -1 ? this.category : category;
		if (this.level > level) { return; }
		for (LogOutput lo : outputs) {
			lo.log(name, level, false, cat, event, content, code, null);
		}
	}

	public void log(String module, int level, int category, String event, String content, int code) {
		if (this.level > level) { return; }
		String n;
		if (name == null) {
			n = module;
		} else {
			// The module is appended after a dot whenever the logger has a name.
			n = name + '.' + module;
		}
		int i = this.category > -1 ? this.category : category;
		for (LogOutput lo : outputs) {
			lo.log(n, level, false, i, event, content, code, null);
		}
		
	}

	public void error(String module, int level, int category, String event, String content, int code, Exception e) {
		if (this.level > level) { return; }
		String n;
		if (name == null) {
			n = module;
		} else {
			n = name + '.' + module;
		}
		int i = this.category > -1 ? this.category : category;
		for (LogOutput lo : outputs) {
			lo.log(n, level, true, i, event, content, code, e);
		}
		
	}

	/**
	 * Output a debug-level message
	 */
	public void debug(String mes) {
		if (level <= 1) {
			for (LogOutput lo : outputs) {
				lo.log(name, 1, false, category, mes, null, 0, null);
			}
		}
	}

	/**
	 * Output a debug-level message with communication content.
	 */
	public void debug(String mes, String content, int code) {
		// Tokens are filled in before output.
		if (level <= 1) {
			String m;
			if (content != null) {
				// "$" is replaced by content first, then "#" by the code, so "got $ (#)" with "OK"
				// and 200 becomes "got OK (200)". A "#" inside content is replaced as well.
				m = mes.replace("$", content).replace("#", Integer.toString(code));
			} else {
				// Without content, any "$" stays in the text.
				m = mes.replace("#", Integer.toString(code));
			}
			for (LogOutput lo : outputs) {
				lo.log(name, 1, false, category, m, content, code, null);
			}
		}
	}

	public void info(String mes) {
		if (level <= 3) {
			for (LogOutput lo : outputs) {
				lo.log(name, 3, false, category, mes, null, 0, null);
			}
		}
	}

	public void info(String mes, String content, int code) {
		if (level <= 3) {
			String m;
			if (content != null) {
				m = mes.replace("$", content).replace("#", Integer.toString(code));
			} else {
				m = mes.replace("#", Integer.toString(code));
			}
			for (LogOutput lo : outputs) {
				lo.log(name, 3, false, category, m, content, code, null);
			}
		}
	}

	public void warn(String mes) {
		if (level <= 5) {
			for (LogOutput lo : outputs) {
				// Warnings are passed to outputs with the error flag set.
				lo.log(name, 5, true, category, mes, null, 0, null);
			}
		}
	}

	public void warn(String mes, Exception e) {
		if (level <= 5) {
			for (LogOutput lo : outputs) {
				lo.log(name, 5, true, category, mes, null, 0, e);
			}
		}
	}

	public void warn(String mes, String content, int code) {
		if (level <= 5) {
			String m;
			if (content != null) {
				m = mes.replace("$", content).replace("#", Integer.toString(code));
			} else {
				m = mes.replace("#", Integer.toString(code));
			}
			for (LogOutput lo : outputs) {
				lo.log(name, 5, true, category, m, content, code, null);
			}
		}
	}

	public void error(String mes) {
		if (level <= 6) {
			for (LogOutput lo : outputs) {
				lo.log(name, 6, true, category, mes, null, 0, null);
			}
		}
	}

	public void error(String mes, Exception e) {
		if (level <= 6) {
			for (LogOutput lo : outputs) {
				lo.log(name, 6, true, category, mes, null, 0, e);
			}
		}
	}

	public void error(String mes, String content, int code) {
		if (level <= 6) {
			String m;
			if (content != null) {
				m = mes.replace("$", content).replace("#", Integer.toString(code));
			} else {
				m = mes.replace("#", Integer.toString(code));
			}
			for (LogOutput lo : outputs) {
				lo.log(name, 6, true, category, m, content, code, null);
			}
		}
	}

}
