/*
 * A form item bound to a value, with a unit id, a string for invalid values and a read-only flag.
 */
package no.fenreza.android.formgen;

public class FormInput extends FormItem {
	/**
	 * Zero when built with the two-argument constructor.
	 */
	int unit;
	String invalidStr = null;
	boolean readOnly = false;

	public FormInput(int label, String dataPath) {
		super(label, dataPath);
	}

	public FormInput(int label, String dataPath, int unit) {
		super(label, dataPath);
		this.unit = unit;
	}

	public int getUnit() {
		return unit;
	}

	public String getInvalidStr() {
		return invalidStr;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public boolean isReadOnly() {
		return readOnly;
	}
}
