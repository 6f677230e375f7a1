/*
 * An input item with optional minimum, maximum and middle labels, built only through its protected
 * constructor.
 */
package no.fenreza.android.formgen;

public class FormRange extends FormInput {

	String minLabel;
	String maxLabel;
	String medLabel;

	public String getMinLabel() {
		return minLabel;
	}

	public String getMaxLabel() {
		return maxLabel;
	}
	
	public String getMedLabel() {
		return medLabel;
	}

	protected FormRange() {
		super(0, null);
	}

}
