/*
 * Binds the login form's widgets when the view is shown, lets the controller prefill them through
 * setLoginData, and routes clicks to the session controller. A click can start a login with
 * non-empty credentials, start a demo login, or request the config view. The persist checkbox, the
 * demo button and the settings button are optional in the layout, and any that are absent are
 * skipped. setLoginData writes to fields bound in onShown, so it must run after onShown.
 */
package no.fenreza.android.modules.session;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;

import no.fenreza.android.R;
import no.fenreza.android.app.ModuleController;
import no.fenreza.android.app.view.ViewController;

/**
 * Handles UI aspects of the session module login view. Collects user input and
 * tells session controller when login request is made.
 */
public class LoginView extends ViewController implements View.OnClickListener {

	EditText username;
	EditText password;
	CompoundButton persist = null;
	SessionController sessionContr;

    public LoginView(ModuleController mc, String id) {
    	super(mc, id);
        // The cast requires the owning controller to be a SessionController; any other
        // ModuleController throws ClassCastException here.
        sessionContr = (SessionController) mc;
    }

	public void onShown(View viewObj, String paramStr) {
		username = (EditText) findViewById(R.id.session_username);
		password = (EditText) findViewById(R.id.session_password);
		View persistView = findViewById(R.id.session_persist);
		if(persistView != null) {
			persist = (CompoundButton) persistView;
		}

		findViewById(R.id.session_login).setOnClickListener(this);
		View demoView = findViewById(R.id.session_demo);
		if(demoView != null) {
			demoView.setOnClickListener(this);
		}
		View settingsView = findViewById(R.id.action_settings);
		if(settingsView != null) {
			settingsView.setOnClickListener(this);
		}
	}

	/****************************************************************
	 * User interaction
	 ***************************************************************/

	public void setLoginData(String username, String password, boolean remLogin) {
		this.username.setText(username);
		this.password.setText(password);
		if(persist != null) {
			persist.setChecked(remLogin);
		}
	}

	@Override
	public void onClick(View v) {
		// The keyboard is hidden on every click, including demo and settings, before the click is
		// dispatched.
		InputMethodManager imm = (InputMethodManager) v.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		
		if(v.getId() == R.id.session_login) {
			String user = username.getText().toString();
			String pass = password.getText().toString();
			// An empty username or password never reaches doLogin; for example "bob" with "" shows
			// the err400 prompt instead.
			if(user != null && ! user.equals("") && pass != null && ! pass.equals("")) {
				boolean remLogin = false;
				if(persist != null) {
					// Without a persist widget, remLogin stays false, so the login is never
					// remembered.
					remLogin = persist.isChecked();
				}
				sessionContr.doLogin(user, pass, remLogin);
			} else {
				getApp().showPrompt(R.string.tlib_session_err400, 3);			
			}
		} else if(v.getId() == R.id.session_demo) {
			sessionContr.doLoginDemo();
		} else if(v.getId() == R.id.action_settings) {
			getController().getUI().requestView("configView");			
		}
	}
}
