/*
 * Runs the tracking module as a state machine with init, off, track, paused and on states, paused
 * and on being defined with track as their parent. onStart builds the Gateway, registers data
 * providers, gateway subscribers and a status subscriber on the state model, creates the debug
 * form and enters init; init asks the gateway to initiate and, once done, restores the state
 * persisted under tcontrol/state. Commands from the control view, intent parameters and data
 * messages all go through cmdTrackingStart, cmdTrackingEnd and setState, which can persist the
 * state id and always pushes it to a shown control view. The gateway field is shared by all of
 * these paths and exists only between onStart and onExit.
 */
package no.fenreza.tracker.control;

import android.os.SystemClock;

import java.util.Map;

import no.fenreza.android.app.ModuleControllerSM;
import no.fenreza.android.app.ModuleDef;
import no.fenreza.android.app.system.AppStatusSubscr;
import no.fenreza.android.app.system.FenrezaApp;
import no.fenreza.android.app.view.FormViewController;
import no.fenreza.android.app.view.ViewController;
import no.fenreza.android.data.manager.DataManager;
import no.fenreza.android.data.monitors.BatteryStateProvider;
import no.fenreza.android.data.monitors.NetworkStateProvider;
import no.fenreza.android.formgen.FormModel;
import no.fenreza.android.formgen.FormPage;
import no.fenreza.android.formgen.FormRawData;
import no.fenreza.android.formgen.FormRoot;
import no.fenreza.android.formgen.FormTable;
import no.fenreza.lib.dm.DataGroupNode;
import no.fenreza.lib.dm.DataHandle;
import no.fenreza.lib.dm.DataMessage;
import no.fenreza.lib.dm.DataModel;
import no.fenreza.lib.dm.DataNode;
import no.fenreza.lib.log.Flog;
import no.fenreza.lib.log.Logger;
import no.fenreza.lib.util.State;
import no.fenreza.lib.util.TimeUtil;
import no.fenreza.tracker.EventType;
import no.fenreza.tracker.Gateway;
import no.fenreza.tracker.R;
import no.fenreza.tracker.TrackerEvent;
import no.fenreza.tracker.provider.LowBatteryProvider;
import no.fenreza.tracker.provider.WifiProvider;
import no.fenreza.tracker.provider.pos.GeoPosProvider;
import no.fenreza.tracker.subscr.BatterySubscriber;
import no.fenreza.tracker.subscr.GeoPosSubscriber;
import no.fenreza.tracker.subscr.LowBattSubscriber;

public class TrackerController extends ModuleControllerSM implements FormModel.FormListener {
    /**
     * The numeric order of the state ids matters: code compares them, treating ids above
     * TRACKING_OFF as active and ids of TRACKING_TRACK or more (5, 6, 9) as inside a track.
     */
    public final static int TRACKING_INITIATING=0;
    public final static int TRACKING_OFF=1;
    public final static int TRACKING_PAUSED=6;
    public final static int TRACKING_TRACK=5;
    public final static int TRACKING_ON=9;

    /**
     * Created in onStart and set to null in onExit; every method and state that uses it assumes
     * the module has been started.
     */
    protected Gateway gateway;
    /**
     * Non-null only while the control view is shown; setState pushes the state to it only then.
     */
    protected ControlView controlView;

    public TrackerController(FenrezaApp app, ModuleDef md) {
        super(app, md, 10);

        defineStates();
    }


    protected void defineStates() {
        // The track state is created first so the paused and on states can be given it as their
        // parent.
        defineState(new TrackingInit());
        defineState(new TrackingOff());
        State track=new TrackingTrack();
        defineState(track);
        defineState(new TrackingPaused(track));
        defineState(new TrackingOn(track));
    }

