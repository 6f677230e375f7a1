/*
 * Records an immutable log entry stamped with its creation time, holding a message and optionally
 * a component name and numeric code.
 */
package no.fenreza.lib.dl;

@Deprecated
public class LoggedEvent
{
	protected final long timestamp;
	protected final String component;
	protected final int code;
	protected final String message;
	protected final int priority;

	/**
	 * Leaves component null and code zero; priority is zero in both constructors.
	 */
	public LoggedEvent(String message)
	{
		timestamp = System.currentTimeMillis();
		this.component = null;
		this.code = 0;
		this.message = message;
		priority = 0;
	}

	public LoggedEvent(String component, int code, String message)
	{
		timestamp = System.currentTimeMillis();
		this.component = component;
		this.code = code;
		this.message = message;
		priority = 0;
	}

	public String getComponent()
	{
		return component;
	}

	public int getCode()
	{
		return code;
	}

	public String getMessage()
	{
		return message;
	}
}
