/*
 * Keeps the synced route files as an in-memory list of Trip objects and reports that list to a
 * TripListListener. initRouteParser must succeed before any file is read, since both read paths
 * use the parser and meta trees it builds. start picks an online or offline list fetcher depending
 * on the token. The sync callbacks then rebuild, update or prune the trip list. Each file's parse
 * outcome is recorded in its timestamp, 1 for failure and 0 for success, and updateParsingErrors
 * counts those failures into the state handle.
 */
package no.fenreza.poseidon.travel.data;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import no.fenreza.android.app.system.FenrezaApp;
import no.fenreza.android.data.filesync.FileSyncDef;
import no.fenreza.lib.dm.DataGroupNode;
import no.fenreza.lib.dm.DataHandle;
import no.fenreza.lib.dm.DataNode;
import no.fenreza.lib.dm.DataSerializer;
import no.fenreza.lib.dm.MetaGroupNode;
import no.fenreza.lib.dm.MetaXmlParser;
import no.fenreza.lib.dm.serialize.JsonSerializer;
import no.fenreza.lib.log.LogEvent;
import no.fenreza.lib.log.Logger;
import no.fenreza.poseidon.file.PosFileSync;
import no.fenreza.tracker.route.Leg;
import no.fenreza.tracker.route.Place;
import no.fenreza.tracker.route.Route;
import no.fenreza.tracker.route.Step;
import no.fenreza.tracker.route.Trip;

import org.xml.sax.SAXException;

public class RouteDataManager extends PosFileSync
{

	/**
	 * Parse schemas loaded from assets. tripMeta is used for the trip list, and routeMeta when one
	 * trip's full route is read.
	 */
	private MetaGroupNode tripMeta, routeMeta;
	private DataSerializer parser = null;
	/**
	 * Set by refreshFileList so that the next status update rebuilds the whole trip list instead
	 * of only counting parse errors.
	 */
	boolean initFiles = false;
	/**
	 * Stays null until the first rebuilding status update; findTripIndex and onFilesDeleted accept
	 * null.
	 */
	List<Trip> trips = null;
	TripListListener listener;

	public RouteDataManager(FenrezaApp app, Logger log, DataHandle stateHandle)
	{
		super(app, log, "route", stateHandle);
		// 30 × 60 × 1000 = 1,800,000 ms, so the file list is resynced every 30 minutes.
		listSyncInterval = 30L * 60L * 1000L;
	}

	/**
	 * Returns false and leaves parser null if either meta asset fails to load or parse.
	 */
	public boolean initRouteParser()
	{
		boolean ok = false;
		MetaXmlParser metaParser = new MetaXmlParser();
		try
		{
			InputStream is = context.getAssets().open("routeMeta/trip.xml");
			tripMeta = metaParser.parse(is);
			is.close();
			is = context.getAssets().open("routeMeta/route.xml");
			routeMeta = metaParser.parse(is);
			is.close();
			parser = new JsonSerializer();
			parser.setIncludeMeta(false);
			parser.setMetaOptions(12);
			ok = true;
		}
		catch (IOException e)
		{
			log.error("Exception reading meta data for route parsing", e);
		}
		catch (SAXException e)
		{
			log.error("Could not parse route meta data", e);
		}
		return ok;
	}

	@Override
	public void start(String baseUrl, String token)
	{
		// Callers must use the overload that takes a listener, so a listener is always present
		// once syncing starts.
		throw new UnsupportedOperationException("RouteDataManager must have TripListListener");
	}

	public void start(TripListListener listener, String baseUrl, String token)
	{
		this.listener = listener;
		// With a token the server list is fetched; without one, the bundled demo list is used.
		// listFetcher is assigned before the base start runs.
		if (token != null)
			listFetcher = new RouteListFetcher(context, log, token);
		else
			listFetcher = new OfflineRouteListFetcher(context, log);
		super.start(baseUrl, token);
	}

	@Override
	public void stop(boolean clearPersisted)
	{
		super.stop(clearPersisted);
		listener = null;
	}

	@Override
	public void refreshFileList()
	{
		initFiles = true;
		super.refreshFileList();
	}