    /**
     * Each provider is registered on the state model, and the GPS provider is also handed to the
     * gateway as its position source.
     */
    protected void defineProvSubsc(DataModel sm, Gateway gateway) {
        Logger provLog= Flog.getLogger("ttrack.geoPos");
        GeoPosProvider gpsProv = new GeoPosProvider(getApp(), provLog);
        sm.addDataProvider(gpsProv, null);
        sm.addDataProvider(new BatteryStateProvider(getApp()), null);
        sm.addDataProvider(new LowBatteryProvider(getApp()), null);
        sm.addDataProvider(new NetworkStateProvider(getApp()), null);
        sm.addDataProvider(new WifiProvider(getApp()), null);
        gateway.setPositionProvider(gpsProv);

        gateway.addSubscriber(new BatterySubscriber("power/powercon"), false);
        gateway.addSubscriber(new LowBattSubscriber("power/lowbat"), false);
        gateway.addSubscriber(new GeoPosSubscriber("geoPos"), true);
    }

    /**
     * Builds the debug form: a table of static status, tables for com, geoPos and battery nodes,
     * and a raw-data page, then registers it on the state manager.
     */
    private void createDebugForm() {
        FormRoot form=new FormRoot("trackDebugView", R.string.tracker_debug);
        form.setOrganisation(2);
        form.setInfo(R.string.trctr_stat_info);
        // Static page
        FormTable table = new FormTable(R.string.trctr_stat_heading, ":", 4);
        table.addRow(R.string.trctr_stat_version, "appid/versionStr");
        table.addRow(R.string.trctr_stat_state, "tcontrol/stateName");
        table.addRow(R.string.trctr_stat_config, "ttrack/confStatus", 37);
        table.addRow(R.string.trctr_stat_status, "ttrack/status", 37);
        form.addItem(table);
        // Com
        table=new FormTable(R.string.tracker_com, "/ttrack/com", 8);
        table.addRow(R.string.trcom_stat_status, "status", 37);
        table.addRow(R.string.trcom_stat_state, "stateName");
        table.addRow(R.string.trcom_stat_network, "network");
        table.addRow(R.string.trcom_stat_sent, "sentCount");
        table.addRow(R.string.trcom_stat_errcount, "errCount");
        table.addRow(R.string.trcom_stat_trytime, "tryTime", 39);
        table.addRow(R.string.trcom_stat_errtime, "errTime", 39);
        table.addRow(R.string.trcom_stat_errstate, "error");
        form.addItem(table);
        // GeoPos
        FormTable config=new FormTable(R.string.trpos_config_provider, "/geoPos", 3);
        config.addRow(R.string.trpos_stat_gpsflags, "stateGps", 37);
        config.addRow(R.string.trpos_stat_netflags, "stateNet", 37);
        config.addRow(R.string.trpos_stat_status, "status", 37);
        form.addItem(config);
        // GeoPos
        table=new FormTable(R.string.trpos_stat_title, "/geoPos", 11);
        table.addRow(R.string.trpos_stat_time, "time", 39);
        table.addRow(R.string.trpos_stat_age, "age", 16);
        table.addRow(R.string.trpos_stat_lat, "lat", 26);
        table.addRow(R.string.trpos_stat_lon, "lon", 27);
        table.addRow(R.string.trpos_stat_acc, "acc", 2);
        table.addRow(R.string.trpos_stat_sat, "sats");
        table.addRow(R.string.trpos_stat_fit, "fit");
        table.addRow(R.string.trpos_stat_speed, "speed", 10);
        table.addRow(R.string.trpos_stat_alt, "alt", 2);
        table.addRow(R.string.trpos_stat_head, "head", 23);
        table.addRow(R.string.trpos_stat_int, "interval", 16);
        form.addItem(table);
        // Battery
        table=new FormTable(R.string.tracker_power, "/battery", 3);
        table.addRow(R.string.trpow_stat_level, "level");
        table.addRow(R.string.trpow_stat_plugged, "plugged");
        table.addRow(R.string.trpow_config_lowbattery, "state");
        form.addItem(table);
        // Raw page
        FormPage formPage=new FormPage(R.string.trctr_debug_rawstate, R.drawable.stats_raw, null);
        FormRawData raw=new FormRawData(0, ":", true);
        // Two parallel three-entry ARGB colour arrays; the second holds opaque black for each
        // entry.
        raw.setColors(new int[]{0xffe7e7f6, 0xff93dbdb, 0xffffb66c }, new int[]{0xff000000, 0xff000000, 0xff000000});
        formPage.addItem(raw);
        form.addItem(formPage);
        FormModel formModel=getApp().getStateManager();
        // Registers this controller as the form listener, so onFormAction, onPageChanged and
        // onFormClosed are called back for this form.
        formModel.setForm(form, this);
    }

