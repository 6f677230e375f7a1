/*
 * Stands in for the HTTP downloader by copying files from the app assets under "demofiles/". It
 * matches each file by the def's file name and reports results in the same LogEvent form as a
 * download.
 */
package no.fenreza.poseidon.file;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import no.fenreza.android.data.filesync.FileSyncDef;
import no.fenreza.lib.log.LogEvent;

public class OfflineDownloader extends FileDownloader {

    final Context context;

    OfflineDownloader(Context c) {
        // No token is needed because nothing is sent over the network.
        super(null);
        context = c;
    }

    @Override
    LogEvent downloadFile(FileSyncDef fileDef, OutputStream os) {
        try {
            InputStream is = context.getAssets().open("demofiles/" + fileDef.getFile());
            try {

            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) > 0)
                os.write(buffer, 0, length);
            } finally {
            // Closed in finally so the asset stream is released even if writing to os fails.
            is.close();
            }

            // Reports HTTP_OK so callers treat an asset copy like a successful download.
            return new LogEvent(null, "Copied file from Assets: " + fileDef.getFile(), null, HttpURLConnection.HTTP_OK);
        } catch (IOException e) {
            // Failures use code 0, unlike the -2 and -3 codes of the HTTP downloader.
            return new LogEvent(null, "IOException copying file from Assets", 0, e);
        }
    }

}
