/*
 * Carries a logged message plus the Exception that caused it, if any, on top of LoggedEvent's
 * fields.
 */
package no.fenreza.lib.dl;

@Deprecated
public class LoggedError extends LoggedEvent
{
	private final Exception error;

	public LoggedError(String message)
	{
		super(message);
		this.error = null;
	}

	public LoggedError(String component, int code, String message)
	{
		super(component, code, message);
		this.error = null;
	}

	public LoggedError(String message, Exception error)
	{
		super(message);
		this.error = error;
	}

	public LoggedError(String component, int code, String message, Exception error)
	{
		super(component, code, message);
		this.error = error;
	}

	/**
	 * Null when built by either constructor that takes no Exception.
	 */
	public Exception getException()
	{
		return error;
	}
}