    public void onStart() {
        // Order matters: the gateway must exist before defineProvSubsc registers subscribers on it
        // and before init calls gateway.initiate.
        DataModel sm=getApp().getStateManager();
        DataManager mgr=(DataManager)getApp().getDataLayer("TrackerDatabase");
        DataHandle prop=getApp().getPersistentProperties().getDataHandle("ttrack");

        gateway=new Gateway("ttrack", mgr, prop, sm.getRootHandle());
        defineProvSubsc(sm, gateway);

        // Status message from publisher's subscribers
        int[] statusIcons=new int[]{R.drawable.status_green, R.drawable.status_red, R.drawable.status_yellow, R.drawable.status_green};
        String[] statusMessages=getApp().getResources().getStringArray(R.array.trctr_status);
        AppStatusSubscr statusSubscr=new AppStatusSubscr(getApp(), statusIcons, statusMessages);
        // Uses the same ":/" path prefix as BAT_LEV.
        String statusPath=":/ttrack/status";
        sm.addDataSubscriber(statusPath, null, null, statusSubscr);

        // Make sure form variables are in place
        createDebugForm();

        // Enters init without persisting, so the state stored by the previous run is still there
        // for onInitDone to read.
        setState(TRACKING_INITIATING, false);

    }

    @Override
    public void onExit() {
        // Must only follow onStart; afterwards the gateway is null, so later commands or intents
        // would fail on it.
        gateway.shutdown();
        gateway=null;
    }

    /**
     * Handles intent parameters: "ack" queues an acknowledgement event, "track" stops (0/false) or
     * starts (1/true) tracking and ignores other values, and "obsreq" refreshes the geoPos
     * subscriber only when no "track" key is present; e.g. {"track":"1","obsreq":""} starts
     * tracking and ignores obsreq.
     */
    public void onIntentParams(Map<String,String> params) {
        if(params.containsKey("ack")) {
            final String ack=params.get("ack");
            if(ack!=null) {
                TrackerEvent evt = new TrackerEvent(-1, 15);
                DataGroupNode props=new DataGroupNode("");
                props.setValue("ack", ack);
                evt.setProperties(props);
                // The device id comes from the "uuid" parameter and is null when that key is
                // absent.
                evt.setDeviceId(params.get("uuid"));
                gateway.addEvent(evt);
            }
        }
        if(params.containsKey("track")) {
            final String track=params.get("track");
            if("0".equals(track) || "false".equalsIgnoreCase(track)) {
                if(log.isInfo()) log.info("Tracking stopped from external control");
                cmdTrackingEnd(true);
            }
            else if("1".equals(track) || "true".equalsIgnoreCase(track)) {
                if(log.isInfo()) log.info("Tracking started from external control");
                cmdTrackingStart(true);
            }
        }
        else if(params.containsKey("obsreq")) {
            if(log.isInfo()) log.info("Observation requested from external control");
            gateway.refreshSubscriber("geoPos");
        }
    }

