package no.fenreza.caneo.widgets;

/** A widget that indicates a percentage value */
public interface PercentIndicator {
	/** Set the percentage value to show */
	public void setPercentFull(int percent);
}
