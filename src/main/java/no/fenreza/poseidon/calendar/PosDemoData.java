/*
 * Builds the sample calendar shown in demo mode: seven events, ids 0 to 6, each using the title
 * and description at its own id in the string-array resources, and one reminder. Start times are
 * counted from the current clock, so the demo always has two past days, an event a minute away,
 * one a few minutes away, and later ones that evening and the next day. Each event's extras node
 * holds its description, an image file name and, for two events, child "instructions" nodes with a
 * title and an image each. Events go into elist in rising start order, so event 3 is built first
 * but added later.
 */
package no.fenreza.poseidon.calendar;

import android.content.Context;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import no.fenreza.caneo.calendar.data.CalendarEvent;
import no.fenreza.caneo.calendar.data.DemoDataLayer;
import no.fenreza.caneo.calendar.data.ReminderEvent;
import no.fenreza.lib.dm.DataGroupNode;
import no.fenreza.poseidon.R;

public class PosDemoData extends DemoDataLayer {

	public PosDemoData(Context context) {
		super(context);
	}

	@Override
	protected void createData(Context c, List<CalendarEvent> elist, List<ReminderEvent> rlist) {

		String [] titles = c.getResources().getStringArray(R.array.ccal_demoevents_titles);
		String [] descs = c.getResources().getStringArray(R.array.ccal_demoevents_descs);
		String [] instruct = c.getResources().getStringArray(R.array.ccal_demoevents_instruct);
		String [] instPhotos = { "back_bag.png", "lunch.png", "drinking_bottle.png", "keys.png"};
		String [] coffeeInstr = c.getResources().getStringArray(R.array.ccal_demoevents_instrcoffee);
		
		ReminderEvent event;
		CalendarEvent cevent;
		Calendar cal = new GregorianCalendar();
		
		// Seconds and milliseconds are zeroed so start times fall on whole minutes.
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// Example: at 10:58:40 the zeroing gives 10:58:00 and this step gives 11:01:00, so event 3
		// runs 11:01 to 11:31 (1800000 ms is 30 minutes).
		cal.add(Calendar.MINUTE, 3);
		cevent = new CalendarEvent(3,titles[3],cal.getTimeInMillis(),cal.getTimeInMillis()+1800000,"2");
		DataGroupNode ex;
		int i;

		ex = new DataGroupNode("");
		ex.setValue("description", descs[3]);
		ex.setValue("eventImage", "back_bag.png");
		// Each instruction takes the photo at the same position in instPhotos, so the instruct
		// array may have at most four entries.
		for (i = 0; i < instruct.length; i++) {
			DataGroupNode inst = new DataGroupNode("instructions");
			inst.setValue("title", instruct[i]);
			inst.setValue("image", instPhotos[i]);
			ex.addNode(inst);
		}
		cevent.setExtras(ex);
		cevent.setLocation("Langdon Down Centre");
		// Kept aside so it can be added after event 2, which starts two minutes earlier, keeping
		// the list in start order.
		CalendarEvent nextEvent = cevent;
		
		// The reminder time comes from the clock rather than from cal, so it fires 30 seconds
		// after creation, before the event itself starts.
		event = new ReminderEvent(3,System.currentTimeMillis()+30000,cevent);
		rlist.add(event);
		
		cal.add(Calendar.DAY_OF_MONTH, -2); // Put demo appointment two days back
		// With seconds already zero this puts the start on the hour. In the 11:01 example this
		// gives 11:00 two days ago, and the next event starts at 11:00 yesterday.
		cal.set(Calendar.MINUTE, 0);
		cevent = new CalendarEvent(0,titles[0],cal.getTimeInMillis(),cal.getTimeInMillis()+3600000,"2");
		DataGroupNode node = new DataGroupNode("");
		node.setValue("description", descs[0]);
		node.setValue("eventImage", "doctor.png");
		cevent.setExtras(node);
		elist.add(cevent);
		
		cal.add(Calendar.DAY_OF_MONTH, 1); // Put next demo calendar at yesterday
		cevent = new CalendarEvent(1,titles[1],cal.getTimeInMillis(),cal.getTimeInMillis()+3600000,"2");
		node = new DataGroupNode("");
		node.setValue("description", descs[1]);
		node.setValue("eventImage", "visit_friend.png");
		cevent.setExtras(node);
		elist.add(cevent);
		
		// cal has been moved back by days, so it is reset to now and zeroed again. Event 2 then
		// starts at the next whole minute, 10:59 in the example, and lasts 15 minutes.
		cal.setTimeInMillis(System.currentTimeMillis());
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.add(Calendar.MINUTE, 1);
		cevent = new CalendarEvent(2,titles[2],cal.getTimeInMillis(),cal.getTimeInMillis()+900000,"2");
		node = new DataGroupNode("");
		node.setValue("description", descs[2]);
		node.setValue("eventImage", "wallet.png");
		cevent.setExtras(node);
		elist.add(cevent);

		elist.add(nextEvent);

		// Six minutes after event 2, that is now plus seven minutes, 11:05 in the example.
		cal.add(Calendar.MINUTE, 6);
		cevent = new CalendarEvent(4,titles[4],cal.getTimeInMillis(),cal.getTimeInMillis()+1800000,"2");
		ex = new DataGroupNode("");
		ex.setValue("description", descs[4]);
		ex.setValue("eventImage", "coffee6.jpg");
		
		for (i = 0; i < coffeeInstr.length; i++){
			DataGroupNode inst = new DataGroupNode("instructions");
			inst.setValue("title", coffeeInstr[i]);
			// Image names are counted from one, so the first step uses coffee1.jpg and the sixth
			// uses coffee6.jpg, the same file as the event image.
			inst.setValue("image", "coffee"+ Integer.toString(i+1) + ".jpg");
			ex.addNode(inst);
		}
		
		cevent.setExtras(ex);
		
		elist.add(cevent);
		
		cal.add(Calendar.HOUR_OF_DAY, 12); // Put next demo calendar twelve hours later
		// Twelve hours after 11:05 and then on the hour gives 23:00. The last event adds one day
		// to that.
		cal.set(Calendar.MINUTE, 0);
		cevent = new CalendarEvent(5,titles[5],cal.getTimeInMillis(),cal.getTimeInMillis()+3600000,"2");
		node = new DataGroupNode("");
		node.setValue("description", descs[5]);
		node.setValue("eventImage", "resturant.png");
		node.setValue("eventVideo", "https://www.youtube.com/watch?v=6ybuqisY-qw");
		cevent.setExtras(node);
		elist.add(cevent);
		
		cal.add(Calendar.DAY_OF_MONTH, 1); // Put next demo calendar at the next day
		cevent = new CalendarEvent(6,titles[6],cal.getTimeInMillis(),cal.getTimeInMillis()+3600000,"2");
		node = new DataGroupNode("");
		node.setValue("description", descs[6]);
		node.setValue("eventImage", "visit_friend.png");
		cevent.setExtras(node);
		elist.add(cevent);

	}
}
