/*
 * Data manager that registers a ProviderDataDef for the "contact" type, then calls
 * initialize(context).
 */
package no.fenreza.caneo.contact.data;

import android.content.Context;

import no.fenreza.android.data.manager.DataManager;

public class ProviderDataLayer extends DataManager {

	public ProviderDataLayer(String id, Context context) {
		super(id,1);
		
		ProviderDataDef dd = new ProviderDataDef("contact",context);
		addDataDef(dd);
	
		initialize(context);
	}


}
