/*
 * Calendar list screen. Each time it is shown it builds a PosEventList with the app's file manager
 * and the PosCalendar controller, attaches it to the list and empty-text views, and connects it to
 * the controller's "viewQuery" viewpoint. Dates are formatted with PosDateTimeText.
 */
package no.fenreza.poseidon.calendar;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import no.fenreza.android.app.ModuleController;
import no.fenreza.android.util.DateTimeText;
import no.fenreza.caneo.calendar.CalendarController;
import no.fenreza.caneo.calendar.views.EventListView;
import no.fenreza.poseidon.R;
import no.fenreza.poseidon.control.PoseidonController;
import no.fenreza.poseidon.file.PosFileSync;

public class PosEventListView extends EventListView {

	public PosEventListView(ModuleController mc, String id) {
		super(mc, id);
	}
	
	@Override
	protected DateTimeText dateTimeText() {
		// Returns a new formatter on each call, so the list built in onShown gets its own
		// instance.
		return new PosDateTimeText(getApp());
	}

	public void onShown(View viewObj, String paramString) { 
		PoseidonController pc = (PoseidonController) getApp().getModuleController("poseidonCtrl");
		PosFileSync pfs = pc.getFileManager();
		// A new list object is made on every show, so state from an earlier showing is not reused.
		list = new PosEventList(viewObj.getContext(), dateTimeText(), getLogger(), pfs, (PosCalendar) getController());
		list.setCalendarListListener(this);
		
		list.setListView((ListView)findViewById(R.id.eventlist), (TextView)findViewById(R.id.nolist));
		list.setEmptyLabels(new int[] 
				{ R.string.ccal_list_noconf, R.string.ccal_list_error, R.string.ccal_list_waiting, R.string.ccal_list_empty } );

		viewpoint = ((CalendarController)getController()).getViewpoint("viewQuery");
		
		// The timeframe is set before the view registers as a viewer and the list is enabled on
		// the viewpoint.
		setTimeframe();
		
		viewpoint.addViewer(this);
		list.enable(viewpoint);

	}

}
