/*
 * Produces simulated positions on a Handler timer and publishes each one to the registered
 * PositionListeners and as values of the "geoPos" data provider. start reads the config, takes the
 * shortest "int" among the config child nodes as the base interval and schedules the first tick.
 * Each postPosition asks the current MoveStrategy for the next point, adds Gaussian noise scaled
 * by a random accuracy, may swap between random, route and return strategies, and then reschedules
 * itself. setRoute installs or clears the RouteState, and stop cancels the timer and drops the
 * strategy, which also marks the provider as stopped.
 */
package no.fenreza.tracker.provider.posmock;

import android.location.Location;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Random;

import no.fenreza.lib.dm.DataGroupNode;
import no.fenreza.lib.dm.DataHandle;
import no.fenreza.lib.dm.DataNode;
import no.fenreza.lib.dm.DataNotFoundException;
import no.fenreza.lib.dm.DataProvider;
import no.fenreza.lib.log.Logger;
import no.fenreza.lib.util.GeoLocation;
import no.fenreza.lib.util.TimeUtil;
import no.fenreza.tracker.PositionProvider;
import no.fenreza.tracker.TrackerPos;
import no.fenreza.tracker.route.Leg;
import no.fenreza.tracker.route.Route;

public class PosMockProvider extends DataProvider implements  DataHandle.DataUpdateSubscriber, PositionProvider {
	
	Logger log;
	DataHandle confHandle;
	private Handler handler;
	private Random rand;
	private Calendar cal = new GregorianCalendar();
	/**
	 * Shortest "int" value among the config child nodes; it stays Long.MAX_VALUE when none gives
	 * one.
	 */
	long interval;
	
	private List<PositionListener> listeners;
	private TrackerPos lastPos;
	private RouteState routeState;
	private MoveStrategy moveStrategy;
	
	double startLat = 0d;
	double startLon = 0d;
	float accuracyMean = 8f;
	float devChance = 0.01f;
	float speedFactor = 1f;
	/**
	 * Delay of the tick now pending; the strategy receives it as elapsed time, and it also turns
	 * distance into speed.
	 */
	private long currentInterval; 
	
	Runnable posTimer = new Runnable() {
		public void run() {
			postPosition();
		}
	};
	
	public PosMockProvider(Logger log, DataHandle conf) {
		super("geoPos");
		this.log = log;
		confHandle = conf;
		handler = new Handler();
		rand = new Random();
	}
	
	@Override
	public void addListener(PositionListener listener) {
		// The list is created on first use; a listener already present is not added twice.
		if (listeners == null) listeners = new ArrayList<PositionListener>();
		if (!listeners.contains(listener)) listeners.add(listener);
	}
	
	@Override
	public void removeListener(PositionListener listener) {
		if (listeners != null) listeners.remove(listener);
	}
	
	@Override
	public void transferListeners(PositionProvider newOwner) {
		if (listeners != null) {
			for (PositionListener l: listeners) newOwner.addListener(l);
			// Once handed over, the list is dropped, so this provider notifies nobody until
			// addListener is called again.
			listeners = null;
		}
	}
	
	@Override
	public TrackerPos getCurrentPos() {
		return lastPos;
	}
	
	@Override
	public void updatePosition() {
		// Nothing to do?
	}
	
	@Override
	protected boolean needsConfig() {
		return true;
	}
	
	@Override
	protected void onStart(DataGroupNode configNodes) {
		start(configNodes);
	}
	
	@Override
	protected void onConfigUpdate(DataGroupNode configNodes) {
		// stop removes the pending tick and the subscription before start posts new ones, so only
		// one tick stays scheduled.
		stop();
		start(configNodes);
	}
	
	@Override
	protected void onStop() {
		stop();
	}
	
	@Override
	public void onDataValueUpdate(DataHandle handle, DataNode cnode) 
	{
		try {
			// startLoc must hold "lat#lon"; for example "59.9#10.7" gives latitude 59.9 and
			// longitude 10.7.
			String startLoc = cnode.getString("startLoc");
			int sep = startLoc.indexOf('#');
			double d = Double.parseDouble(startLoc.substring(0, sep));
			double lon = Double.parseDouble(startLoc.substring(sep+1));
			// The start location is updated when latitude or longitude changes.
			if (d != startLat || lon != startLon) {
				startLat = d;
				startLon = lon;
				// lastPos is reset only while stopped (moveStrategy null), so the next start
				// begins at the new point; a running walk carries on from where it is.
				if (moveStrategy == null) lastPos = null;
			}
			accuracyMean = cnode.getFloat("accMean");
			// devChance is read from the handle as a percentage, default 2, and stored as a
			// fraction: 2 gives 0.02.
			devChance = handle.getInt("devChance", 2)/100f;
			// While a route is loaded, the speed factor stays at the value read in setRoute.
			if (routeState == null) {
				speedFactor = handle.getFloat("mockspeed", 1f);
				if (moveStrategy != null) moveStrategy.setSpeedMultiplier(speedFactor);
			}
		} catch (DataNotFoundException ex) {
			log.error("Couldn't read persistent properties", ex);
		}
	}
	
