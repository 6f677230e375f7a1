package no.fenreza.tracker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.fenreza.android.data.manager.BasicDataQuery;
import no.fenreza.android.data.manager.DataManager;
import no.fenreza.android.data.manager.ForegroundSubscription;
import no.fenreza.android.util.StatusAggregator;
import no.fenreza.lib.dl.DataQuery;
import no.fenreza.lib.dl.DataSubscription;
import no.fenreza.lib.dl.LoggedError;
import no.fenreza.lib.dl.LoggedEvent;
import no.fenreza.lib.dm.DataGroupNode;
import no.fenreza.lib.dm.DataHandle;
import no.fenreza.lib.dm.DataNode;
import no.fenreza.lib.dm.DataSerializer;
import no.fenreza.lib.dm.MetaGroupNode;
import no.fenreza.lib.dm.MetaItemNode;
import no.fenreza.lib.dm.serialize.JsonSerializer;
import no.fenreza.lib.log.Flog;
import no.fenreza.lib.log.Logger;
import no.fenreza.tracker.com.ComController;

/**
 * Class responsible for managing events, persistence and tracks, and for controlling if events are
 * being sent to peers.
 *
 */
public class Gateway implements DataHandle.DataUpdateSubscriber {

	/** Full name of this Gateway component, for logging. */
	protected final String fullName;
	/** The component name of this Gateway, without package prefix, for config management. */
	protected final String ownName;

	/** The logger for this component. */
	protected Logger log;
	/** Subcomponent responsible for sending and receiving to/from peers. */
	protected ComController comController;
	/** Component used for storing events and tracks locally on the device. */
	protected DataManager database;
	/** Configuration management component. */
	protected DataHandle config;
	/** Serialization component */
	protected DataSerializer serializer;
	/** Source component where Gateway state is published. The DataHandle is passed in as an
	 * argument to the constructor. */
	protected DataHandle eventSource;
	/** Position provider component, used for adding position to events. */
	protected PositionProvider posProvider;
	/** Counter for stored events. */
	protected long eventCounter = -1;
	/** Counter for stored tracks. */
	protected long trackCounter = -1;
	/** Queries used during initialization to find the highest stored event and track. */
	protected BasicDataQuery<TrackerEvent> eventQuery;
	protected BasicDataQuery<Track> trackQuery;
	/**
	 * Current event storage persistence setting, from 0 to 3.
	 */
	protected int eventPersistence = 0;
	/** Access level for filtering events by importance, default Integer.MAX_VALUE */
	protected int eventLevel = Integer.MAX_VALUE;
	/** Reference to current track. May be open or closed. */
	protected Track currentTrack = null;
	/** Device identifier */
	protected String deviceId;
	/** Battery level, used when creating events */
	protected int batteryLevel = -1;
	/** Whether current position should be added to dispatched events */
	protected boolean addPosition = true;

	/** Map of other components notified by this component. */
	protected Map<String, TrackerSubscriber> subscribers;

	/** Internal aggregator for various status elements */
	protected StatusAggregator statusAggr;
	/** Internal buffer for events created before initialization */
	protected List<TrackerEvent> initBuffer;
	/** Init callback listener, notified when initialization is done */
	protected InitiateListener initListener;
	/** Callback receiver for database event counter query */
	EventCallback ec;
	/** Callback receiver for database track counter query */
	TrackCallback tc;

	/** Constructor for Gateway component with the following state components:
	 * <ul><li> <i>component</i>:/status - general status of this and all other monitored components</li>
	 * <li> <i>component</i>:/confStatus - configuration status for this and sub-components</li>
	 * <li> <i>component</i>:/com/status</li></ul>
	 * @param name Full component name
	 * @param db Local database for events and tracks
	 * @param config Configuration handle
	 * @param source State publisher
	 */
	public Gateway(String name, DataManager db, DataHandle config, DataHandle source) {
		this.fullName = name;
		// cut to own component name for config sub-tree
		int dotIndex = name.lastIndexOf('.');
		if(dotIndex > -1)
			this.ownName = name.substring(name.lastIndexOf('.')+1);
		else
			this.ownName = fullName;
		log = Flog.getLogger(fullName);
		comController = new ComController(fullName+".com", db);
		database = db;
		this.config = config;
		serializer = new JsonSerializer();

		eventSource = source;
		// The base state nodes are merged in one transaction. This lets the status paths exist
		// before the aggregator and subscribers refer to them.
		eventSource.startTransaction();
		// initial base state
		DataGroupNode state = new DataGroupNode(ownName);
		state.setValue("status", 0);
		// confStatus contains status for configuration
		state.setValue("confStatus", 0);
		DataGroupNode com = new DataGroupNode("com");
		com.setValue("status", 0);
		state.addNode(com);
		eventSource.mergeNodes(state);
		eventSource.commitTransaction();

		subscribers = new HashMap<String, TrackerSubscriber>();
		statusAggr = new StatusAggregator(ownName+"StatAggr", ":/"+ownName+"/status");
		// monitor confStatus and communication status by default
		statusAggr.addSubscrPath(":/"+ownName+"/confStatus");
		statusAggr.addSubscrPath(":/"+ownName+"/com/status");
	}

