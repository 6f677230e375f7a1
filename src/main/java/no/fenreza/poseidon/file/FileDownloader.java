/*
 * Downloads one file over HTTP GET into a caller-supplied stream, sending the token in an
 * "X-Auth-Token" header. The outcome comes back as a LogEvent rather than an exception. A
 * malformed URL gives code -3, any thrown exception gives -2, and an HTTP status outside 200 to
 * 299 is returned as the code.
 */
package no.fenreza.poseidon.file;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import no.fenreza.android.data.filesync.FileSyncDef;
import no.fenreza.lib.log.LogEvent;

public class FileDownloader {

	final String token;
	
	FileDownloader(String token) {
		this.token = token;
	}

	LogEvent downloadFile(FileSyncDef fileDef, OutputStream os) {
		URL url;
		try {
			url = new URL(fileDef.getUrl());
		}
		catch (MalformedURLException e) {
			return new LogEvent(null, "URL error", -3, e);
		}

		HttpURLConnection urlc = null;

		try {
			urlc = (HttpURLConnection) url.openConnection();
			urlc.setRequestMethod("GET");
			urlc.setDoOutput(false);
			urlc.setDoInput(true);
			urlc.setUseCaches(false);
			urlc.setAllowUserInteraction(false);
			urlc.setConnectTimeout(10000);
			// A read timeout of zero means reads wait indefinitely; only connecting is limited, to
			// 10 seconds.
			urlc.setReadTimeout(0);
			urlc.setRequestProperty("X-Auth-Token", token);
			int statusCode = urlc.getResponseCode();
			int kbytes = 0;

			// The body is copied only for 200, so another 2xx status passes the check below as
			// success with 0 kB written.
			if (statusCode == HttpURLConnection.HTTP_OK) {
				InputStream is = urlc.getInputStream();
				byte[] buffer = new byte[1024];
				int len;

				while ((len = is.read(buffer)) > 0) {
					os.write(buffer, 0, len);
					// Counts reads of at most 1024 bytes each, so the logged kB figure is at least
					// the real size.
					kbytes += 1;
				}
			}
			urlc.disconnect();
			
			if (statusCode < 200 || statusCode >= 300)
				return new LogEvent(null, "File download error, HTTP code " + statusCode, statusCode, null);
			
			// On success the status code is passed in the last argument and the code slot stays
			// null.
			return new LogEvent(null, "Downloaded file " + fileDef.getFile() +" - " + kbytes + "kB", null, statusCode);
			
		} catch (Exception e) {
			if (urlc != null)
				urlc.disconnect();
			return new LogEvent(null, "IOException", -2, e);
		}
	}
}