    public void onMessage(DataMessage mes) {
        // Message ids: 1 opens the debug view, 2 dumps the database file, 3 stops tracking and
        // clears the database.
        if(mes.getId()==1) {
            getUI().requestView("trackDebugView");
        }
        else if(mes.getId()==2) {
            DataManager mgr=(DataManager)getApp().getDataLayer("TrackerDatabase");
            if(mgr!=null) {
                mgr.databaseFileDump();
            }
        }
        else if(mes.getId()==3) {
            DataManager mgr=(DataManager)getApp().getDataLayer("TrackerDatabase");
            if(mgr!=null) {
                // The database is cleared only once the state is off: from on (9) it is first
                // moved to off and then cleared, while during init (0) neither condition holds and
                // nothing happens.
                if(currentStateId>TRACKING_OFF) setState(TRACKING_OFF, true);
                if(currentStateId==TRACKING_OFF) {
                    mgr.clearDatabase();
                }
            }
        }
    }

    public void onDataValueUpdate(DataHandle data, DataNode val) { }

    public boolean cmdTrackingStart(boolean saveState) {
        boolean success=true;
        // Refused during init and while already inside a track.
        if(!isInState(TRACKING_INITIATING) && !isInState(TRACKING_TRACK)) {
            // Start tracking:
            DataHandle prop = getApp().getPersistentProperties();
            String gatewayUid = prop.getString("ttrack/gateway/uuid", null);
            int persistMode = prop.getInt("ttrack/gateway/persistTrack", 0);
            // Persist modes 1 and 3 need a gateway uuid: with uuid "" and mode 3 the user gets a
            // prompt and false is returned, while with mode 2 tracking starts anyway.
            if ((gatewayUid == null || gatewayUid.equals("")) && (persistMode == 1 || persistMode == 3)) {
                getApp().showPrompt(R.string.trctr_control_noconfig, 1);
                success=false;
            } else {
                setState(TRACKING_ON, true);
            }
        }
        else {
            log.warn("Can't start tracking from state #", null, currentStateId);
            success=false;
        }
        return success;
    }

    public boolean cmdTrackingEnd(boolean saveState) {
        boolean success=true;
        // Ending is only accepted while inside a track; from off or init it fails and is logged.
        if(isInState(TRACKING_TRACK)) {
            setState(TRACKING_OFF, true);
        }
        else {
            log.warn("Can't end tracking from state #", null, currentStateId);
            success=false;
        }
        return success;
    }

    //--- VIEW DELEGATE ---
    public void onViewShown(String viewId, ViewController vc, String param) {
        // The control view gets the current state at once when shown; the debug view is bound to
        // the form model in both directions.
        if(viewId.equals("trackCtrlView")) {
            controlView=(ControlView)vc;
            controlView.onTrackerState(currentStateId, null);
        }
        else if(viewId.equals("trackDebugView")) {
            FormViewController formView=(FormViewController)vc;
            FormModel formModel = getApp().getStateManager();
            formView.setFormController(formModel);
            formModel.setFormGUI(formView);
        }
    }

    public void onViewRemoved(String viewId, boolean isFinal) {
        if(viewId.equals("trackCtrlView")) {
            controlView=null;
        }
        else if(viewId.equals("trackDebugView")) {
            FormModel formModel = getApp().getStateManager();
            formModel.removeFormGUI(!isFinal);
        }
    }

    // --- FormState ---
    public void onFormAction(String formId, DataMessage evt) {
    }

    public void onPageChanged(String formId, boolean forward) {
    }

    public void onFormClosed(String formId) {
        // Closing a form removes the view with the same id.
        getUI().removeView(formId);
    }


    protected void setState(int stateId, boolean persist) {
        setState(stateId);
        if(persist) {
            DataHandle prop = getApp().getPersistentProperties();
            prop.startTransaction();
            // Stores currentStateId as read after the transition rather than the requested id,
            // inside a transaction.
            prop.setData("tcontrol/state", currentStateId);
            prop.commitTransaction();
        }
        if(controlView!=null) controlView.onTrackerState(currentStateId, null);
    }

    /**
     * Initial state: asks the gateway to initiate and, as its listener, picks the real state when
     * initiation is done.
     */
    protected class TrackingInit extends State implements Gateway.InitiateListener {

        public TrackingInit() {
            super(TRACKING_INITIATING, "init");
        }

