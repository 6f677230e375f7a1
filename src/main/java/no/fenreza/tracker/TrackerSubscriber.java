/*
 * Turns updates from a source DataHandle into TrackerEvents and hands them to a Gateway. Provider
 * registration is switched on and off by activate, deactivate and configuration updates.
 * setComponents must run before activate, because activation uses the logger and both handles. The
 * config node's "int" value sets a minimum spacing in milliseconds between forwarded events.
 * Subclasses supply dataToEvent, and can veto or hook listening through startListening, onStarted
 * and onStopping.
 */
package no.fenreza.tracker;

import java.util.List;

import no.fenreza.lib.dm.DataHandle;
import no.fenreza.lib.dm.DataNode;
import no.fenreza.lib.log.Logger;

public abstract class TrackerSubscriber implements DataHandle.DataUpdateSubscriber {
    /**
     * Identifier for this subscriber, used as provider name.
     */
    protected final String name; 

    /**
     * Path of the configuration node for this subscriber. 
     */
    protected final String configPath; 

    protected Logger log;

    /**
     * Minimum spacing between forwarded events in milliseconds, read from the "int" key; zero
     * disables filtering.
     */
    protected long interval;
    

    protected DataHandle sourceHandle;
    
    protected DataHandle configHandle;
    
    protected Gateway gateway;

    /**
     * Time in milliseconds of the last update that passed the filter; zero means none yet, so the
     * next update always passes.
     */
    protected long lastEvent;
    
    protected boolean isActive = false;
    
    protected boolean isListening = false;

    /**
     * Re-applies the configuration whenever the node at configPath changes; it is registered in
     * activate and removed in deactivate.
     */
    protected DataHandle.DataUpdateSubscriber confListener = new DataHandle.DataUpdateSubscriber() {
        @Override
        public void onDataValueUpdate(DataHandle data, DataNode node) {
            config(node);
        }
    };

    /**
     * A null result drops the update, but the filter timestamp has already been advanced by then.
     */
    protected abstract TrackerEvent dataToEvent(DataNode node);

    public TrackerSubscriber(String name, String configPath) {
        this.name = name;
        this.configPath = configPath;
    }


    void setComponents(DataHandle source, DataHandle config, Gateway newGateway, Logger newLog) {
        this.sourceHandle = source;
        this.configHandle = config;
        this.gateway = newGateway;
        this.log = newLog;
    }

    public boolean isLog() {
        return log.isLevel(3);
    }

    public void log(String event, String content) {
        if (content == null) log.info("EVENT " + event);
        else log.info("EVENT " + event + " - " + content);
    }
    
    /**
     * Restarts listening with the new settings: the provider is deactivated first so that
     * activateProvider receives the latest node. Nothing happens while inactive. lastEvent is
     * kept, so spacing still counts from the previous accepted update.
     */
    void config(DataNode config) {
        if (!isActive) {
            return;
        }
        if (isListening) {
            log.info("Stop listening");
            onStopping();
            sourceHandle.deactivateProvider(this,name);
            isListening = false;
        }
        interval = config.getLong("int", 0);
        log.debug("Configuration update, interval # sec", null, (int)(interval/1000));
        if (startListening(config)) {
            log.info("Start listening");
            isListening = true;
            sourceHandle.activateProvider(this,name, config);
            onStarted();
        }
    }
    
    protected boolean startListening(DataNode config) {
        return true; 
    }
    
    protected void onStarted() {}
    
    protected void onStopping() {}

    /**
     * A missing config node is tolerated, and startListening and activateProvider then receive
     * null. The config subscriber is added even when no node exists yet, so a node created later
     * still reaches config().
     */
    void activate() {
        if (isActive) {
            return;
        }
        log.info("Activating TrackerSubscriber");
        isActive = true;
        DataNode config = null;
        if (configPath != null && configHandle != null) {
            List<DataNode> nodes = configHandle.getNodes(configPath);
            if (nodes.size() > 0) {
                config = nodes.get(0);
                interval = config.getLong("int", 0L);
                log.debug("Configuration found, interval # sec", null, (int)(interval/1000));
            }
            else {
                log.warn("No configuration found");
            }
            configHandle.addDataSubscriber(configPath, confListener);
        }
        if (startListening(config)) {
            // Resetting lastEvent lets the first update after activation through the filter.
            lastEvent = 0;
            log.info("Start listening");
            isListening = true;
            sourceHandle.activateProvider(this,name, config);
            onStarted();
        }
    }
    
    void deactivate() {
        if (!isActive) {
            return;
        }
        if (configPath != null && configHandle != null) {
            configHandle.removeDataSubscriber(confListener);
        }
        if (isListening) {
            log.info("Stop listening");
            onStopping();
            sourceHandle.deactivateProvider(this,name);
        }
        isListening = false;
        isActive = false;
        log.info("Deactivated TrackerSubscriber");
    }



    @Override
    public void onDataValueUpdate(DataHandle data, DataNode node) {
        // Drops updates that arrive sooner than 90% of the interval after the last accepted one.
        // For example, with an interval of 60000 ms, anything within 54000 ms is dropped. The
        // slack keeps slightly early periodic samples from being lost.
        if (interval > 0 && lastEvent > 0) {
            long interv =  System.currentTimeMillis()-lastEvent;
            if (interv < interval*9/10) {
                log.debug("FILTER observation dropped on interval # sec",null,((int)interv) / 1000);
                return;
            }
        }
        // Set before conversion, so an update for which dataToEvent returns null still restarts
        // the interval.
        lastEvent =  System.currentTimeMillis();
        TrackerEvent te = dataToEvent(node);
        if (te != null) gateway.addEvent(te);
    }
}
