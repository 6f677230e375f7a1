/*
 * Keeps application properties as a DataModel serialized with a JsonSerializer to the app-private
 * file AppProp.json. The stream getters open that file through the Context whatever instance name
 * is asked for. onStart loads the file and, when reading throws IOException, falls back to
 * initFromMeta. onExit clears the data subscribers.
 */
package no.fenreza.android.app.system;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import no.fenreza.lib.dm.DataModel;
import no.fenreza.lib.dm.serialize.JsonSerializer;
import no.fenreza.lib.log.Logger;

public class PropertyManager 
extends DataModel 
implements FunctionManager {
	
	private Context context;
	
	public PropertyManager(Context context, Logger logger) {
		super(logger);
		this.context = context;
		JsonSerializer js = new JsonSerializer();
		js.setParsingOptions(1073741825);
		setMainSerializer(js);
	}
	
	public void onStart() {
		try {
			initFromFile();
		} catch (IOException e) {
			log.warn("Could not load properties from file, using defaults", e);
			initFromMeta();
		}
		
	}
	
	@Override
	public void onExit() {
		clearDataSubscribers();
	}

	@Override
	protected InputStream getInputStream(String instanceName) throws FileNotFoundException {
		// instanceName is ignored, so every instance reads and writes the same file.
		return context.openFileInput("AppProp.json");
	}

	@Override
	protected OutputStream getOutputStream(String instanceName) throws FileNotFoundException {
		return context.openFileOutput("AppProp.json", Context.MODE_PRIVATE);
	}

}
