/*
 * A settingless input item, built with label 0 and no path.
 */
package no.fenreza.android.formgen;

public class FormTimespan extends FormInput {

	protected FormTimespan() {
		super(0, null);
	}

}
