/*
 * Fixed-size parallel arrays hold each row's label, path and unit. Rows fill in call order, so
 * adding more rows than given to the constructor throws ArrayIndexOutOfBoundsException.
 */
package no.fenreza.android.formgen;

/**
 * FormTable defines a table of labelled rows, each bound to a data path.
 */
public class FormTable extends FormItem {

	/** String label list */
	public final int[] labels;
	/** Path list */
	public final String[] paths;
	/** Unit list */
	public final int[] units;

	// path of the table title
	String titlePath = null;
	//icons defined:
	String iconPath = null;
	int[] iconRes = null;
	int iconUnit = 0;
	
	private int addCount = 0;


	public FormTable(int label, String basePath, int noOfRows) {
		super(label, basePath);
		labels = new int[noOfRows];
		paths = new String[noOfRows];
		units = new int[noOfRows];
	}

	@Override
	public boolean hasLabel() {
		// A title path alone counts as a label, on top of a label string or a positive resource
		// id.
		return (labelStr!=null || labelRes>0 || titlePath!=null);
	}

	public void addRow(int label, String r) {
		labels[addCount] = label;
		paths[addCount] = r;
		units[addCount] = 0;
		addCount++;
	}
	
	public void addRow(int label, String r, int unit) {
		labels[addCount] = label;
		paths[addCount] = r;
		units[addCount] = unit;
		addCount++;
	}

	public void setIconPath(String p, int[] r, int unit) {
		iconPath = p;
		iconRes = r;
		iconUnit = unit;
	}

	public String getTitlePath() {
		return titlePath;
	}

	/**
	 * Clamps the index into the icon list: with three icons, -1 gives the first and 5 gives the
	 * third; 0 when no icons are set.
	 */
	public int getIconRes(int index) {
		if (iconRes != null) {
			if (index<0) return iconRes[0];
			else if (index>=iconRes.length) return iconRes[iconRes.length-1];
			else return iconRes[index];
		} else return 0;
	}

	public String getIconPath() {
		return iconPath;
	}
	
	public int getIconUnit() {
		return iconUnit;
	}

}
