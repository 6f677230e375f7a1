/*
 * Static helpers that read and write the parts of an event kept in its extras node: the
 * description, the event image name, a video URL and the "instructions" child nodes. The views in
 * this package use them to decide what to show. The description read prefers the event's own
 * field, while writes go into the extras node. Empty strings are returned as null, so callers only
 * have to test for null.
 */
package no.fenreza.poseidon.calendar;

import java.util.ArrayList;
import java.util.List;

import no.fenreza.caneo.calendar.data.CalendarEvent;
import no.fenreza.lib.dm.DataGroupNode;
import no.fenreza.lib.dm.DataNode;

public class PosEventExtras {
	/**
	 * Returns the event's own description unless it is null or empty. Otherwise it returns the
	 * "description" value from extras, and null when there are no extras.
	 */
	public static String getDescription(CalendarEvent event) {
		
		String description = null;
		if (event.getDescription() != null && !event.getDescription().equals("")) {
			description = event.getDescription();
		} else if (event.getExtras() != null) {
			// If the event description is empty, try to get description from extras
			description = event.getExtras().getString("description", null);
		}

		return description;
	}

	public static void setDescription(CalendarEvent event, String descr) {
		
		DataNode extras = event.getExtras();
		
		// A null or empty description never creates an extras node. It only overwrites the value
		// in one that already exists.
		if (descr == null || descr.length() == 0) {
			if (extras != null) {
				extras.setValue("description", descr);
			}
			return;
		}
		
		// Extras are created on first use, so a non-empty description always has a place to be
		// stored.
		if (extras == null) {
			extras = new DataGroupNode("");
			event.setExtras(extras);
		}
		
		extras.setValue("description", descr);
	}

	/**
	 * Get url referring to image as specified on event level (not instructions).
	 */
	public static String getIconUrl(CalendarEvent event) {
		String iconUrl = null;
		if (event.getExtras() != null) {
			iconUrl = event.getExtras().getString("eventImage", null);
			if (iconUrl != null && iconUrl.equals("")) 
				iconUrl = null;
		}
		return iconUrl;
	}

	public static String getVideoUrl(CalendarEvent event) {
		String videoUrl = null;
		if (event.getExtras() != null) {
			videoUrl = event.getExtras().getString("eventVideo", null);
			if (videoUrl != null && videoUrl.equals("")) 
				videoUrl = null;
		}
		return videoUrl;
	}

	/**
	 * Returns 0 when there are no extras. Otherwise it returns the number of child nodes named
	 * "instructions".
	 */
	public static int instructionCount(CalendarEvent event) {
		if (event.getExtras() != null) {
			List<DataNode> instructions = event.getExtras().getChildNodes("instructions", null);
			return instructions.size();
		} 
		return 0;
	}

	public static List<DataNode> getInstructions(CalendarEvent event) {

		List<DataNode> instructions = null;
		
		if (event.getExtras() != null) {
			List<DataNode> src = event.getExtras().getChildNodes("instructions", null);
			instructions = new ArrayList<DataNode>(src.size());
			
			// Sort the instructions according to their index
			for (int i = 0; i < src.size(); i++) {
				// Place the instruction in the correct position of the list according to its index
				DataNode instruction = src.get(i);
				// Insertion sort on each node's "index" value. A node without one uses its
				// position in the source list. Example: indexes 2, 0, 1 give [2], then [0,2], then
				// 1 stops before 2, giving [0,1,2]. The comparison is strict, so a node whose
				// index equals one already placed goes in front of it.
				int index = instruction.getInt("index", i);
				int entryIndex = 0;
				int entryIndexValue = (instructions.size() > 0) ? instructions.get(0).getInt("index", entryIndex) : 0;
				while (entryIndex < i && entryIndexValue < index) {
					entryIndex++;
					if (instructions.size() > entryIndex)
						entryIndexValue = instructions.get(entryIndex).getInt("index", entryIndex);
				}
				instructions.add(entryIndex, instruction);
			}
		}
		
		// Null when the event has no extras, whereas instructionCount returns 0 in that case.
		return instructions;
	}
	
}
