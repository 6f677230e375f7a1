/*
 * Status bar with a home button and a coloured status icon. While shown, it subscribes to
 * "appStatus" and maps its flags to green, yellow, red or off. A long press on home arms a
 * 3-second window, and a tap on the status icon inside that window opens posSystemView. Both
 * enabled and the handler timer are cleared when hidden.
 */
package no.fenreza.poseidon.control;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

import no.fenreza.android.app.ModuleController;
import no.fenreza.android.app.view.ViewController;
import no.fenreza.lib.dm.DataHandle;
import no.fenreza.lib.dm.DataNode;
import no.fenreza.lib.util.ServiceStatus;
import no.fenreza.poseidon.R;

public class StatusView extends ViewController implements View.OnClickListener, 
View.OnLongClickListener, DataHandle.DataUpdateSubscriber
{
  /**
   * True only within 3000 ms after a long press on home.
   */
  private boolean enabled=false;
  private Handler handler = new Handler();
  // Disables the hidden status-icon shortcut again after the timeout
  Runnable enableTimer = new Runnable()
  {

    @Override
    public void run()
    {
      enabled=false;
    }
  };

  public StatusView(ModuleController mc, String view_id)
  {
    super(mc, view_id);
  }
  
  @Override
  public void onShown(View viewObj, String taskName)
  {
    findViewById(R.id.home).setOnClickListener(this);
    findViewById(R.id.home).setOnLongClickListener(this);
    findViewById(R.id.status_icon).setOnClickListener(this);
    DataHandle dm = getApp().getStateManager().getRootHandle();
    List<DataNode> nodes = dm.getNodes("appStatus");
    // The current value is applied at once, so the icon is correct before the first update.
    if (nodes.size() > 0)
    {
      onDataValueUpdate(dm, nodes.get(0));
    }
    
    dm.addDataSubscriber("appStatus", this);
  }
  
  @Override
  public void onHidden()
  {
    getApp().getStateManager().getRootHandle().removeDataSubscriber("appStatus", this);
    // Cancels any pending disarm so nothing runs after the view is hidden.
    handler.removeCallbacks(enableTimer);
    enabled=false;
  }

  @Override
  public void onDataValueUpdate(DataHandle data, DataNode node)
  {
    int flags = node.getInt("appStatus", 0);
    // The int flags are narrowed to a byte before being categorised.
    int status = ServiceStatus.statusCatFromFlags((byte) flags);
    
    ImageView i = (ImageView)findViewById(R.id.status_icon);
    // Null if the layout has no status icon; the update is then ignored.
    if(i!=null)
    {
      // Green is the fallback for any category not matched below.
      int resId=R.drawable.pos_green;
      if (status == ServiceStatus.STATUS_CAT_PARTIALLY_FUNCTIONAL)
      {
        resId=R.drawable.pos_yellow;
      } else if (status == ServiceStatus.STATUS_CAT_ERROR)
      {
        resId=R.drawable.pos_red;
      } else if (status == ServiceStatus.STATUS_CAT_OFF)
      {
        resId=R.drawable.pos_off;
      }
      i.setImageResource(resId);
    }
  }

  @Override
  public boolean onLongClick(View v)
  {
    if(v.getId()==R.id.home)
    {
      // Cancelling first makes a repeated long press restart the full 3000 ms window instead of an
      // earlier timer expiring.
      handler.removeCallbacks(enableTimer);
      enabled=true;
      handler.postDelayed(enableTimer, 3000L);
    }
    // Returning true consumes the long press, so no click is delivered for it.
    return true;
  }
  
  @Override
  public void onClick(View v)
  {
    if(v.getId()==R.id.home)
    {
      getController().getUI().requestViewMain("mainmenu", "main", 1,null);
    }
    else if(v.getId()==R.id.status_icon)
    {
      if(enabled)
      { 
        // Disarming on use means each long press allows only one entry.
        handler.removeCallbacks(enableTimer);
        enabled=false;
        getController().getUI().requestViewMain("posSystemView", "main", 2,null);
      }
    }
  }
  
}
