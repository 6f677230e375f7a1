/*
 * Plain data holder for one contact's id, name, phone, favourite flag and picture; getId and
 * compareTo implement DataItem, and compareTo fixes the sort order.
 */
package no.fenreza.caneo.contact.data;

import android.graphics.Bitmap;

import no.fenreza.lib.dl.DataItem;

/**
 * A contact with a phone number. The name is never null; contacts sort by name, ignoring case.
 */
public class Contact implements DataItem<Contact> {
	private long id;
	/**
	 * Starts as the empty string, so compareTo never meets a null name, even before setName is
	 * called.
	 */
	private String name = "";
	private String phone;
	private boolean favorite;
	private Bitmap pic;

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
		// setName(null) stores "", so getName() then returns "" rather than null.
		this.name = name == null ? "" : name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public boolean hasPic() {
		return pic != null;
	}

	public Bitmap getPic() {
		return pic;
	}

	@Override
	public int compareTo(Contact another) {
		// Names that differ only in case, such as "anna" and "Anna", compare as 0; a null argument
		// throws NullPointerException.
		return name.compareToIgnoreCase(another.name);
	}
}
