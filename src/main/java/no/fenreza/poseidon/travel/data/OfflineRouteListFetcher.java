/*
 * Stands in for the network route-list fetcher when there is no token. doTransaction ignores its
 * url and data and reads the asset "demo/routes.json" on a background AsyncTask. onPostExecute
 * then delivers the text to transResult with code 200, or sends code -2 and the IOException to
 * transError, on the UI thread.
 */
package no.fenreza.poseidon.travel.data;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import no.fenreza.lib.log.LogEvent;
import no.fenreza.lib.log.Logger;

public class OfflineRouteListFetcher extends RouteListFetcher {

	private final Context context;
	
	public OfflineRouteListFetcher(Context context, Logger log) {
		super(context, log, null);
		this.context = context;
	}

	@Override
	public boolean doTransaction(String url, String data) {
		// Always returns true at once; the result arrives later through transResult or transError.
		FileTask task = new FileTask();
		task.execute(new String[] {"demo/routes.json"});
		return true;
	}
	
	private class FileTask extends AsyncTask<String, Void, LogEvent> {

		@Override
		protected LogEvent doInBackground(String... params) {
			String file = params[0];
			LogEvent event;
			try
			{	
				InputStream is = context.getAssets().open(file);
				StringBuilder sb = new StringBuilder();
				InputStreamReader isr = new InputStreamReader(is);
				if (isr != null) {
					int len;
					char[] chr = new char[1024];
					// Reads in 1024-character chunks until read returns -1, so a file of any
					// length is read in full.
					while ((len = isr.read(chr)) > 0)
						sb.append(chr, 0, len);
				}
				isr.close();
				event = new LogEvent(null, sb.toString(), null, 200);
			}
			catch (IOException e)
			{
				event = new LogEvent(null, null, -2, e);
			}
			return event;
		}
		
		@Override
		protected void onPostExecute(LogEvent result)
		{
			// The success event is built with the file text and code 200, and the IOException
			// event with code -2 and the exception; this check picks which callback receives it.
			if (result.getEvent() != null)
				transResult(result.getEvent(), 200);
			else
				transError(result.getCode(), result.getEvent(), result.getException());
		}
	}

}