        @Override
        public void enter(State oldState) {
            gateway.initiate(this);
        }

        @Override
        public void onInitDone() {
            // Restore rules, e.g. stored 0 becomes off; without an open track any stored state
            // becomes off; with an open track, stored off becomes on, while stored 5, 6 or 9 are
            // kept.
            int newState=getApp().getPersistentProperties().getInt("tcontrol/state", TRACKING_INITIATING);
            if(newState<TRACKING_OFF) newState=TRACKING_OFF;
            if(!gateway.hasOpenTrack()) newState=TRACKING_OFF;
            if(gateway.hasOpenTrack() && newState==TRACKING_OFF) newState=TRACKING_ON;
            setState(newState, true);
        }

        @Override
        public void exit(State newState) {
            // Leaving init for any reason stops the gateway's initiation.
            gateway.stopInitiate();
        }
    }

    protected class TrackingOff extends State {
        public TrackingOff() {
            super(TRACKING_OFF, "off");
        }
    }

    protected class TrackingTrack extends State {

        public TrackingTrack() {
            super(TRACKING_TRACK, "track");
        }

        @Override
        public void enter(State fromState) {
            // Background mode 2 is set for as long as the app is inside a track and reset to 0 on
            // exit.
            getApp().setBackgroundMode(2, null);
            // Coming from init means the open track found by initiation is resumed, so no new
            // track is started.
            if(fromState.getId()!=TRACKING_INITIATING) {
                log.info("--- TRACKING START ---");
                gateway.startTrack();
            }
        }

        @Override
        public void exit(State toState) {
            // endTrack is skipped when there is no target state.
            if(toState!=null) {
                log.info("--- TRACKING STOP ---");
                gateway.endTrack();
            }
            getApp().setBackgroundMode(0, null);
        }
    }

    protected class TrackingPaused extends State {
        public TrackingPaused(State parentState) {
            super(TRACKING_PAUSED, "paused", 0, parentState);
        }

        @Override
        public void enter(State fromState) {
            // A pause event is queued only when coming from a state id of TRACKING_TRACK or more;
            // entering from init, e.g. to restore a paused track, adds none.
            if(fromState.getId()>=TRACKING_TRACK) {
                log.info("--- TRACKING PAUSE ---");
                gateway.addEvent(EventType.PAUSE_TRACK.ordinal(), 3);
            }
        }

        @Override
        public void exit(State toState) {
            // Likewise a resume event is queued only when going to a state inside a track, not
            // when going to off.
            if(toState.getId()>=TRACKING_TRACK) {
                log.info("--- TRACKING RESUME ---");
                gateway.addEvent(EventType.RESUME_TRACK.ordinal(), 3);
            }
        }
    }

    protected class TrackingOn extends State {
        /**
         * Uses elapsedRealtime, which keeps counting during deep sleep, so the logged duration
         * covers the whole on period.
         */
        long sensorStartTime;
        final String BAT_LEV=":/battery/level";

        public TrackingOn(State parent) {
            super(TRACKING_ON, "on", 0, parent);
        }

        public void enter(State fromState) {
            sensorStartTime= SystemClock.elapsedRealtime();
            if(log.isInfo()) {
                // The battery level is read only for this log line.
                int batLev=getStateReg().getInt(BAT_LEV, 0);
                log.info("--- TRACKING ON --- Battery="+Integer.toString(batLev)+"%");
            }
            // Subscribers are active only while in the on state, and are deactivated on every exit
            // from it.
            gateway.activateAllSubscribers();
        }

        public void exit(State toState) {
            gateway.deactivateAllSubscribers();
            if(log.isInfo()) {
                String intval = TimeUtil.intervalString((SystemClock.elapsedRealtime()-sensorStartTime));
                int batLev=getStateReg().getInt(BAT_LEV, 0);
                log.info("--- TRACKING OFF --- Duration:" + intval + " Battery:" + Integer.toString(batLev)+"%");
            }
        }
    }
}
