/*
 * Holds one log occurrence, stamped with the current time in milliseconds when built. Logger.log
 * reads its fields directly. Two constructors build plain events, with error false and no
 * exception. The other two build error events, with error true, content null and the exception
 * kept. Constructors without a priority argument use priority 0, and only one of them takes a
 * category.
 */
package no.fenreza.lib.log;

public class LogEvent {
	
	protected final long timestamp;
	
	protected final String module;
	/**
	 * Compared with the logger's level in Logger.log, so priority 0 passes only a logger set to
	 * level 0.
	 */
	protected final int priority;
	protected final boolean error;
	protected final int category;
	
	protected final String event;
	protected final String content;
	protected final int code;
	
	protected final Exception ex;
	
	public LogEvent(String module, String event, String content, int code) {
		timestamp = System.currentTimeMillis();
		this.module = module;
		this.priority = 0;
		this.error = false;
		this.category = 0;
		this.event = event;
		this.content = content;
		this.code = code;
		this.ex = null;
	}
	
	public LogEvent(String module, int priority, int category, String event, String content, int code) {
		timestamp = System.currentTimeMillis();
		this.module = module;
		this.priority = priority;
		this.error = false;
		this.category = category;
		this.event = event;
		this.content = content;
		this.code = code;
		this.ex = null;
	}
	
	public LogEvent(String module, String event, int code, Exception e) {
		timestamp = System.currentTimeMillis();
		this.module = module;
		this.priority = 0;
		this.error = true;
		this.category = 0;
		this.event = event;
		this.content = null;
		this.code = code;
		this.ex = e;
	}

	public LogEvent(String module, int priority, String event, int code, Exception e) {
		timestamp = System.currentTimeMillis();
		this.module = module;
		this.priority = priority;
		this.error = true;
		this.category = 0;
		this.event = event;
		this.content = null;
		this.code = code;
		this.ex = e;
	}

	public String getModule() {
		return module;
	}

	public int getPriority() {
		return priority;
	}

	public boolean isError() {
		return error;
	}

	public String getEvent() {
		return event;
	}

	public int getCode() {
		return code;
	}

	public Exception getException() {
		return ex;
	}
	
	/**
	 * Returns only the event text, without module, code or exception.
	 */
	@Override
	public String toString() {
		return event;
	}
}