	/**
	 * Add the meta nodes for Gateway configuration to the given top level meta node.
	 * @param conf Top level meta node
	 * @return The given top level meta node, with gateway configuration added.
	 */
	public static MetaGroupNode defineConfigMeta(MetaGroupNode conf) {
		// Evaluates to "gateway", which is the prefix with its trailing slash stripped.
		String component = "gateway/".substring(0, "gateway/".length()-1);
		MetaGroupNode group = new MetaGroupNode(component);
		group.putNode(new MetaItemNode("uuid", MetaItemNode.DataType.STRING));
		group.putNode(new MetaItemNode("persistTrack", 3));
		group.putNode(new MetaItemNode("persistNotrack", 0));
		conf.putNode(group);

		MetaGroupNode comGroup = new MetaGroupNode("com");
		comGroup.putNode(new MetaItemNode("url", ""));
		comGroup.putNode(new MetaItemNode("sendsize", 5));
		comGroup.putNode(new MetaItemNode("interval", 0, 15));
		comGroup.putNode(new MetaItemNode("wifiOnly", false));
		comGroup.putNode(new MetaItemNode("heartbeat", 0, 15));
		conf.putNode(comGroup);

		return conf;
	}

	/**
	 * Set the restriction on event creation; events with a higher access level are ignored.
	 * @param level Highest accepted event access level
	 */
	public void setEventLevel(int level) {
		log.info("Event level restriction #", null, level);
		eventLevel = level;
	}

	/**
	 * Set (or replace) the position provider, used for adding position to
	 * additions to the event database. Note that existing position listeners, if any, will
	 * be re-assigned to the new provider.
	 * @param pp Position provider instance
	 */
	public void setPositionProvider(PositionProvider pp) {
		if(posProvider != null)
			posProvider.transferListeners(pp);
		posProvider = pp;
	}

	/**
	 * Add a TrackerSubscriber instance to receive events. Uniqueness is ensured through unique name.
	 * @param ts Subscriber instance to add
	 * @param monitorStatus Whether the status should be monitored or not for this subscriber
	 * @see TrackerSubscriber
	 */
	public void addSubscriber(TrackerSubscriber ts, boolean monitorStatus) {
		// Duplicate names are rejected and the first instance is kept. The rejected instance never
		// gets its components set.
		if(subscribers.containsKey(ts.name)) {
			log.warn("TrackerSubscriber $ already present", ts.name, 0);
		} else {
			Logger l = Flog.getLogger(fullName+"."+ts.name);
			ts.setComponents(eventSource, config, this, l);
			subscribers.put(ts.name, ts);
			log.debug("Added TrackerSubscriber $", ts.name, 0);
			// This status path is rooted at the subscriber's own name, not under this gateway's
			// name.
			if(monitorStatus)
				statusAggr.addSubscrPath(":/"+ts.name+"/status");
		}
	}

	/**
	 * Perform asynchronous initialization of Gateway. Events created before initialization
	 * has run will be buffered. The gateway will be ready to be used when the listener is notified.
	 * @param initListener Listener notified when initialization is done
	 */
	public void initiate(InitiateListener initListener) {
		// While initialization is pending, initBuffer is non-null, so a second call is ignored.
		if(initBuffer == null) {
			log.info("Initiating Gateway");
			this.initListener = initListener;
			initBuffer = new ArrayList<TrackerEvent>();
			ec = new EventCallback();
			eventQuery = new BasicDataQuery<TrackerEvent>(database, "event");
			// Sorting by Id descending with a limit of 1 returns only the row with the highest id,
			// if there is one.
			eventQuery.setSort("Id", false);
			eventQuery.setLimit(1);
			DataSubscription<TrackerEvent> eventSubscr = new ForegroundSubscription<TrackerEvent>(eventQuery, ec, -1);
			database.startSubscription(eventSubscr);
			tc = new TrackCallback();
			trackQuery = new BasicDataQuery<Track>(database, "track");
			trackQuery.setSort("Id", false);
			trackQuery.setLimit(1);
			DataSubscription<Track> trackSubscr = new ForegroundSubscription<Track>(trackQuery, tc, -1);
			database.startSubscription(trackSubscr);
		}
	}

