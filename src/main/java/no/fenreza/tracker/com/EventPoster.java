/*
 * Base for HttpHandler subclasses that send a batch of TrackerEvents to a fixed base URL and keep
 * the parsed reply of the last transaction. Subclasses build the URL and body and parse the reply
 * text. ConnectionHandler reads contentLimit to size its batches, and reads getResponse after a
 * result.
 */
package no.fenreza.tracker.com;

import java.util.List;

import no.fenreza.android.util.HttpHandler;
import no.fenreza.lib.dm.DataGroupNode;
import no.fenreza.lib.log.Logger;
import no.fenreza.tracker.TrackerEvent;

public abstract class EventPoster 
    extends HttpHandler
{

    private final String baseUrl;
    
    public EventPoster(Logger log, String url, int connectTimeout, int readTimeout) {
        super(null, log, connectTimeout, readTimeout);
        baseUrl = url;
    }
    
    
    public String getUrl() {
        return baseUrl;
    }

    private int contentLimit = 1;
    
    private DataGroupNode response = null;
    
    protected abstract String createContent(List<TrackerEvent> data);
    
    protected abstract String createUrl(String baseUrl, TrackerEvent observation);

    
    public void setContentLimit(int limit) {
        contentLimit = limit;
    }
    
    
    public int getContentLimit() {
        return contentLimit;
    }


    public boolean sameParams(String url) {
        // False when either URL is null.
        return baseUrl != null && url != null ? 
                url.equals(baseUrl) : false;
    }


    /**
     * Ignored while a transaction runs. The URL is built from the first event only, so the list
     * must not be empty. response is cleared first, so an empty reply leaves getResponse returning
     * null.
     */
    public void doSend(List<TrackerEvent> events) {
        if (!isInProgress()) {
            response = null;
            String content = createContent(events);
            doTransaction(createUrl(baseUrl, events.get(0)), content);
        }
    }
    
    
    @Override
    protected void transResult(String result, int code) {
        // Parsing happens before the superclass handles the result, so the response is already set
        // when result callbacks read it.
        if (result != null && !result.equals("")) {
            response = parseResponse(result);
        }
        super.transResult(result, code);
    }

    public DataGroupNode getResponse() {
        return response;
    }
    
    protected abstract DataGroupNode parseResponse(String result);

}
