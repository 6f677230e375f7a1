/*
 * Custom exception that carries the id of the data definition it relates to, along with message
 * and optional cause.
 */
package no.fenreza.android.data.manager;

public class DataDefException extends Exception {

	private final String dataDefId;
	
	public DataDefException(String dataDefId, String message) {
		super(message);
		this.dataDefId = dataDefId;
	}
	
	public DataDefException(String dataDefId, String message, Throwable cause) {
		super(message, cause);
		this.dataDefId = dataDefId;
	}
	
}