	/**
	 * A route with legs moves lastPos to the route's current point and, if running, switches to
	 * route following; a null or empty route switches a running provider to random movement. When
	 * stopped, only routeState, speedFactor and lastPos change, and start later picks the
	 * strategy.
	 */
	public void setRoute(Route route) {
		routeState = null;
		speedFactor = confHandle.getFloat("mockspeed", 1f);
		if (route == null) {
			log.info("PosMockProvider route cleared");
			if (moveStrategy != null) moveStrategy = new RandomStrategy(log, rand, 1.5f, speedFactor);
		} else {
			List<Leg> legs = route.getLegs();
			if (legs != null && legs.size() > 0) {
				log.info("PosMockProvider got new route with # legs", null, legs.size());
				routeState = new RouteState(legs, System.currentTimeMillis(), log, speedFactor);
				GeoLocation pos = routeState.getPointOnRoute();
				lastPos = new TrackerPos(System.currentTimeMillis(), pos.getLatitude(), pos.getLongitude(), accuracyMean);
				if (moveStrategy != null) moveStrategy = new RouteStrategy(log, rand, speedFactor, routeState);
			} else {
				log.warn("PosMockProvider got empty route");
				if (moveStrategy != null) moveStrategy = new RandomStrategy(log, rand, 1.5f, speedFactor);
			}
		}
	}
	
	/***************************************************
	 * IMPLEMENTATION
	 ***************************************************/
	
	private void start(DataGroupNode configNodes) {
		log.debug("PosMockProvider start");
		startTransaction();
		setValue("status", 0);
		commitTransaction();
		// Current config values are applied once before subscribing to later changes.
		onDataValueUpdate(confHandle, confHandle.getContextNode());
		confHandle.addDataSubscriber(null, this);
		// For example, child intervals 10000 and 4000 give 4000.
		interval = Long.MAX_VALUE;
		for (int j=0; j<configNodes.childNodes(); j++) {
			long l = configNodes.getChildNode(j).getLong("int", Long.MAX_VALUE);
			if (l < interval) interval = l;
		}
		
		// An existing position is kept across restarts; only a missing one starts at
		// startLat/startLon.
		if (lastPos == null) lastPos = new TrackerPos(System.currentTimeMillis(), startLat, startLon, accuracyMean);
		lastPos.setHeading(rand.nextFloat()*360f);
		if (routeState == null) moveStrategy = new RandomStrategy(log, rand, 1.5f, speedFactor); 
		else moveStrategy = new RouteStrategy(log, rand, speedFactor, routeState);
		// The first tick always comes 5 s after start, whatever the configured interval.
		currentInterval = 5000l;
		handler.postDelayed(posTimer, currentInterval);
	}
	
	private void stop() {
		log.debug("PosMockProvider stop");
		handler.removeCallbacks(posTimer);
		moveStrategy = null;
		confHandle.removeDataSubscriber(null, this);
	}
	
	protected float getPositionAccuracy() {
		double g = rand.nextGaussian();
		// This is a skewed Gaussian around accuracyMean: negative draws are divided by 4 and
		// positive ones by 3. With mean 8, g = 1.5 gives 8 + 8*0.5 = 12 and g = -2 gives 8 - 8*0.5
		// = 4; results below 1 become 1.
		if (g < 0.0) g /= 4.0; else g /= 3.0;
		float acc = accuracyMean + (float)(accuracyMean*g);
		if (acc < 1f) acc = 1f;
		return acc;
	}
	
