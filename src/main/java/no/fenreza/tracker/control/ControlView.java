/*
 * Drives the tracking control screen: an on/off switch, a settings button and two status LEDs, one
 * for the position provider and one for communication. When shown, it wires its listeners, paints
 * the position LED from the current geoPos node and subscribes to geoPos and ttrack/com updates;
 * onHidden unsubscribes it again. User flips of the switch become start or end commands on
 * TrackerController, after which the switch is set to the command's outcome. onTrackerState sets
 * the switch from controller state with switchListenerOn cleared, so that programmatic change is
 * not sent back as a command.
 */
package no.fenreza.tracker.control;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import java.util.List;

import no.fenreza.android.app.ModuleController;
import no.fenreza.android.app.view.ViewController;
import no.fenreza.lib.dm.DataHandle;
import no.fenreza.lib.dm.DataNode;
import no.fenreza.lib.util.ServiceStatus;
import no.fenreza.tracker.R;
import no.fenreza.tracker.Track;

/**
 * A view that controls tracking
 */
public class ControlView extends ViewController implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, DataHandle.DataUpdateSubscriber {
    /**
     * Assigned in onShown, so onTrackerState must not be called before the view has been shown.
     */
    CheckBox toggleSwitch;
    /**
     * Cleared only while onTrackerState sets the switch, so that onCheckedChanged ignores the
     * change.
     */
    boolean switchListenerOn = true;
    protected TrackerController controller;

    public ControlView(ModuleController mc, String viewId ) {
        super(mc, viewId);
        // The cast requires the owning module controller to be a TrackerController; any other type
        // throws ClassCastException here.
        controller=(TrackerController)mc;
    }

    // Maps a status category (0 = not used, 1 = failure, 2 = trying, 3 = functional) to a LED image
    protected int getLedImageResource(int statCat, boolean isBlinking) {
        // Blinking has no image for category 0, so it and unknown categories fall through to
        // led_off: (2, true) gives led_yellow_blink, (0, true) and (7, false) give led_off.
        if(isBlinking) {
            switch (statCat) {
                case 1:
                    return R.drawable.led_red_blink;
                case 2:
                    return R.drawable.led_yellow_blink;
                case 3:
                    return R.drawable.led_green_blink;
                default:
                    break;
            }
        } else {
            switch (statCat) {
                case 0:
                    return R.drawable.led_off;
                case 1:
                    return R.drawable.led_red;
                case 2:
                    return R.drawable.led_yellow;
                case 3:
                    return R.drawable.led_green;
                default:
                    break;
            }
        }
        return R.drawable.led_off;
    }

    @Override
    public void onShown(View userView, String parameterStr) {
        // The settings button may be absent from the layout, but the switch is assumed to exist.
        View settingsButton = findViewById(R.id.trctr_settings);
        if(settingsButton!=null) {
            settingsButton.setOnClickListener(this);
        }
        toggleSwitch=(CheckBox)findViewById(R.id.trctr_switch);
        toggleSwitch.setOnCheckedChangeListener(this);

        DataHandle sm = getApp().getStateManager().getRootHandle();
        List<DataNode> nodes= sm.getNodes("geoPos");
        // Paints the position LED at once from the existing node instead of waiting for its next
        // change; the com LED is only painted on its first update.
        if(nodes.size()>0) {
            onDataValueUpdate(sm, nodes.get(0));
        }
        sm.addDataSubscriber("geoPos", this);
        sm.addDataSubscriber("ttrack/com", this);
    }

    @Override
    public void onHidden() {
        getApp().getStateManager().getRootHandle().removeDataSubscriber(this);
    }

    public void onDataValueUpdate(DataHandle m, DataNode data) {
        // Dispatches on the node name: "geoPos" comes from the geoPos subscription, "com" from
        // ttrack/com.
        if(data.getName().equals("geoPos")) {
            int statFlags = data.getInt("stateGps", 0);
            int statCat = data.getInt("statusCat", 0);
            // Categories above fully functional are capped to it, so they still map to a defined
            // LED image.
            if(statCat>ServiceStatus.STATUS_CAT_FULLY_FUNCTIONAL)
                statCat=ServiceStatus.STATUS_CAT_FULLY_FUNCTIONAL;
            ImageView ledView = (ImageView) findViewById(R.id.trpos_status_led);
            if (ledView != null) {
                // Bit 0x10 of the flags selects the blinking image variant.
                boolean isBlinking = (statFlags & 0x10) != 0;
                ledView.setImageResource(getLedImageResource(statCat, isBlinking));
                if (isBlinking) {
                    // An AnimationDrawable does not run just by being set on the ImageView; it has
                    // to be started.
                    Drawable d = ledView.getDrawable();
                    if (d instanceof AnimationDrawable) {
                        ((AnimationDrawable) d).start();
                    }
                }
            }
        }
        else if(data.getName().equals("com")) {
            int statFlags = data.getInt("status", 0);
            ImageView ledView = (ImageView) findViewById(R.id.trcom_status_led);
            if (ledView != null) {
                boolean isBlinking = (statFlags & 0x10) != 0;
                // The com node carries only flags, so the category is derived from them; the byte
                // cast keeps the low 8 bits.
                ledView.setImageResource(getLedImageResource(ServiceStatus.statusCatFromFlags((byte)statFlags), isBlinking));
                if (isBlinking) {
                    Drawable d = ledView.getDrawable();
                    if (d instanceof AnimationDrawable) {
                        ((AnimationDrawable) d).start();
                    }
                }
            }
        }
    }

    public void onTrackerState(int newState, Track currentTrack) {
        switchListenerOn=false;
        toggleSwitch.setChecked(newState==TrackerController.TRACKING_ON);
        switchListenerOn=true;
    }

    public void onClick(View view) {
        if(view.getId()==R.id.trctr_settings) {
            getApp().getViewManager().requestView("configView");
        }
    }

    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        if(switchListenerOn) {
            if (b) {
                // The switch is then set to match the outcome; when that matches its current
                // state, CompoundButton does not notify again.
                boolean success = controller.cmdTrackingStart(true);
                toggleSwitch.setChecked(success);
            }
            else {
                boolean success = controller.cmdTrackingEnd(true);
                toggleSwitch.setChecked(!success);
            }

        }
    }
}