	@Override
	public void clearAll()
	{
		super.clearAll();
		// Sends an empty list instead of null, so the listener can simply clear its display.
		if (listener != null)
			listener.onTripListUpdate(new ArrayList<Trip>());
	}

	@Override
	public void onFileSynced(FileSyncDef fileDef)
	{
		super.onFileSynced(fileDef);
		Trip t = readTripFromFile(fileDef);
		if (t!=null)
		{
			// A trip whose file synced again replaces its old entry, matched by id, and moves to
			// the end of the list. For example, [A, B] with B resynced becomes [A, B'].
			int oldTrip = findTripIndex(t.getId());
			if (oldTrip > -1)
				trips.remove(oldTrip);
			trips.add(t);
			if (listener!=null)
				listener.onTripListUpdate(trips);
		}
	}

	@Override
	public void onFileStatusUpdate(int synced, int waiting, int error)
	{
		super.onFileStatusUpdate(synced, waiting, error);
		if (initFiles)
		{
			trips = new ArrayList<Trip>();
			// The list was reset above, so with zero synced files the listener is not notified and
			// the list stays empty.
			if (synced > 0)
			{
				Trip t;
				for (FileSyncDef fsd : fileList)
				{
					// Only files with status 3 are parsed into trips.
					if (fsd.getStatus() == 3)
					{
						t = readTripFromFile(fsd);
						if (t != null)
							trips.add(t);
					}
				}
				if (listener != null)
					listener.onTripListUpdate(trips);
			}
			initFiles = false;
		}
		// Runs on every status update, not just rebuilds, so the parse-error count stays current.
		if (fileList != null)
			updateParsingErrors();
	}

	@Override
	public void onFilesDeleted(int numberOfFiles)
	{
		if (trips!=null) {
			Iterator<Trip> tripIt = trips.iterator();
			while (tripIt.hasNext()) {
				Trip t = tripIt.next();
				// A trip's id is the hash of its file name, so a trip whose file left fileList is
				// dropped here.
				if (!hasTripFile((int)t.getId()))
					tripIt.remove();
			}
			if (listener!=null)
				listener.onTripListUpdate(trips);
		}
	}
	
	private boolean hasTripFile(int hash)
	{
		boolean found = false;
		for (FileSyncDef fsd : fileList) {
			if (fsd.getFile().hashCode() == hash) {
				found = true;
				break;
			} 
		}	
		return found;
	}

	private int findTripIndex(long tripId)
	{
		if (trips != null)
		{
			for (int i = 0; i < trips.size(); i++)
			{
				if (trips.get(i).getId() == tripId)
					return i;
			}
		}
		return -1;
	}

	private void updateParsingErrors()
	{
		int parsingErrors = 0;
		for (FileSyncDef fsd : fileList)
		{
			// A timestamp of 1 is how both read paths mark a file that failed to read or parse.
			if (fsd.getTimestamp() == 1)
				parsingErrors++;
		}
		stateHandle.startTransaction();
		stateHandle.setValue("parseErr", parsingErrors);
		if (parsingErrors > 0)
		{
			// Bit 4 is cleared and bit 8 set only when errors exist; with zero errors, status is
			// left as it was.
			status &= ~4;
			status |= 8;
			stateHandle.setValue("status", status);
		}
		stateHandle.commitTransaction();
	}

	private Trip readTripFromFile(FileSyncDef def)
	{
		DataGroupNode data;
		DataSerializer.ParseResult result;
		Trip trip = null;
		try
		{
			// The stream is closed in finally, so it is released even when deSerialize throws.
			InputStream is = new FileInputStream(storagePath + def.getFile());
			try
			{
				result = parser.deSerialize(is, tripMeta);
			}
			finally
			{
				is.close();
			}
			if (result.errors.size() > 0 || result.data == null)
			{
				log.error("Failed to parse trip from file " + def.getFile());
				for (LogEvent e : result.errors)
					log.log(e);
				// The failure mark is stored on the file definition, and updateParsingErrors
				// counts it later.
				def.setTimestamp(1);
			}
			else
			{
				log.info("Parsed trip successfully from file $", def.getFile(), 0);
				def.setTimestamp(0);
				data = result.data;
				trip = tripFromData(data, def.getFile().hashCode());
			}
		}
		catch (IOException e)
		{
			log.error("Failed to read trip from file " + def.getFile());
			def.setTimestamp(1);
		}
		return trip;
	}

