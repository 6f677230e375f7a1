/*
 * Preferences screen for the position-sending switch and the UI theme. On show, both controls are
 * loaded from persistent properties. Spinner changes only update themeIndex, and both settings are
 * written back in one transaction in onHidden.
 */
package no.fenreza.poseidon.control;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;

import no.fenreza.android.app.ModuleController;
import no.fenreza.android.app.view.ViewController;
import no.fenreza.lib.dm.DataHandle;
import no.fenreza.poseidon.R;

public class PreferenceView extends ViewController implements View.OnClickListener, AdapterView.OnItemSelectedListener
{
  /**
   * The spinner position indexes this array, so R.array.pos_themes must list its labels in this
   * order.
   */
  public static final String[] THEMES={"pos","hc"};
  CompoundButton tracking;
  Spinner theme;
  int themeIndex;
  public PreferenceView(ModuleController mc, String view_id)
  {
    super(mc, view_id);
  }
  
  @Override
  public void onShown(View viewObj, String taskName)
  {
    DataHandle dm = getApp().getPersistentProperties();
    tracking = (CompoundButton) findViewById(R.id.trswitch);
    // Sending position defaults to on when nothing is stored.
    boolean track = dm.getBoolean("finditCtrl/sendPos",true);
    tracking.setChecked(track);
    
    theme = (Spinner) findViewById(R.id.theme);
    String[] sa=getApp().getResources().getStringArray(R.array.pos_themes);
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(theme.getContext(), android.R.layout.simple_spinner_item, sa);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    theme.setAdapter(adapter);
    
    String th=dm.getString("appPropTheme",THEMES[0]);
    // Any stored value other than "pos" selects index 1, including unknown strings.
    if(th.equals(THEMES[0])) themeIndex=0;
    else themeIndex=1;
    theme.setSelection(themeIndex);
    theme.setOnItemSelectedListener(this);
    
    findViewById(R.id.ok).setOnClickListener(this);
  }
  
  @Override
  public void onHidden()
  {
    DataHandle dm = getApp().getPersistentProperties();
    dm.startTransaction();
    // THEMES has two entries, so themeIndex must be 0 or 1 here.
    dm.setData("appPropTheme", THEMES[themeIndex]);
    dm.setData("finditCtrl/sendPos", tracking.isChecked());
    dm.commitTransaction();
  }
  
  @Override
  public void onClick(View v)
  {
    if(v.getId()==R.id.ok)
    {
      // Removing the view does not save anything itself; saving happens in onHidden.
      remove();
    }
  }
  
  @Override
  public void onItemSelected(AdapterView<?> spinner, View item, int index, long id)
  {
    // The raw spinner position; a third label in the array would give 2, which is outside THEMES.
    themeIndex=index;
  }
  
  @Override
  public void onNothingSelected(AdapterView<?> view)
  {}
  
}
