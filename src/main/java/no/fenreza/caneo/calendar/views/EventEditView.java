/*
 * Edits the title, description, date and start and stop times of an EditEvent. onShown binds the
 * text fields and click targets, and setEvent then fills them, so setEvent must come after
 * onShown. The date and time fields open separate picker views through the view manager. Before
 * leaving, readFromGui copies the typed title and description back into the event so they survive
 * the round trip, and the soft keyboard is hidden. OK checks that a title and a time are set
 * before the controller persists the edit and the view closes. Cancel clears the controller's edit
 * event and closes the view.
 */
package no.fenreza.caneo.calendar.views;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import no.fenreza.android.app.ModuleController;
import no.fenreza.android.app.view.ViewController;
import no.fenreza.android.util.DateTimeText;
import no.fenreza.caneo.R;
import no.fenreza.caneo.calendar.CalDateTimeText;
import no.fenreza.caneo.calendar.CalendarController;
import no.fenreza.caneo.calendar.data.CalendarEvent;
import no.fenreza.caneo.calendar.data.EditEvent;

public class EventEditView extends ViewController implements View.OnClickListener
{
    protected TextView date, title, from, to, description;
    protected EditEvent event=null;
    /**
     * setEvent casts this value to CalDateTimeText, so the controller must return that type, or a
     * ClassCastException follows.
     */
    DateTimeText timeUtil=dateTimeText();

    public EventEditView(ModuleController mc, String id)
    {
        super(mc, id);
    }

    protected DateTimeText dateTimeText()
    {
        CalendarController cc=(CalendarController)getController();
        return cc.getDateTimeText();
    }

    public void onShown(View view, String param)
    {
        title=(TextView)findViewById(R.id.event_title);
        date=(TextView)findViewById(R.id.event_date);
        from=(TextView)findViewById(R.id.event_from);
        from.setOnClickListener(this);
        to=(TextView)findViewById(R.id.event_to);
        to.setOnClickListener(this);
        description=(TextView)findViewById(R.id.event_desc);
        findViewById(R.id.change_date).setOnClickListener(this);
        findViewById(R.id.ok).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
    }

    /**
     * A null name or description is shown as an empty field. The heading date comes from the
     * EditEvent, while the start and stop times come from its wrapped CalendarEvent.
     */
    public void setEvent(EditEvent ee)
    {
        event=ee;
        if(event.getName()==null)
            title.setText("");
        else
            title.setText(event.getName());
        // Date
        String headingFormat=getApp().getString(R.string.ccal_dateformat);
        date.setText(timeUtil.dateString(event.getDate(), headingFormat));
        // Time
        CalendarEvent ce=ee.getCalendarEvent();
        String str=((CalDateTimeText)timeUtil).timeString(ce.getTimeStart());
        from.setText(str);
        str=((CalDateTimeText)timeUtil).timeString(ce.getTimeStop());
        to.setText(str);
        // Description
        if(event.getDescription()==null)
            description.setText("");
        else
            description.setText(event.getDescription());
    }

    /**
     * Empty text is stored as null, which is exactly what the OK branch tests to reject a missing
     * title.
     */
    protected void readFromGui()
    {
        // Title
        CharSequence str=title.getText();
        if(str==null || str.length()==0)
            event.setName(null);
        else
            event.setName(str.toString());
        // Description
        str=description.getText();
        if(str==null || str.length()==0)
            event.setDescription(null);
        else
            event.setDescription(str.toString());
    }

    private void hideSoftInput()
    {
        View v=getLayout();
        // The keyboard is hidden using this view's layout window token, whichever field currently
        // has focus.
        InputMethodManager imm=(InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public void onClick(View v)
    {
        if(v.getId()==R.id.change_date && event!=null)
        {
            readFromGui();
            // Ensure keyboard is hidden
            hideSoftInput();
            // The event's date is passed as a decimal millisecond string, the same form DateView
            // parses in onShown.
            getApp().getViewManager().requestViewMain("Cal_DatePicker", null, 3, Long.toString(event.getDate()));
        }
        else if(v.getId()==R.id.event_from)
        {
            readFromGui();
            hideSoftInput();
            // The view parameter is "from" or "to", the two values TimePickerView's onShown
            // expects.
            getApp().getViewManager().requestViewMain("Cal_TimePicker", null, 3, "from");
        }
        else if(v.getId()==R.id.event_to)
        {
            readFromGui();
            hideSoftInput();
            getApp().getViewManager().requestViewMain("Cal_TimePicker", null, 3, "to");
        }
        else if(v.getId()==R.id.ok && event!=null)
        {
            readFromGui();
            // The title is checked before the time, so only one prompt is shown per press.
            // Persisting happens before this view is removed.
            if(event.getName()==null)
            {
                getApp().showPrompt(R.string.ccal_edit_notitle, 1);
            }
            else if(!event.hasTime())
            {
                getApp().showPrompt(R.string.ccal_edit_notime, 1);
            }
            else
            {
                ((CalendarController)getController()).persistEditEvent();
                hideSoftInput();
                getApp().showPrompt(R.string.ccal_edit_done, 1);
                getApp().getViewManager().removeView(getViewId());
            }
        }
        else if(v.getId()==R.id.cancel)
        {
            ((CalendarController)getController()).setEditEvent(null);
            hideSoftInput();
            getApp().getViewManager().removeView(getViewId());
        }
    }
}
