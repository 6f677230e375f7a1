/*
 * Holds an asset's id, name, icon and image URLs, and the lists of properties and devices attached
 * to it. getPropertyValue searches the property list by name, and compareTo orders assets by id.
 */
package no.fenreza.findit.android.model;

import java.util.List;

import no.fenreza.lib.dl.DataItem;

/**
 * The user's Asset with its properties and devices.
 */
public class Asset implements DataItem<Asset> {
	private long id;
	private String name;
	private String iconUrl;
	private String imageUrl;
	/**
	 * Null until setProperties is called; the setter stores the list reference it is given.
	 */
	private List<AssetProperty> properties;
	private List<AssetDevice> devices;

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

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public List<AssetProperty> getProperties() {
		return properties;
	}

	public void setProperties(List<AssetProperty> properties) {
		this.properties = properties;
	}

	public List<AssetDevice> getDevices() {
		return devices;
	}

	public void setDevices(List<AssetDevice> devices) {
		this.devices = devices;
	}

	/**
	 * Value of the first property with this name, or null.
	 */
	public String getPropertyValue(String name) {
		// A null list yields null instead of throwing; a null name argument throws
		// NullPointerException once the list has an element, because name.equals is called on it.
		if (properties != null)
			for (AssetProperty p : properties)
				if (name.equals(p.getName()))
					return p.getValue();
		return null;
	}

	@Override
	public int compareTo(Asset another) {
		// Long.compare avoids the overflow that subtracting ids could give, for example with
		// Long.MIN_VALUE and 1.
		return Long.compare(id, another.id);
	}
}
