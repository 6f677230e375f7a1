package no.fenreza.findit.android.model;

import no.fenreza.lib.dl.DataItem;

/**
 * A device attached to an Asset; id is the server's device id and uuid its identifier code.
 */
public class AssetDevice implements DataItem<AssetDevice> {
	private long id;
	private String name;
	private String uuid;

	@Override
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	@Override
	public int compareTo(AssetDevice another) {
		return 0;
	}
}
