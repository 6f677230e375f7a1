/*
 * Feeds TrackerEvents from a DataManager and from addEvent into a ConnectionHandler, decides when
 * batches go out, and writes back send results. A configuration change rebuilds the EventPoster
 * when the URL changes and recomputes the interval, wifiOnly and heartbeat settings. It then calls
 * init, which clears the connection queues and, when the connection state is 2 or higher, reloads
 * unsent events from the database and starts the periodic send timer. After each successful send,
 * onSendOK persists or deletes the sent events, queues an ack event when the server returns one,
 * and reads the database again once the queue empties and moreInDB is set. activate must run
 * before anything else, because con is created there.
 */
package no.fenreza.tracker.com;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import no.fenreza.android.data.manager.BasicDataQuery;
import no.fenreza.android.data.manager.DataDefException;
import no.fenreza.android.data.manager.DataManager;
import no.fenreza.android.data.manager.ForegroundSubscription;
import no.fenreza.lib.dl.DataQuery;
import no.fenreza.lib.dl.DataSubscription;
import no.fenreza.lib.dl.LoggedError;
import no.fenreza.lib.dl.LoggedEvent;
import no.fenreza.lib.dm.DataGroupNode;
import no.fenreza.lib.dm.DataHandle;
import no.fenreza.lib.dm.DataNode;
import no.fenreza.lib.log.Flog;
import no.fenreza.lib.log.Logger;
import no.fenreza.lib.util.StateMachine;
import no.fenreza.tracker.EventType;
import no.fenreza.tracker.TrackerEvent;

import org.json.JSONObject;

/**
 * Controls the transmission of TrackerEvents over the network connection.
 * Unsent events are retrieved from a DataManager and queued for sending.
 * 
 * The ComController depends on an EventPoster implementation to handle the 
 * creation of HTTP request strings and interpret HTTP response values.
 * Different types of servers can be encapsulated this way.
 */
