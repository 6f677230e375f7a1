/*
 * Extends the standard login screen with a system button that opens posSystemView.
 */
package no.fenreza.poseidon.control;

import android.view.View;

import no.fenreza.android.app.ModuleController;
import no.fenreza.android.modules.session.LoginView;
import no.fenreza.poseidon.R;

public class PosLoginView extends LoginView
{
  
  /**
   * Log in view, used for the default Login activity
   */
  public PosLoginView(ModuleController mc, String view_id)
  {
    super(mc, view_id);
  }
  
  @Override
  public void onShown(View viewObj, String taskName)
  {
    // The base view wires its own controls first; this only adds the extra button.
    super.onShown(viewObj, taskName);
    View v = findViewById(R.id.action_system);
    v.setOnClickListener(this);
  }

  @Override
  public void onClick(View v)
  {
    // The base handler runs for every click, so its own buttons keep working.
    super.onClick(v);
    if(v.getId()==R.id.action_system)
    {
      getController().getUI().requestView("posSystemView");
    }
  }
  
}
