/*
 * Replaces the network list request with a read of "demo/files.json" from the app assets on an
 * AsyncTask. The text is fed back through transResult or transError on the UI thread. Parsing and
 * listener dispatch therefore run exactly as for a server response.
 */
package no.fenreza.poseidon.file;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import no.fenreza.lib.log.LogEvent;
import no.fenreza.lib.log.Logger;

public class OfflineListFetcher extends FileListFetcher {

	private final Context context;
	
    public OfflineListFetcher(Context context, Logger log) {
        // A null token is passed because no request is sent.
        super(context, log, null);
        this.context = context;
    }
	
	@Override
	public boolean doTransaction(String url, String postData) {
		FileTask task = new FileTask();
		task.execute("demo/files.json");
		return true;
	}
	
	/*
	 * AsyncTask for reading files from assets.
	 */
	private class FileTask extends AsyncTask<String, Void, LogEvent> {
		
		@Override
		protected LogEvent doInBackground(String... params) {
			String file = params[0];
			try {
				InputStream is = context.getAssets().open(file);
				StringBuilder sb = new StringBuilder();
				InputStreamReader isr = new InputStreamReader(is);

				if (isr != null) {
					char[] chr = new char[1024];
					int len;
					while ((len = isr.read(chr)) > 0)
						sb.append(chr, 0, len);
				}
				isr.close();
				
				return new LogEvent(null, sb.toString(), null, HttpURLConnection.HTTP_OK);
			} catch (IOException e) {
				// A null event text marks failure, and onPostExecute uses this to choose the error
				// path.
				return new LogEvent(null, null, -2, e);
			}
		}
		
		@Override
		protected void onPostExecute(LogEvent result) {
			// On failure the message passed on is the null event text, and the code is -2.
			if (result.getEvent() != null)
				transResult(result.getEvent(), HttpURLConnection.HTTP_OK);
			else
				transError(result.getCode(), result.getEvent(), result.getException());
		}
	}
}
