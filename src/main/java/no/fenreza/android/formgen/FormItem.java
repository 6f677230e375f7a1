/*
 * Base of every form element: a label and info text, each as a resource id or a string, an enabler
 * expression and a data path.
 */
package no.fenreza.android.formgen;

public class FormItem {
	int labelRes = 0;
	String labelStr = null;
	int infoRes = 0;
	String infoStr = null;
	String enablerExpr = null;
	public final String dataPath;

	public FormItem(int label, String dataPath) {
		labelRes = label;
		// A leading '/' becomes a ':' prefix, e.g. "/a/b" becomes ":/a/b"; the factory resolves
		// ':' paths from the global root.
		if (dataPath != null && dataPath.length() > 0 && dataPath.charAt(0)=='/')
			this.dataPath = ":" + dataPath; // prevent starting with /
		else
			this.dataPath = dataPath;
	}

	public boolean hasLabel() {
		// A resource id counts only when it is positive.
		return labelStr != null || labelRes > 0;
	}

	public int getLabelRes() {
		return labelRes;
	}

	public String getLabelStr() {
		return labelStr;
	}

	public void setInfo(int infoRes) {
		this.infoRes = infoRes;
	}

	public boolean hasInfo() {
		return infoStr != null || infoRes > 0;
	}

	public int getInfoRes() {
		return infoRes;
	}

	public String getInfoStr() {
		return infoStr;
	}
}
