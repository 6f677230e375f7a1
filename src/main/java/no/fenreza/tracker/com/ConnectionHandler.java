/*
 * Runs the network send cycle as a state machine with states badConfig (0), noCon (1), ready (2),
 * sending (3), tempError (4), error (5) and their shared base (6). Each state, the network name
 * and the counters are mirrored into stateHandle. Events wait in two 20-slot queues, with priority
 * served first. sendImpl copies up to the poster's content limit into sendingEvents and starts one
 * transaction, and the events leave the queues only in onResult. Network updates arrive through
 * onDataValueUpdate and results through the HttpHandler callbacks; both end in resetConState or in
 * an error state that retries after 60 seconds. setEventPoster must be called before anything is
 * sent.
 */
package no.fenreza.tracker.com;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

import no.fenreza.android.data.monitors.NetworkStateProvider;
import no.fenreza.android.util.HttpHandler;
import no.fenreza.lib.dm.DataGroupNode;
import no.fenreza.lib.dm.DataHandle;
import no.fenreza.lib.dm.DataNode;
import no.fenreza.lib.log.Logger;
import no.fenreza.lib.util.State;
import no.fenreza.lib.util.StateMachine;
import no.fenreza.tracker.TrackerEvent;

public class ConnectionHandler
    extends StateMachine 
    implements 
        HttpHandler.HttpResultCallbacks,
        DataHandle.DataUpdateSubscriber
{

    
    private SendCallbacks listener;
    
    private Logger log;
    
    private Handler handler;

    private Queue<TrackerEvent> sendBuffer;
    
    /**
     * Read before sendBuffer when a batch is built; both queues hold at most 20 events, and offer
     * returns false when full.
     */
    private Queue<TrackerEvent> priorityBuffer;
    
    private DataHandle stateHandle;
    
    private EventPoster poster = null;
    
    /**
     * The batch currently in flight; its events stay in the queues until onResult removes them.
     */
    private List<TrackerEvent> sendingEvents;
    
    /**
     * Counts consecutive failed sends. It is reset on success and whenever resetConState runs, but
     * not by retry-timer sends, so failures accumulate across retries.
     */
    private int retryCount = 0;
    
    private int sentCount = 0;
    
    private int errCount = 0;
    
    /**
     * Latest network state from the network node; zero or below is treated as no connection.
     */
    private int connection;
    
    
    
    public interface SendCallbacks {
        void onSendOK(List<TrackerEvent> sent, int queueSize, DataGroupNode response);
        void onNetworkStateChange(int connection);
    }
    
    public ConnectionHandler(SendCallbacks listener, DataHandle state, Logger logger) {
        super(7);
        this.listener = listener;
        stateHandle = state;
        this.log = logger;
        handler = new Handler();
        sendBuffer = new ArrayBlockingQueue<TrackerEvent>(20);
        priorityBuffer = new ArrayBlockingQueue<TrackerEvent>(20);
        sendingEvents = new ArrayList<TrackerEvent>();
        // Error states share a base state that retries sending after a delay
        State errorBase = new State(6,"errorBase", 0) {
            
            // Retries by calling sendImpl directly, which skips the ready check in doSend and
            // keeps retryCount.
            Runnable retryTimer = new Runnable() {
                
                public void run() {
                    sendImpl();
                }
            };
            
            @Override
            public void enter(State oldState) {
                // Start retry timer (60 seconds)
                handler.postDelayed(retryTimer,60*1000);
                log.debug("CONN_TIMER - Retry timer started");
            }
            
            @Override
            public void exit(State newState) {
                handler.removeCallbacks(retryTimer);
            }
        };
        defineState(errorBase);
        defineState(new State(0,"badConfig", 8));
        defineState(new State(1,"noCon", 8));
        defineState(new State(2,"ready", 12));
        State sending = new State(3,"sending") {
            
            State lastState;
            
            // Reports the value of the state it was entered from with 0x10 added; entered from
            // ready (value 12) it gives 28.
            @Override 
            public int getValue() {
                return  lastState != null ? lastState.getValue() | 0x10 : 0;
            }
            
            @Override
            public void enter(State oldState) {
                lastState = oldState;
            }
            
            @Override
            public void exit(State newState) {
                // Leaving sending for any reason aborts an unfinished transaction and drops the
                // batch list, while the events themselves stay queued.
                if (poster.isInProgress()) poster.abortTransaction();
                sendingEvents.clear();
                lastState = null;
            }
        };
        defineState(sending);
        defineState(new State(4,"tempError", 0, errorBase));
        defineState(new State(5,"error", 8,errorBase));
        // Initial values are written in one transaction before the first setState.
        stateHandle.startTransaction();
        stateHandle.setValue("stateId", -1);
        stateHandle.setValue("stateName", null);
        stateHandle.setValue("network", "");
        stateHandle.setValue("sentCount", 0);
        stateHandle.setValue("errCount", 0);
        stateHandle.setValue("tryTime", null);
        stateHandle.setValue("errTime", null);
        stateHandle.setValue("error", "-");
        stateHandle.commitTransaction();
        // Starts in badConfig. Only setEventPoster moves it on, because every other path calls
        // resetConState with true while the state is 0.
        setState(0);
        stateHandle.activateProvider(this, "network", null);
    }
    
    public void deactivate() {
        setState(-1);
        stateHandle.deactivateProvider(this,"network");
    }
    
    @Override
    protected void setStateImpl(int newStateId) {
        super.setStateImpl(newStateId);
        stateHandle.startTransaction();
        stateHandle.setValue("stateId", currentStateId);
        if (currentState == null) {
            stateHandle.setValue("stateName", null);
        }
        else {
            stateHandle.setValue("stateName", currentState.getName());
        }
        // Status is the state's value with bits 1 and 2 added: ready (12) gives 15, sending
        // entered from ready gives 31, and no current state gives 1.
        int status = 1;
        if (currentState != null) {
            status |= 2;
            status = (currentState.getValue() | 3);
        }
        stateHandle.setValue("status",status);
        stateHandle.commitTransaction();
    }
    
    public int getNetworkState() {
        return connection;
    }


    public void setEventPoster(EventPoster ep) {
        if (poster != null) poster.abortTransaction();
        poster = ep;
        poster.setHttpResultCallbacks(this);
        String error = null;
        // An empty or null URL marks the config bad, and resetConState(true) then leaves the state
        // unchanged.
        if (poster.getUrl() == null || poster.getUrl().equals("")) {
            error = "Missing URL";
        }
        // Reads the current network directly, so the new poster starts from the present network
        // value without waiting for an update.
        connection = stateHandle.getInt(":/network/current",0);
        String stateName = NetworkStateProvider.getStateName(connection);
        log.info("CONN_NETWORK $",stateName,0);
        stateHandle.startTransaction();
        stateHandle.setValue("network",stateName);
        if (error != null) stateHandle.setValue("error",error);
        stateHandle.commitTransaction();
        resetConState(error != null);
    }

    public boolean addEvent(TrackerEvent te, boolean highPri) {
        // Returns false without queuing when the chosen 20-slot queue is full.
        return highPri ? priorityBuffer.offer(te) : sendBuffer.offer(te);
    }
    
    public int getQueueSize() {
        return sendBuffer.size() + priorityBuffer.size();
    }


    public void reset() {
        sendBuffer.clear();
        priorityBuffer.clear();
        // A badConfig state is kept; otherwise, with both queues now empty, the state becomes
        // noCon or ready.
        resetConState(currentStateId == 0);
    }
    
    public void doSend() {
        // Outside ready nothing is sent here; a finishing send, an error retry or a state reset
        // picks up queued events later.
        if (isInState(2)) {
            sendImpl();
        }
    }
    
    
    
    private void sendImpl() {
        if (sendBuffer.size() != 0 || priorityBuffer.size() != 0) {
            sendingEvents.clear();
            
            Iterator<TrackerEvent> iter = priorityBuffer.iterator();
            // Priority events fill the batch first. With a limit of 5, for example, 2 priority and
            // 10 normal events give a batch of 2 plus 3. The iterators only read, so nothing
            // leaves a queue here.
            while (iter.hasNext() && sendingEvents.size() < poster.getContentLimit()) {
                sendingEvents.add(iter.next());
            }
            
            iter = sendBuffer.iterator();
            while (iter.hasNext() && sendingEvents.size() < poster.getContentLimit()) {
                sendingEvents.add(iter.next());
            }
            log.info("Sending # observations...",null, sendingEvents.size());
            stateHandle.startTransaction();
            stateHandle.setValue("tryTime", System.currentTimeMillis());
            stateHandle.commitTransaction();
            setState(3);
            poster.doSend(sendingEvents);
        }
    }


    
    @Override
    public void onDataValueUpdate(DataHandle data, DataNode node) {
        connection = node.getInt("current", 0);
        String stateName = NetworkStateProvider.getStateName(connection);
        log.info("CONN_NETWORK $",stateName,0);
        stateHandle.startTransaction();
        stateHandle.setValue("network",stateName);
        stateHandle.commitTransaction();
        if (listener != null) listener.onNetworkStateChange(connection);
        // While a batch is in flight and the network is still up, let the running send finish.
        if (isInState(3) && connection > 0) return;
        // Any other network change re-evaluates the state: noCon, ready, or a new send, unless the
        // state is badConfig.
        resetConState(currentStateId == 0);
    }

    private void resetConState(boolean badConfig) {
        // Each reset starts a fresh retry count.
        retryCount = 0;
        if (! badConfig) {
            if (connection <= 0) {
                setState(1);
            }
            else if (sendBuffer.size() <= 0 && priorityBuffer.size() <= 0) {
                setState(2);
            }
            else {
                sendImpl();
            }
        }
    }  
    
    @Override
    public void onTempError(int code, Exception e, String networkState) {
    }
    
    @Override
    public void onResult(String result, int code) {
        log.info("CONN_SENT - # observations",null, sendingEvents.size());
        sentCount += sendingEvents.size();
        // Removes the sent events from whichever queue holds them; anything queued in the meantime
        // stays.
        priorityBuffer.removeAll(sendingEvents);
        sendBuffer.removeAll(sendingEvents);
        stateHandle.startTransaction();
        stateHandle.setValue("sentCount",sentCount);
        stateHandle.commitTransaction();
        retryCount = 0;
        int queueSize = priorityBuffer.size() + sendBuffer.size();
        // The listener receives the live batch list, which is cleared right after it returns, so
        // it must not keep the reference. queueSize is taken before the listener can queue more,
        // such as an ack event.
        listener.onSendOK(sendingEvents, queueSize , poster.getResponse());
        sendingEvents.clear();
        // Sends the next batch if anything is queued, otherwise returns to ready.
        resetConState(currentStateId == 0);
    }

    
    @Override
    public void onError(int code, Exception e, String networkState) {
        String errorMsg;
        if (code == -3) {
            errorMsg =  "Invalid URL/UUID";
        }
        else if (code == -2) {
            errorMsg =  "HTTP IOException";
        }
        else if (code == -1) {
            errorMsg =  "No network";
        }
        else {
            errorMsg =  "HTTP request returned " + code;
        }
        if (log.isWarn()) {
            log.warn("CONN_ERROR - " + errorMsg + " - code=" + code + " - networkState="+networkState);
        }
        stateHandle.startTransaction();
        stateHandle.setValue("error",errorMsg);
        errCount++;
        stateHandle.setValue("errCount", errCount);
        stateHandle.setValue("errTime", System.currentTimeMillis());
        stateHandle.commitTransaction();
        sendingEvents.clear();
        // Code -3 leads to badConfig, which only setEventPoster leaves, and -1 leads to noCon
        // until a network update. Other failures go to tempError for the first five consecutive
        // times and to error from the sixth, and both retry after 60 seconds.
        if (code == -3) {
            setState(0);
        }
        else if (code == -1) {
            setState(1);
        }
        else {
            retryCount++;
            if (retryCount > 5) {
                setState(5);
            }
            else {
                setState(4);
            }
        }
    }

}