	/**
	 * Unsubscribe and discard temporary variables.
	 */
	public void stopInitiate() {
		// Guarded so that repeated calls do not cancel the queries twice.
		if(initBuffer != null) {
			database.cancelSubscription(trackQuery);
			trackQuery = null;
			database.cancelSubscription(eventQuery);
			eventQuery = null;
			tc = null;
			ec = null;
			initBuffer = null;
		}
	}

	/**
	 * Checks if gateway has been initiated
	 * @return {@code true} if initialization has completed
	 */
	public boolean isInitiated() { return eventCounter > -1; }

	/**
	 * Check if all callbacks for asynchronous database initialization have been performed, and
	 * call for completion if so.
	 */
	void onInitCallback() {
		// Runs only when both callbacks have reported, in either order. An error also counts as
		// done, so startup goes on with config values only.
		if(tc != null && tc.done && ec != null && ec.done) {
			// perform initialization
			eventCounter = config.getLong("gateway/eventCounter", 0);
			// The value is -1 when the event table is empty or the query failed.
			if(ec.eventId > -1 && ec.eventId > eventCounter) {
				if(log.isWarn())
					log.warn("Corrected mismatch between stored eventCounter "+
							eventCounter+" and highest stored event id "+ec.eventId);
				eventCounter = ec.eventId;
				config.startTransaction(this, null);
				config.setData("gateway/eventCounter", eventCounter);
				config.commitTransaction();
			}

			trackCounter = config.getLong("gateway/trackCounter", 0);
			currentTrack = tc.track;
			// The track is null when the track table is empty or the query failed.
			if(currentTrack != null && currentTrack.getId() > trackCounter) {
				if(log.isWarn())
					log.warn("Corrected mismatch between stored trackCounter "+
							trackCounter+" and highest stored track id "+tc.track.getId());
				trackCounter = currentTrack.getId();
				config.startTransaction(this, null);
				config.setData("gateway/trackCounter", trackCounter);
				config.commitTransaction();
			}
			// take current persistence value from previous open track
			if(currentTrack != null && currentTrack.isOpen())
				eventPersistence = currentTrack.getPersistence();
			else
				eventPersistence = config.getInt("gateway/persistNotrack", 0);

			deviceId = config.getString("gateway/uuid", null);
			comController.setDeviceId(deviceId);
			// 14 is 2|4|8. Bit 1 is added only when a non-empty uuid is configured, which gives
			// 15.
			int confStatus = 14;
			if(deviceId != null && !deviceId.equals(""))
				confStatus |= 1;
			eventSource.startTransaction();
			eventSource.setData(ownName + "/confStatus", confStatus);
			eventSource.commitTransaction();
			log.info("Gateway initiated - Event persistence=#", null, eventPersistence);
			log.info("Gateway initiated - Event count=#", null, (int) eventCounter);
			log.info("Gateway initiated - Track count=#", null, (int) trackCounter);

			config.addDataSubscriber("gateway/", this);
			DataHandle comState = eventSource.getDataHandle(ownName+"/com");
			comController.activate(config, comState);

			startBatteryMonitor();

			// re-add buffered events
			if(initBuffer.size() > 0) {
				// temp store + reset to allow addEvent to store rather than add to buffer
				List<TrackerEvent> tempBuffer = initBuffer;
				stopInitiate();
				for(TrackerEvent te : tempBuffer)
					addEvent(te);
			} else {
				stopInitiate();
			}

			// The aggregator is registered only after initialization.
			eventSource.addProcessor(statusAggr, statusAggr.getSubscrPaths());
			if(initListener != null)
				initListener.onInitDone();
			// Cleared so that the listener is notified at most once.
			initListener = null;
		}
	}

