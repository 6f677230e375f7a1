/*
 * Fetches the list of downloadable files as JSON with an authenticated GET to "files/resource.php"
 * under a base URL. The response is parsed into FileSyncDef entries, which are handed to the
 * registered FileListListener. Transport errors are forwarded to the same listener, and JSON
 * failures are reported as code -4. getRouteList stores the listener before starting the
 * transaction, so results reach the most recent caller.
 */
package no.fenreza.poseidon.file;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import no.fenreza.android.data.filesync.FileSyncDef;
import no.fenreza.android.util.HttpHandler;
import no.fenreza.lib.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileListFetcher extends HttpHandler {

	public static interface FileListListener {
		void onFileList(List<FileSyncDef> fileList);

		void onFileListError(int code, String message, Exception e);
	}

	protected FileListListener listener;

	public FileListFetcher(Context context, Logger log, String token) {
		super(context, log);
		// Every request is a GET; the token header is set once here and reused for each
		// transaction.
		setTransactionParams("GET", true, null);
		setHeaderField("X-Auth-Token", token);
	}

	public boolean getRouteList(String baseUrl, FileListListener listener) {
		this.listener = listener;
		// The path is appended directly, so baseUrl must already end in "/".
		return doTransaction(baseUrl + getServerPath(), null);
	}

	protected String getServerPath() {
		return "files/resource.php";
	}

	/**
	 * Each top-level key except "route" must map to an array of objects with "resourceID", "md5"
	 * and "mime". For example, {"route":{},"img":[{...},{...}]} yields two defs. A missing field
	 * throws JSONException.
	 */
	protected List<FileSyncDef> parseList(String jsonStr) throws JSONException {
		List<FileSyncDef> files = new ArrayList<>();

		JSONObject jobj = new JSONObject(jsonStr);
		JSONArray jarr;
		Iterator<String> it = jobj.keys();
		while (it.hasNext()) {
			String key = it.next();
			if (key.equals("route"))
				continue;

			jarr = jobj.getJSONArray(key);
			FileSyncDef fsd;
			JSONObject jo;
			for (int i = 0; i < jarr.length(); i++) {
				jo = jarr.getJSONObject(i);
				fsd = new FileSyncDef();
				fsd.setFile(jo.getString("resourceID"));
				fsd.setHash(jo.getString("md5"));
				fsd.setFiletype(jo.getString("mime"));
				files.add(fsd);
			}
		}
		return files;
	}

	// ---- HttpHandler methods ----

	@Override
	protected void transResult(String result, int code) {
		super.transResult(result, code);

		// A null body or one of two characters or fewer, such as "{}" or "[]", is reported as an
		// empty list rather than parsed.
		if (result != null && result.length() > 2) {
			try {
				List<FileSyncDef> files = parseList(result);
				if (listener != null)
					listener.onFileList(files);
			}
			catch (JSONException e) {
                // The raw body is logged so a parse failure can be inspected.
                log.error(result);
				if (listener != null)
					listener.onFileListError(-4, "Error parsing JSON", e);
			}
		}
		else if (listener != null)
			listener.onFileList(new ArrayList<FileSyncDef>());
	}

	@Override
	protected void transError(int code, String message, Exception e) {
		super.transError(code, message, e);
		if (listener != null)
			listener.onFileListError(code, message, e);
	}

}