	void postPosition() {
		// advance lastPos according to mode
		TrackerPos newPos = moveStrategy.getPosition(lastPos, currentInterval);
		float posAcc = getPositionAccuracy();
		// Noise in degrees grows with accuracy: posAcc 8 gives a standard deviation of 7.2e-5
		// degrees in latitude and 1e-4 in longitude.
		double lat = newPos.getLatitude() + rand.nextGaussian()*9e-6*posAcc; 
		double lon = newPos.getLongitude() + rand.nextGaussian()*12.5e-6*posAcc;
		
		float[] dist = new float[1];
		Location.distanceBetween(lastPos.getLatitude(), lastPos.getLongitude(), lat, lon, dist);
		// Speed in m/s is the noisy jump divided by the elapsed delay: 12 m over 5000 ms gives 2.4
		// m/s.
		float speed = dist[0]*1000f/currentInterval;
		if (log.isDebug()) log.debug("PosMockProvider advanced position "+dist[0]+" m - speed="+speed+" m/s ");
		
		// The strategy's position object becomes lastPos and takes the noisy coordinates, so
		// strategies that read lastPos continue from the noisy point.
		lastPos = newPos;
		lastPos.setLatitude(lat);
		lastPos.setLongitude(lon);
		lastPos.setMargin(posAcc);
		lastPos.setSpeed(speed);
		
		// now look whether we should switch mode
		if (moveStrategy.getStrategyType() == 1 && routeState != null) {
			// possibility of going to route again; 1/6 of "paused possibilities"
			if (rand.nextFloat() < (1.0-devChance)/6.0) {
				// From random mode with a route, the return starts with probability (1 -
				// devChance)/6 per tick, about 0.163 for devChance 0.02.
				log.info("PosMockProvider switching to RETURN mode");
				moveStrategy = new ReturnStrategy(log, rand, speedFactor, routeState, 1.5f);
			}
		} else if (moveStrategy.getStrategyType() == 2) {
			// Type 2 follows the route; at the route end the route is dropped, so later ticks only
			// wander until setRoute gives a new one.
			if (moveStrategy.isDone()) {
				log.info("PosMockProvider reached end of trip, switching to RANDOM mode");
				routeState = null;
				moveStrategy = new RandomStrategy(log, rand, 1.5f, speedFactor);
			} else if (routeState.isInActiveLeg() && rand.nextFloat() < devChance/3.0) {
				// if currently on active leg moving, possibility of switching to RANDOM instead
				log.info("PosMockProvider switching to RANDOM mode");
				// Leaving an active leg has probability devChance/3 per tick, about 0.0067 for
				// 0.02.
				moveStrategy = new RandomStrategy(log, rand, 1.5f, speedFactor);
			}
		} else {
			// ReturnStrategy mode, or RANDOM mode without a route
			if (moveStrategy.isDone()) {
				// Only a ReturnStrategy that has reached the route point reports done;
				// RandomStrategy never does, so with no route this branch only re-rolls random
				// mode.
				log.info("PosMockProvider back on route");
				moveStrategy = new RouteStrategy(log, rand, speedFactor, routeState);
			} else if (rand.nextFloat() < devChance/9.0) {
				// The chance is devChance/9 per tick, about 0.0022 for 0.02.
				log.info("PosMockProvider switching to RANDOM mode");
				moveStrategy = new RandomStrategy(log, rand, 1.5f, speedFactor);
			}
		}
		
		long lastInterval = currentInterval;
		// The next delay is the interval plus up to 20% jitter: an interval of 4000 gives 4000 to
		// just under 4800 ms.
		currentInterval = interval + (long)(rand.nextFloat()*interval/5f);
		
		if (log.isDebug()) {
			cal.setTimeInMillis(System.currentTimeMillis()+currentInterval);
			log.debug("Time of next position: "+TimeUtil.getStringHMSh(cal)+" - Mode="+moveStrategy.getStrategyType());
		}
		// The next tick is posted before listeners run, so an exception thrown by a listener does
		// not stop the timer.
		handler.postDelayed(posTimer, currentInterval);
		
		// notify listeners
		if (listeners != null) {
			for (PositionListener pl: listeners) { pl.onPosition(lastPos); }
		}
		
		startTransaction();
		setValue("lat", lat);
		setValue("lon", lon);
		setValue("time", lastPos.getTimestamp());
		setValue("age", 0L);
		setValue("acc", posAcc);
		setValue("speed", speed);
		setValue("alt", null);
		setValue("head", lastPos.getHeading());
		setValue("sats", lastPos.getProvider());
		setValue("fit", 3);
		// This reports the delay that produced this position, not the one now scheduled.
		setValue("interval", lastInterval);
		commitTransaction();	
	}
}