	@Override
	/**
	 * Track event persistence and device uuid based on {@code gateway} configuration.
	 */
	public void onDataValueUpdate(DataHandle data, DataNode node) {
		// persistNotrack applies only when no track is open, because an open track keeps its own
		// setting.
		boolean noId = false;
		if(currentTrack == null || !currentTrack.isOpen())
			eventPersistence = node.getInt("persistNotrack", 0);
		// Captured before deviceId is overwritten. confStatus 15 is published only when the uuid
		// goes from missing to present. A later update with no uuid clears deviceId again.
		if(deviceId == null || deviceId.equals(""))
			noId = true;
		deviceId = node.getString("uuid", null);
		comController.setDeviceId(deviceId);
		if(noId && deviceId != null && !deviceId.equals("")) {
			int confStatus = 15;
			eventSource.startTransaction();
			eventSource.setData(ownName + "/confStatus", confStatus);
			eventSource.commitTransaction();
		}
	}

	/**
	 * Start listening to battery level updates from the source DataHandle.
	 */
	protected void startBatteryMonitor() {
		// Called from onInitCallback, so batteryLevel stays -1 until initialization and the first
		// update.
		eventSource.activateProvider(batListener, "battery", null);
	}

	/**
	 * Stop listening to battery notifications.
	 */
	protected void stopBatteryMonitor() {
		eventSource.deactivateProvider(batListener, "battery");
	}

	/**
	 * DataUpdateSubscriber listener used for keeping track of the battery level.
	 */
	protected DataHandle.DataUpdateSubscriber batListener = new DataHandle.DataUpdateSubscriber() {
		@Override
		public void onDataValueUpdate(DataHandle data, DataNode node) {
			// A node without "level" sets 0.
			batteryLevel = node.getInt("level", 0);
		}
	};

	/**
	 * Perform shut down tasks; store counters, deactivate subscribers, battery monitoring
	 * and communication.
	 */
	public void shutdown() {
		config.removeDataSubscriber(this);
		// store counter values, since they only are saved after track/event activity
		if(eventCounter > -1) {
			config.startTransaction(this, null);
			config.setData("gateway/trackCounter", trackCounter);
			config.setData("gateway/eventCounter", eventCounter);
			config.commitTransaction();
		}
		deactivateAllSubscribers();
		stopBatteryMonitor();
		comController.deactivate();
	}

	/**
	 * Start a Track; store trackCounter and eventCounter in config, create a new Track object,
	 * store this in the database and add a START_TRACK event.
	 */
	public void startTrack() {
		// Throws while initialization is pending, unlike addEvent, which buffers.
		if(eventCounter == -1)
			throw new IllegalStateException("Gateway not initiated");
		if(currentTrack != null && currentTrack.isOpen())
			throw new IllegalStateException("Attempt to start new Track with existing Track ongoing");

		// The new counter is saved before the Track is inserted.
		trackCounter += 1;
		config.startTransaction(this, null);
		config.setData("gateway/trackCounter", trackCounter);
		config.setData("gateway/eventCounter", eventCounter);
		config.commitTransaction();
		// Set before the START_TRACK event is added, so that event already uses the track
		// persistence.
		eventPersistence = config.getInt("gateway/persistTrack", 0);

		currentTrack = new Track(trackCounter);
		currentTrack.setStartTime(System.currentTimeMillis());
		// The START_TRACK event added below takes the next id. For example, with eventCounter 41
		// the track starts at event 42.
		currentTrack.setStartEvent(eventCounter + 1);
		currentTrack.setPersistence(eventPersistence);
		List<Track> data = new ArrayList<Track>();
		data.add(currentTrack);
		database.insertData("track", data, null);
		if(log.isInfo())
			log.info("TRACK_START - ID:"+trackCounter+" Persistence:"+eventPersistence);
		addEvent(new TrackerEvent(EventType.START_TRACK.ordinal(), 3));
	}

	/**
	 * Returns true if there is an open track active.
	 */
	public boolean hasOpenTrack() {
		return currentTrack != null && currentTrack.isOpen();
	}

	/**
	 * Stop a Track (if one is in progress), create a STOP_TRACK event, close the Track
	 * and update it in the database.
	 * When a Track is stopped, the value of eventPersistence is reset to the flag stored in config.
	 */
	public void endTrack() {
		if(currentTrack != null && currentTrack.isOpen()) {
			// Added while the track is still open and before the persistence reset. STOP_TRACK is
			// stored under track persistence, and its id becomes the stop event.
			addEvent(new TrackerEvent(EventType.STOP_TRACK.ordinal(), 3));
			if(log.isInfo())
				log.info("TRACK_END - ID:"+currentTrack.getId()+" Persistence:"+currentTrack.getPersistence());
			currentTrack.setStopTime(System.currentTimeMillis());
			currentTrack.setStopEvent(eventCounter);
			List<Track> data = new ArrayList<Track>();
			data.add(currentTrack);
			database.updateData("track", data, null);

			config.startTransaction(this, null);
			config.setData("gateway/trackCounter", trackCounter);
			config.setData("gateway/eventCounter", eventCounter);
			config.commitTransaction();
			// currentTrack stays referenced but closed. Later config updates apply persistNotrack
			// again.
			eventPersistence = config.getInt("gateway/persistNotrack", 0);
		}
	}

