package no.fenreza.findit.android.model;

/**
 * A domain object known by id and name, such as a customer or provider.
 */
public class DOItem {
	private final long id;
	private final String name;

	public DOItem(long id, String name) {
		this.id = id;
		this.name = name;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
