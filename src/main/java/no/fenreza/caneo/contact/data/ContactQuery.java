/*
 * Query for the "contact" type that accepts every contact, with no SQL filter or order, no
 * external query and a limit of -1.
 */
package no.fenreza.caneo.contact.data;

import no.fenreza.lib.dl.DataQuery;

public class ContactQuery implements DataQuery<Contact> {

	@Override
	public boolean containsObject(Contact obj) {
		return true;
	}

	@Override
	public String getDataType() {
		return "contact";
	}

	@Override
	public String getSQLWhere() {
		return null;
	}

	@Override
	public String getSQLOrderBy() {
		return null;
	}

	@Override
	public int getLimit() {
		return -1;
	}

	@Override
	public String getExternalQuery() {
		return null;
	}

}
