/*
 * Fetches the video list with two GET requests on one HttpHandler: first the list of videolist
 * resources, then the content of the first one by its id. resourceId records which stage a reply
 * belongs to: null means the list request, non-null the content request. It is reset once the
 * content or a final error arrives. Results and errors go to the listener set in execute.
 */
package no.fenreza.poseidon.video;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import no.fenreza.android.util.HttpHandler;
import no.fenreza.lib.dm.DataNode;
import no.fenreza.lib.dm.DataSerializer;
import no.fenreza.lib.dm.serialize.JsonSerializer;
import no.fenreza.lib.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Read VideoList JSON file over HTTP
 */
public class HttpVideoRetriever implements HttpHandler.HttpResultCallbacks,
        VideoListRetriever {

    private VideoListListener listener;
    private String baseUrl;
    private JsonSerializer parser;
    private HttpHandler httpHandler;
    private Logger log;

    //temporary resourceId of video list file
    private String resourceId = null;

    /**
     * Every request carries the token in the X-Auth-Token header. The base URL is made to end in
     * '/', so "host/api" becomes "host/api/" before paths are appended.
     */
    public HttpVideoRetriever(Context c, Logger log, String url,
                              String token) {
        this.log = log;
        httpHandler = new HttpHandler(c, log);
        httpHandler.setHttpResultCallbacks(HttpVideoRetriever.this);
        httpHandler.setTransactionParams("GET",true,null);
        httpHandler.setHeaderField("X-Auth-Token", token);

        if (url.endsWith("/"))
            baseUrl = url;
        else
            baseUrl = url+"/";
        parser = new JsonSerializer();
    }

    @Override
    public void execute(VideoListListener listener) {
        this.listener = listener;
        //Initiate whole process by polling server for videolist file resourceId
        httpHandler.doTransaction(baseUrl + "files/resource.php?type=videolist", null);
    }

    @Override
    public void onResult(String result, int code) {
        // List stage: the reply is parsed as a JSON array and only the first element's
        // "resourceID" is used. An empty array ends with onVideoList(null).
        if (resourceId==null) {
            //We got the file list - find resource id and get JSON file content
            try {
                JSONArray jarr = new JSONArray(result);
                if (jarr.length() > 0) {
                    resourceId = jarr.getJSONObject(0).getString("resourceID");
                    log.debug("Found videolist file resourceId");
                } else {
                    log.debug("No resourceId in server reply");
                }
            } catch (JSONException e) {
                log.error("Error parsing file list", e);
                listener.onVideoListError(-2, "Exception parsing file list", e);
                // On a parse error resourceId stays null, so the next execute starts again at the
                // list stage.
                return;
            }

            if (resourceId != null) {
                httpHandler.doTransaction(baseUrl + "files/resource.php?resourceID=" + resourceId, null);
            }
            else    //No videolist JSON file on server
                listener.onVideoList(null);

        }
        else {  //We got contents of JSON file
            // Reset first so that every exit from this branch leaves the next execute starting
            // from the file list.
            resourceId = null;
            DataNode data = null;
            // Only a reply starting with "{" is parsed; anything else, including null, ends as
            // error -4.
            if (result != null && result.startsWith("{")) {
                InputStream is = new ByteArrayInputStream(result.getBytes());
                try {
                    DataSerializer.ParseResult pr = parser.deSerialize(is, null);
                    data = pr.data;
                }
                catch(IOException e) {
                    listener.onVideoListError(-2, "Exception parsing JSON reply", e );
                    return;
                }
            }
            if (data != null) {
                listener.onVideoList(data);
            }
            else {
                listener.onVideoListError(-4,"Invalid data",null);
            }
        }
    }

    /**
     * Temporary errors are ignored; the listener hears nothing about them from this class.
     */
    @Override
    public void onTempError(int code, Exception e, String netState) {
    }

    @Override
    public void onError(int code, Exception e, String netState) {
        // The stage picks the message. A content-stage error also resets resourceId, so the next
        // run starts from the list.
        if (resourceId==null) {
            listener.onVideoListError(code, "Error retrieving file list", e);
        }
        else {
            resourceId = null;
            listener.onVideoListError(code, "Error retrieving videolist JSON", e);
        }
    }
}