	/**
	 * Activate named TrackerSubscriber.
	 * @param name Name of the TrackerSubscriber
	 */
	public void activateSubscriber(String name) {
		TrackerSubscriber ts = subscribers.get(name);
		if(ts == null) {
			log.error("Could not find TrackerSubscriber $", name, 0);
		} else {
			// Registered as a position listener before activation.
			if(posProvider != null && ts instanceof PositionProvider.PositionListener)
				posProvider.addListener((PositionProvider.PositionListener)ts);
			ts.activate();
		}
	}

	/**
	 * Activate all stored TrackerSubscribers (in no determined order).
	 * @see TrackerSubscriber
	 */
	public void activateAllSubscribers() {
		for(TrackerSubscriber ts : subscribers.values()) {
			if(posProvider != null && ts instanceof PositionProvider.PositionListener)
				posProvider.addListener((PositionProvider.PositionListener)ts);
			ts.activate();
		}
	}

	/**
	 * Deactivate all stored TrackerSubscribers (in no determined order).
	 * @see TrackerSubscriber
	 */
	public void deactivateAllSubscribers() {
		for(TrackerSubscriber ts : subscribers.values()) {
			if(posProvider != null && ts instanceof PositionProvider.PositionListener)
				posProvider.removeListener((PositionProvider.PositionListener)ts);
			ts.deactivate();
		}
	}

	/**
	 * Refresh the named TrackerSubscriber. If it is a position listener and there is a PositionProvider,
	 * a position update is requested; otherwise it is deactivated and activated back-to-back.
	 * If the designated subscriber is not active, this method does nothing.
	 * @param name Name of the TrackerSubscriber
	 */
	public void refreshSubscriber(String name) {
		TrackerSubscriber ts = subscribers.get(name);
		if(ts == null) {
			log.error("Could not find TrackerSubscriber $", name, 0);
		} else if(!ts.isActive) {
			log.warn("TrackerSubscriber $ is not active", name, 0);
		} else {
			// If a subscriber is listening to position, the most straight-forward way to update it
			// is to trigger a position event (arriving at the PositionListeners, which includes the
			// given subscriber).
			if(posProvider != null && ts instanceof PositionProvider.PositionListener) {
				// A position update reaches every position listener, not only this subscriber.
				posProvider.updatePosition();
			} else {
				ts.deactivate();
				ts.activate();
			}
		}
	}

