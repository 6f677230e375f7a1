/*
 * The top form group, holding the form id and a manual organisation setting.
 */
package no.fenreza.android.formgen;

public class FormRoot extends FormGroup {

	public final String formId;
	private int formOrg = 0;

	public FormRoot(String id, int res) {
		super(res, null);
		formId = id;
	}

	/**
	 * Sets the form organisation manually.
	 * @param org An organisation type.
	 */
	public void setOrganisation(int org) {
		formOrg = org;
	}

	/**
	 * With the setting 0, only several pages give 1 and pages mixed with other items give 2. With
	 * 1, other items alone or a single page give 0, a mix gives 2, and the rest, e.g. three pages
	 * only, give 1. Any other setting gives 2.
	 */
	public int getOrganisation() {
		int page =0;
		int nonPage=0;
		for (FormItem fi : this) {
			if (fi instanceof FormPage) page++;
			else nonPage++;
		}
		if (formOrg == 0) {
			if (page>1 && nonPage==0) return 1;
			else if (page>0 && nonPage>0) return 2;
			else return 0;
		} else if (formOrg == 1) {
			if (page==0 && nonPage>0) return 0;
			else if (page==1 && nonPage==0) return 0;
			else if (page>0 && nonPage>0) return 2;
		} else return 2;
		return 1;
	}

	/**
	 * The index counts only page children, so non-page items are skipped; null when there are too
	 * few pages.
	 */
	public FormPage getPage(int index) {
		int hit =0;
		for (FormItem fi : this) {
			if (fi instanceof FormPage) {
				if (hit==index) {
					return (FormPage)fi;
				} else hit++;
			}
		}
		return null;
	}
}
