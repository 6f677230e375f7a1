/*
 * An input item whose off and on values default to Boolean FALSE and TRUE, with optional labels.
 */
package no.fenreza.android.formgen;

public class FormToggle extends FormInput {

	Object offVal = Boolean.FALSE;
	Object onVal = Boolean.TRUE;
	
	String offLabel = null;
	String onLabel = null;
	
	public Object getOffVal() {
		return offVal;
	}
	
	public Object getOnVal() {
		return onVal;
	}
	
	public FormToggle(int label, String path) {
		super(label, path);
	}
	
}
