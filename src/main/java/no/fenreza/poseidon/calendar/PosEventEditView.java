/*
 * Editor view for one calendar event. It fills the base editor's fields, puts the description from
 * PosEventExtras into the text field and shows a weekday icon. When the editor reads the fields
 * back, it writes the description into the extras node as well.
 */
package no.fenreza.poseidon.calendar;

import android.widget.ImageView;

import java.util.Calendar;
import java.util.GregorianCalendar;

import no.fenreza.android.app.ModuleController;
import no.fenreza.caneo.calendar.data.EditEvent;
import no.fenreza.caneo.calendar.views.EventEditView;
import no.fenreza.poseidon.R;

public class PosEventEditView extends EventEditView {
	
	/**
	 * One calendar reused by each setEvent call, used only to find the weekday.
	 */
	Calendar cal = new GregorianCalendar();
	
	public PosEventEditView(ModuleController mc, String id) {
		super(mc, id);
	}
	
	@Override
	public void setEvent(EditEvent e) {
		super.setEvent(e);
		
		String str = PosEventExtras.getDescription(e);
		// When no description is found, the text set by the base class is left as it is.
		if (str != null) {
			description.setText(str);
		}
		
		cal.setTimeInMillis(e.getDate());
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one gives an index
		// from 0 to 6 into DAY_ICONS.
		int day = cal.get(Calendar.DAY_OF_WEEK) - 1;
		ImageView iv = (ImageView) findViewById(R.id.day_icon);
		iv.setImageResource(PosDateTimeText.DAY_ICONS[day]);
	}

	@Override
	protected void readFromGui() {
		
		CharSequence str = title.getText();
		// An empty title is stored as null, not as an empty string.
		if (str != null && str.length() != 0) { 
			event.setName(str.toString());
		} else {
			event.setName(null);
		}
		str = description.getText();
		// The edited description goes into the extras node. An own description, which
		// getDescription prefers when it is not empty, takes the edit as well.
		if (event.getDescription() != null && event.getDescription().length() != 0)
			event.setDescription(str.toString());
		// An empty edit does not create an extras node. It only clears the description in an
		// extras node that already exists.
		PosEventExtras.setDescription(event, str.toString());
	}
}