	/**
	 * Add event to database.
	 * @param obs Event to add
	 */
	public void addEvent(TrackerEvent obs) {
		// Filtering happens before buffering, and buffered events are filtered again on replay
		// with the level at that time.
		if(obs.getAccessLevel() <= eventLevel) {
			// divert if not initialized
			if(initBuffer != null) {
				initBuffer.add(obs);
				return;
			}
			if(eventCounter == -1)
				throw new IllegalStateException("Gateway not initiated");

			// complete header values if incomplete
			if(obs.getDeviceId() == null)
				obs.setDeviceId(deviceId);

			// Ids start at 1 from a counter of 0. An id is used even if the event is not stored,
			// so stored ids can have gaps.
			eventCounter += 1;
			obs.setId(eventCounter);
			// add current position if the event has none
			if(obs.getPosition() == null && addPosition && eventLevel >= 5 && posProvider != null)
				obs.setPosition(posProvider.getCurrentPos());
			obs.setBatteryLevel(batteryLevel);
			// adjust send status flags according to the persistence setting
			if(eventPersistence == 1) {
				int send = obs.getSendStatus();
				if((send & 2) != 0) {
					if((send & 1) != 0)
						obs.setSendStatus(send | 4);
					else
						obs.setSendStatus(0);
				}
			} else if(eventPersistence == 2) {
				// Persistence 2 keeps only bit 2, and only when bit 4 is clear. For example, 3
				// becomes 2, 7 becomes 0 and 1 becomes 0. Persistence 3 leaves the flags
				// unchanged.
				if((obs.getSendStatus() & 4) != 0)
					obs.setSendStatus(0);
				else if((obs.getSendStatus() & 2) == 0)
					obs.setSendStatus(0);
				else
					obs.setSendStatus(2);
			} else if(eventPersistence == 0) {
				obs.setSendStatus(0);
			}
			// if device id is missing, unset flag for transfer
			if(obs.getDeviceId() == null || obs.getDeviceId().equals("")) {
				int send = obs.getSendStatus();
				if((send & 1) != 0) {
					log.warn("Event lacks deviceID - can't send");
					send &= ~1;
					if((send & 4) != 0)
						send &= ~2 & ~4;
					send &= ~8;
					obs.setSendStatus(send);
					String path = ownName + "/confStatus";
					int confStatus = eventSource.getInt(path, 0);
					// Clears bit 1 and bit 4, so 15 becomes 10.
					confStatus = confStatus & ~1 & ~4;
					eventSource.startTransaction();
					eventSource.setData(path, confStatus);
					eventSource.commitTransaction();
				}
			}
			if(obs.getProperties() != null) {
				try {
					ByteArrayOutputStream baOutput = new ByteArrayOutputStream();
					serializer.serialize(obs.getProperties(), baOutput);
					obs.setPropertyString(baOutput.toString("UTF-8"));
				} catch (IOException e) {
					// The event is still stored or sent, without a property string.
					log.error("Failed to serialize TrackerEvent properties");
				}
			}

			// Bit 2 stores locally and bit 1 queues for sending. Both can apply, and with neither
			// set the event only consumes an id.
			if((obs.getSendStatus() & 2) != 0) {
				List<TrackerEvent> data = new ArrayList<TrackerEvent>();
				data.add(obs);
				database.insertData("event", data, null);
				if(log.isDebug()) log.debug("TrackerEvent received, persisted with ID "+eventCounter);
			} else {
				log.debug("TrackerEvent received, not persisted locally");
			}
			if((obs.getSendStatus() & 1) != 0) {
				comController.addEvent(obs);
			}
		}
	}

	/**
	 * Creates and adds a new TrackerEvent with the given type and send status.
	 * @param eventType Event type
	 * @param send Send status flags
	 */
	public void addEvent(int eventType, int send) {
		TrackerEvent ev = new TrackerEvent(eventType, send);
		addEvent(ev);
	}

	/**
	 * Bare-bone subscription to the Track table, to find the element with the highest id (if there is one
	 * at all) and store it for startup choices.
	 */
	class TrackCallback implements DataSubscription.SubscriptionCallbacks<Track> {
		/**
		 * done is set on data or on error, so a failed query never blocks initialization.
		 */
		boolean done = false;
		Track track = null;

		@Override
		public void onData(DataQuery<? extends Track> query, List<? extends Track> data, LoggedEvent msg) {
			// The query is sorted descending with a limit of 1, so element 0 is the highest id.
			if(data.size() > 0)
				track = data.get(0);
			done = true;
			onInitCallback();
		}

		@Override
		public void onStatusUpdate(DataQuery<? extends Track> query, int newStatus) { }

		@Override
		public void onError(DataQuery<? extends Track> query, LoggedError error) {
			log.error("Database error", error.getException());
			done = true;
			onInitCallback();
		}
	}
	/**
	 * Bare-bone subscription to the Event table, to find the element with the highest id (if there is one
	 * at all) and store it for startup choices.
	 */
	class EventCallback implements DataSubscription.SubscriptionCallbacks<TrackerEvent> {
		boolean done = false;
		long eventId = -1;

		@Override
		public void onData(DataQuery<? extends TrackerEvent> query, List<? extends TrackerEvent> data, LoggedEvent msg) {
			if(data.size() > 0)
				eventId = data.get(0).getId();
			done = true;
			onInitCallback();
		}

		@Override
		public void onStatusUpdate(DataQuery<? extends TrackerEvent> query, int newStatus) { }

		@Override
		public void onError(DataQuery<? extends TrackerEvent> query, LoggedError error) {
			log.error("Database error", error.getException());
			done = true;
			onInitCallback();
		}
	}

	/**
	 * Called once from onInitCallback, after buffered events are replayed.
	 */
	public interface InitiateListener {
		/**
		 * Asynchronous initialization is finished, and the gateway is ready to be used.
		 */
		void onInitDone();
	}
}
