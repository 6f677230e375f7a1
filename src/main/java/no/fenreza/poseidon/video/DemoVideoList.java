/*
 * Supplies the video list from the bundled asset "demo/videolist.json", parsed on an AsyncTask
 * background thread. Reply carries either the parsed data or the exception to onPostExecute, which
 * calls the listener once.
 */
package no.fenreza.poseidon.video;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;

import no.fenreza.lib.dm.DataNode;
import no.fenreza.lib.dm.DataSerializer;
import no.fenreza.lib.dm.serialize.JsonSerializer;

/**
 * Read bundled JSON (asset) to get video list
 */
public class DemoVideoList implements VideoListRetriever {

    /**
     * Holds the listener from the latest execute. A second execute before the first finishes
     * replaces it, so both results reach the newer listener.
     */
    private VideoListListener listener;
    private final Context context;

    public DemoVideoList(Context context) {
        this.context = context;
    }

    @Override
    public void execute(VideoListListener listener) {
        //Read asset in background thread
        this.listener = listener;
        DemoTask task = new DemoTask();
        task.execute("demo/videolist.json");
    }

    private class DemoTask extends AsyncTask<String, Void, Reply> {

        @Override
        protected Reply doInBackground(String... params) {
            String file = params[0];
            Reply reply;
            // try-with-resources closes the asset stream whether parsing succeeds or throws.
            try (InputStream is = context.getAssets().open(file)) {
                JsonSerializer parser = new JsonSerializer();
                DataSerializer.ParseResult result = parser.deSerialize(is, null);
                reply = new Reply(result.data);
            }
            catch(IOException e) {
                // Only IOException is turned into an error reply.
                reply = new Reply(e);
            }
            return reply;
        }

        @Override
        protected void onPostExecute(Reply reply) {
            // A parse that yields null data is reported with the same error as an exception, but
            // with a null cause.
            if (reply.data != null) {
                listener.onVideoList(reply.data);
            }
            else {
                listener.onVideoListError(-2, "Exception reading asset file", reply.error);
            }
        }
    }

    private class Reply {
        DataNode data = null;
        Exception error = null;
        Reply(Exception e) {
            error = e;
        }
        Reply(DataNode d) {
            data = d;
        }
    }
}
