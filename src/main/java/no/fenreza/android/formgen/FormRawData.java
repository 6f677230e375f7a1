/*
 * An item bound to a path, with a dynamic flag and parallel background and foreground color
 * arrays.
 */
package no.fenreza.android.formgen;

public class FormRawData extends FormItem {

	public final boolean isDynamic;
	
	int[] background;
	int[] foreground;

	public FormRawData(int label, String path, boolean dynamic) {
		super(label, path);
		isDynamic = dynamic;
	}

	public void setColors(int[] background, int[] foreground) {
		
		this.background = background;
		this.foreground = foreground;
	}

	/**
	 * setColors must run first; the count is the shorter array's length, so every index below it
	 * is valid for both getters.
	 */
	public int numberOfColors() {
		return background.length<foreground.length ? background.length : foreground.length;
	}
	
	public int getBackgroundColor(int index) {
		return background[index];
	}
	
	public int getForegroundColor(int index) {
		return foreground[index];
	}
}
