/*
 * A form group that also carries an icon resource id.
 */
package no.fenreza.android.formgen;

public class FormPage extends FormGroup {

	private int iconRes=0;
	
	public FormPage(int res, int ico, String groupRoot) {
		super(res, groupRoot);
		iconRes = ico;
	}

	public int getIconRes() {
		return iconRes;
	}

}
