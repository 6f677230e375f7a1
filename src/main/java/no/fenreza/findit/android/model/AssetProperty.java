package no.fenreza.findit.android.model;

import no.fenreza.lib.dl.DataItem;

/**
 * A named property value of an Asset. It has no id of its own; the database keys its rows.
 */
public class AssetProperty implements DataItem<AssetProperty> {
	private String typePropId;
	private String name;
	private String value;

	@Override
	public long getId() {
		return 0;
	}

	public String getTypePropId() {
		return typePropId;
	}

	public void setTypePropId(String typePropId) {
		this.typePropId = typePropId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public int compareTo(AssetProperty another) {
		return 0;
	}
}