	/**
	 * Looks up the file whose name hash equals tripId and parses it with routeMeta. Returns null
	 * if fileList is null, no file matches, or the read or parse fails.
	 */
	public Trip readTripRoute(long tripId)
	{
		DataGroupNode data;
		DataSerializer.ParseResult result;
		Trip trip = null;
		FileSyncDef def = null;
		if (fileList != null)
		{
			for (FileSyncDef fsd : fileList)
			{
				// There is no break, so if several file names share a hash, the last one wins.
				if (fsd.getFile().hashCode() == tripId)
					def = fsd;
			}
			if (def != null)
			{
				try
				{
					InputStream is = new FileInputStream(storagePath + def.getFile());
					try
					{
						result = parser.deSerialize(is, routeMeta);
					}
					finally
					{
						is.close();
					}
					if (result.errors.size() > 0 || result.data == null)
					{
						log.error("Failed to parse route from file " + def.getFile());
						for (LogEvent e : result.errors)
							log.log(e);
						def.setTimestamp(1);
						// This path updates the error count at once, because no status update
						// follows a single route read.
						updateParsingErrors();
					}
					else
					{
						log.info("Parsed route successfully from file $", def.getFile(), 0);
						def.setTimestamp(0);
						data = result.data;
						trip = tripFromData(data, def.getFile().hashCode());
					}
				}
				catch (IOException e)
				{
					log.error("Failed to read route from file " + def.getFile());
					def.setTimestamp(1);
					updateParsingErrors();
				}
			}
		}
		return trip;
	}

	private Trip tripFromData(DataGroupNode data, int id)
	{
		// Missing fields default to an empty name, coordinates of 0 and a null image URI. The trip
		// id is the file-name hash passed in.
		DataNode n = data.getChildNodes("meta", null).get(0);
		Trip trip = new Trip();
		trip.setId(id);
		trip.setTitle(n.getString("title", ""));
		trip.setImageURI(n.getString("resource", null));
		Place p = new Place();
		p.setName(n.getString("start_location", ""));
		p.setLatitude(n.getDouble("start_latitude", 0));
		p.setLongitude(n.getDouble("start_longitude", 0));
		trip.setStartPoint(p);
		p = new Place();
		p.setName(n.getString("end_location", ""));
		p.setLatitude(n.getDouble("end_latitude", 0));
		p.setLongitude(n.getDouble("end_longitude", 0));
		trip.setEndPoint(p);
		List<DataNode> nodes = data.getChildNodes("routes", null);
		// Only the first route is used.
		if (nodes.size() > 0)
		{
			Route route = new Route();
			List<DataNode> lnodes = nodes.get(0).getChildNodes("legs", null);			
			List<Leg> legs = new ArrayList<Leg>(lnodes.size());
			for (DataNode l : lnodes)
			{				
				legs.addAll(legFromData((DataGroupNode)l));
			}
			// A lone leg without steps gets the TRANSIT mode from legFromData, and that is
			// overridden to WALK here.
			if (legs.size() == 1 && legs.get(0).getSteps() == null)
				legs.get(0).setMode("WALK");
			// Each leg updates its end points from its steps; true is passed only for the last
			// leg.
			for (int i=0; i<legs.size(); i++)
			{
				legs.get(i).updateEndPointsFromSteps(i+1 == legs.size());
			}
			route.setLegs(legs);
			route.updateLegEnds();
			trip.setRoute(route);
		}
		return trip;
	}