public class ComController 
    implements 
    DataSubscription.SubscriptionCallbacks<TrackerEvent>,
    DataHandle.DataUpdateSubscriber,
    StateMachine.StateListener,
    ConnectionHandler.SendCallbacks
{

    /**
     * Name of the configuration node. The sub-keys are:
     * url, conTO, readTO, sendsize, wifiOnly, interval, heartbeat
     */
    protected final String name;
    
    /**
     * Device Identifier
     */
    private String deviceId = null;
    
    /**
     * Configuration data source
     */
    protected DataHandle config;
    
    /**
     * Logger to use for logging.
     */
    private Logger log;

    /**
     * Handler used to execute timed operations (periodic sending) without blocking flow 
     */
    private Handler handler;
    
    
    /**
     * Database holding TrackerEvents to be sent
     */
    private DataManager database;
    
    private BasicDataQuery<TrackerEvent> query;
    
    private ConnectionHandler con; 

    /**
     * Interval between periodic sends, in milliseconds
     */
    private long interval;
    
    private long heartbeat;
    
    /**
     * EventPoster implementation handling transmission and response decoding
     */
    private EventPoster poster = null;
    
    private boolean wifiOnly = false;
    
    
    /**
     * Only high priority events will be sent
     */
    private boolean highPriOnly = false;
    
    
    /**
     * Set if there is stuff in the DB. To reduce read calls to the 
     * database the DB will only be checked when this flag is set
     */
    private boolean moreInDB = false;
    
    
    /**
     * Create a new ComController with the given name and database.
     * 
     * @param name Configuration name, only the part after the last '.' is used
     * @param db Database holding events to be sent
     */
    public ComController(String name, DataManager db) {
        // Keeps only the text after the last dot, so "a.b.com" becomes "com"; a name without a dot
        // is used whole. The logger still gets the full name.
        this.name = name.lastIndexOf('.') > -1 ? name.substring(name.lastIndexOf('.')+1) : name;
        this.log = Flog.getLogger(name);
        handler = new Handler(); 
        database = db;
    }

    /**
     * Sends one priority heartbeat event. It does not reschedule itself: configuration updates and
     * onSendOK post it again, and doSend cancels it, so the heartbeat fires only after a full
     * heartbeat period without sends.
     */
    Runnable heartbeatTimer = new Runnable() {
        
        public void run() {
            // Without a device id no heartbeat is sent.
            if (deviceId != null) {
                TrackerEvent event = new TrackerEvent(EventType.HEARTBEAT.ordinal(), 9);
                event.setDeviceId(deviceId);
                con.addEvent(event, true);
                con.doSend();
            }
        }
    };

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
    

    /**
     * Activate controller. Initializes internal components and make sure that
     * it will react on updates to the configuration node.
     * 
     * @param config Configuration data source
     * @param state Data handle for connection state
     */
    public void activate(DataHandle config, DataHandle state) {
        con = new ConnectionHandler(this, state, log);
        con.setStateListener(this);
        this.config = config;
        // The configuration is applied and subscribed only when the node exists; otherwise the
        // controller stays idle and con keeps its initial state.
        List<DataNode> nodes = config.getNodes(name);
        if (nodes.size() > 0) {
            onDataValueUpdate(config, nodes.get(0));
            config.addDataSubscriber(name, this);
        }
    }

    /**
     * Deactivate this controller by stopping listener and make sure it will
     * no longer react to updates.
     */
    public void deactivate() {
        handler.removeCallbacks(heartbeatTimer);
        handler.removeCallbacks(sendTimer);
        if (config != null) config.removeDataSubscriber(this);
        if (query != null) {
            database.cancelSubscription(query);
            query = null;
        }
        if (con != null) {
            con.deactivate();
            con = null;
        }
        poster = null;
    }



    @Override
    public void onDataValueUpdate(DataHandle handle, DataNode node) {
        if (log.isInfo()) log.info("ComController setting up connection");
        // Cancelled first so the heartbeat is re-posted below with the new period, or not at all
        // when heartbeat is zero.
        handler.removeCallbacks(heartbeatTimer);
        String baseUrl =  node.getString("url", "");
        int connectTimeout = node.getInt("conTO", 20000);
        int readTimeout = node.getInt("readTO", 60000);
        int size = node.getInt("sendsize", 1);
        
        // The poster is rebuilt only when the URL changes. With the same URL the existing poster
        // and its timeouts are kept, and only the content limit is updated.
        if (poster == null || !poster.sameParams(baseUrl)) {
            poster = new JsonEdgePoster(log, baseUrl, connectTimeout, readTimeout);
            con.setEventPoster(poster);
        }
        poster.setContentLimit(size);
        wifiOnly = node.getBoolean("wifiOnly",false);
        int interv = node.getInt("interval",0);
        // Seconds become milliseconds, so 30 gives 30000. Zero means each event is sent at once,
        // and -1 is kept as is to mark high-priority-only mode.
        if (interv > 0) interval = interv*1000L;
        else interval = interv;
        if (interval == - 1) highPriOnly = true;
        else highPriOnly = wifiOnly && con.getNetworkState() != 2;
        // Configured in seconds; zero disables the heartbeat.
        heartbeat = node.getInt("heartbeat", 0) * 1000L;
        if (log.isInfo()) log.info("CONN_CONFIG - URL="+baseUrl+" Interval="+interv+" WifiOnly="+wifiOnly);
        if (heartbeat > 0) handler.postDelayed(heartbeatTimer, heartbeat);
        init();
    }


    /**
     * Drops any pending database read and the connection queues, then reloads with the current
     * priority filter if the connection state is 2 or higher. Queued events are discarded rather
     * than sent, so only events stored in the database come back through that read.
     */
    private void init() {
        handler.removeCallbacks(sendTimer);
        if (query != null) {
            database.cancelSubscription(query);
            query = null;
            moreInDB = false;
        }
        if (con != null) {
            con.reset();
        }
        if (con.getCurrentState() >= 2) {
            retrieveFromDB(highPriOnly);
            if (interval > 0) {
                handler.postDelayed(sendTimer, interval);
            }
        }
    }
    
    
    /**
     * Builds a one-shot query for up to 20 events, which matches the 20-slot queues in
     * ConnectionHandler. High priority selects SendStatus 10 to 18, otherwise 3 to 18; status 19,
     * written after a successful send, falls outside both ranges. moreInDB is set up front and
     * cleared only when a read returns nothing.
     */
    private void retrieveFromDB(boolean highPriOnly) {
        if (log.isInfo()) log.info("Retrieving unsent events from DB");
        moreInDB = true;
        query = new BasicDataQuery<TrackerEvent>(database,"event");
        try {
            if (highPriOnly) {
                query.addCondition("SendStatus",BasicDataQuery.Operator.Greater,Integer.toString(9));
                query.addCondition("SendStatus",BasicDataQuery.Operator.Less,Integer.toString(19));
            }
            else {
                query.addCondition("SendStatus",BasicDataQuery.Operator.Greater,Integer.toString(2));
                query.addCondition("SendStatus",BasicDataQuery.Operator.Less,Integer.toString(19));
            }
            query.setSort("Id",true);
            query.setLimit(20);
            DataSubscription<TrackerEvent> subscr =
                    new ForegroundSubscription<TrackerEvent>(query, this,-1L);
            database.startSubscription(subscr);
        } catch (DataDefException e) {
            // A failed query leaves query null while moreInDB stays set, so onSendOK can try the
            // read again later.
            query = null;
            if (log.isError()) log.error("Error creating query condition",e);
        }
    }
    
    @Override
    public void onData(
            DataQuery<? extends TrackerEvent> query, 
            List<? extends TrackerEvent> data, 
            LoggedEvent msg) 
    {           
        if (log.isInfo()) log.info("Retrieved " + data.size() + " events from DB for sending");
        // The subscription is cancelled on its first result, which makes each read a single fetch;
        // clearing query allows the next read to start.
        database.cancelSubscription(query);
        this.query = null;
        if (con != null) {
            if (data.size() > 0) {
                for (TrackerEvent te: data) {
                    // Bit 8 of SendStatus marks high priority. For example, status 11 has it set
                    // and goes to the priority queue, while status 3 does not.
                    boolean highPri = (te.getSendStatus() & 8) > 0;
                    con.addEvent(te, highPri);
                }
                doSend();
            }
            else {
                // An empty result stops further reads until addEvent finds a queue full and sets
                // the flag again.
                moreInDB = false;
            }
        }        
    }

    
    @Override
    public void onError(DataQuery<? extends TrackerEvent> query, LoggedError error) {
        if (log.isError()) log.error("Error retrieving events from database", error.getException());
        database.cancelSubscription(query);
        this.query = null;
    }

    
    @Override
    public void onStatusUpdate(DataQuery<? extends TrackerEvent> query, int status) {
    }
   
    Runnable sendTimer = new Runnable() {
        
        public void run() {
            // Re-posted first, so the timer keeps firing every interval whether or not anything is
            // queued; init and deactivate cancel it.
            handler.postDelayed(this, interval);
            log.debug("CONN_TIMER - Interval timeout, Restarted");
            if (con.getQueueSize() > 0) {
                doSend();
            }
        }
    };
    
    
    
    /**
     * Only events with bit 1 of SendStatus are handled. Bit 8 events go to the priority queue and
     * are sent at once. Other events are skipped in high-priority-only mode; otherwise they are
     * sent at once only when interval is 0, and left for sendTimer in all other cases. A full
     * queue sets moreInDB so the database is read again once the queue drains.
     */
    public void addEvent(TrackerEvent obs) {
        if ((obs.getSendStatus() & 1) != 0) {
            if ((obs.getSendStatus() & 8) != 0) {
                boolean ok = con.addEvent(obs, true);
                if (!ok) moreInDB = true;
                doSend();
            }
            else if (!highPriOnly){
                boolean ok = con.addEvent(obs, false);
                if (!ok) moreInDB = true;
                if (interval == 0) {
                    doSend();
                }
            }
        }
    }
    
    @Override
    public void onStateChange(int oldStateId, int newStateId) {
        if (log.isInfo() && con != null) {
            log.info("CON STATE " + con.getStateName(oldStateId) + " -> " + con.getStateName(newStateId));
        }
        // Reloads when the connection reaches ready from a lower state, or drops below 2. Going
        // from sending (3) back to 2 matches neither case, so the queues are kept.
        if (oldStateId < 2 && newStateId == 2) {
            init();
        }
        else if (oldStateId >= 2 && newStateId < 2) {
            init();
        }
    }
    
    private void doSend() {
        // Any send postpones the heartbeat; onSendOK re-posts it once the queue is empty.
        handler.removeCallbacks(heartbeatTimer);
        con.doSend();
    }
    
    
    @Override
    public void onSendOK(List<TrackerEvent> sent, int queueSize, DataGroupNode response) {
        List<TrackerEvent> persist = new ArrayList<TrackerEvent>();
        List<TrackerEvent> delete = new ArrayList<TrackerEvent>();
        for (TrackerEvent te: sent) {
            // Only events with a database id and bit 2 of SendStatus are written back. If bit 4 is
            // set the row is deleted; otherwise the status becomes 19, so later reads skip it.
            // Events with id -1 are left alone.
            if (te.getId() != -1L && (te.getSendStatus() & 2) == 2) {
                if ((te.getSendStatus() & 4) == 4) {
                    delete.add(te);
                }
                else {
                    te.setSendStatus(19);
                    persist.add(te);
                }
            }
        }
        if (persist.size() > 0) {
            database.updateData("event", persist,null);
        }
        if (delete.size() > 0) {
            database.deleteData("event",delete,null);
        }
        if (response != null) {
            String ack = response.getString("ack",null);
            if (ack != null) {
                // Status 15 has bits 1, 2, 4 and 8 set, so addEvent accepts it and sends it at
                // once through the priority queue.
                TrackerEvent ackEvent = new TrackerEvent(-1, 15);
                ackEvent.setDeviceId(deviceId);
                DataGroupNode prop = new DataGroupNode("");
                prop.setValue("ack",ack);
                ackEvent.setProperties(prop);
                ackEvent.setPropertyString("{\"ack\":" + JSONObject.quote(ack) + "}");
                addEvent(ackEvent);
            }
        }
        // Once nothing is queued, the heartbeat restarts its full delay, and the database is read
        // again if more may be waiting and no read is pending.
        if (queueSize == 0) {
            if (heartbeat > 0) {
                handler.removeCallbacks(heartbeatTimer);
                handler.postDelayed(heartbeatTimer, heartbeat);
            }
            if (moreInDB && query == null) {
                retrieveFromDB(highPriOnly);
            }
        }
    }

    
    @Override
    public void onNetworkStateChange(int connection) {
        boolean oldHighPri = highPriOnly;
        // A negative interval, such as the -1 mode, keeps highPriOnly unchanged regardless of
        // network.
        if (interval >= 0) {
            highPriOnly = wifiOnly && connection != 2;
        }
        // Only leaving high-priority-only mode triggers init, so normal events waiting in the
        // database get loaded. Entering it leaves normal events already queued in place to be
        // sent.
        if (oldHighPri && !highPriOnly) {
            init();
        }
    }
    
}