	private List<Leg> legFromData(DataGroupNode data)
	{
		List<Leg> result = new ArrayList<Leg>();
		Leg leg = new Leg();
		List<DataNode> nodes;
		nodes = data.getChildNodes("duration", null);
		if (nodes.size() > 0)
			leg.setDuration(nodes.get(0).getInt("value", -1));
		nodes = data.getChildNodes("distance", null);
		if (nodes.size() > 0)
			leg.setDistance(nodes.get(0).getInt("value", -1));
		// A place is created only if an address or a location exists, so a leg with neither gets a
		// null start point.
		Place p = null;
		if (data.hasValue("start_address"))
		{
			p = new Place();
			p.setName(data.getString("start_address", ""));
		}
		nodes = data.getChildNodes("start_location", null);
		if (nodes.size() > 0)
		{
			if (p == null)
				p = new Place();
			p.setLatitude(nodes.get(0).getDouble("lat", 0));
			p.setLongitude(nodes.get(0).getDouble("lng", 0));
		}
		leg.setStartPoint(p);
		// Reset so that the end point becomes a new Place and does not change the start point
		// already stored.
		p = null;
		if (data.hasValue("end_address"))
		{
			p = new Place();
			p.setName(data.getString("end_address", ""));
		}
		nodes = data.getChildNodes("end_location", null);
		if (nodes.size() > 0)
		{
			if (p == null)
				p = new Place();
			p.setLatitude(nodes.get(0).getDouble("lat", 0));
			p.setLongitude(nodes.get(0).getDouble("lng", 0));
		}
		leg.setEndPoint(p);

		// A change of travel mode between steps splits the data into separate legs.
		nodes = data.getChildNodes("steps", null);
		// A leg without steps is marked TRANSIT and keeps its default steps.
		if (nodes.size() == 0)
			leg.setMode("TRANSIT");
		List<Step> steps = new ArrayList<Step>();
		// The loop's iterator is fixed when the loop starts, so reassigning nodes inside the loop
		// does not change what is iterated.
		for (DataNode node : nodes)
		{
			DataGroupNode sdata = (DataGroupNode) node;
			String mode = sdata.getString("travel_mode", "");
			// "walking" in any case becomes "WALK", so it matches a leg whose mode is already
			// WALK.
			if (mode.equalsIgnoreCase("walking"))
				mode = "WALK";
			// The first step sets the leg's mode. A later step with a different mode closes the
			// current leg and opens a new one.
			if (leg.getMode() == null)
					leg.setMode(mode);
			else if (!leg.getMode().equals(mode))
			{
				// A split-off leg loses its duration, distance and end point. The leg data's
				// duration, distance and end point go to the new leg, so only the last leg keeps
				// them. For example, steps walking, walking, TRANSIT give a WALK leg with two
				// steps and duration -1, then a TRANSIT leg with one step and the full duration.
				leg.setDuration(-1);
				leg.setDistance(0);
				leg.setEndPoint(null);				
				leg.setSteps(steps);
				result.add(leg);
				leg = new Leg();
				steps = new ArrayList<Step>();
				leg.setMode(mode);
				nodes = data.getChildNodes("duration", null);
				if (nodes.size() > 0)
					leg.setDuration(nodes.get(0).getInt("value", -1));
				nodes = data.getChildNodes("distance", null);
				if (nodes.size() > 0)
					leg.setDistance(nodes.get(0).getInt("value", -1));
				leg.setEndPoint(p);
			}
			Step step = new Step();
			nodes = sdata.getChildNodes("distance", null);
			if (nodes.size() > 0)
				step.setDistance(nodes.get(0).getInt("value", -1));
			nodes = sdata.getChildNodes("start_location", null);
			if (nodes.size() > 0)
			{
				step.setLatitude(nodes.get(0).getDouble("lat", 0));
				step.setLongitude(nodes.get(0).getDouble("lng", 0));
			}
			step.setImageURI(sdata.getString("customFilePath", null));
			step.setSoundURI(sdata.getString("customAudioPath", null));
			if (sdata.hasValue("customTextInstructions"))
				step.setInstruction(sdata.getString("customTextInstructions", null));
			else
				step.setInstruction(sdata.getString("html_instructions", null));
			nodes = sdata.getChildNodes("polyline", null);
			if (nodes.size() > 0)
				step.setEncodedPLB(nodes.get(0).getString("points", null));
			steps.add(step);
		}
		// Steps are attached only if at least one was read. The final leg is always added, so the
		// result is never empty.
		if (steps.size() > 0)
			leg.setSteps(steps);
		result.add(leg);
		return result;
	}

	public interface TripListListener
	{
		public void onTripListUpdate(List<Trip> trips);
	}

}
