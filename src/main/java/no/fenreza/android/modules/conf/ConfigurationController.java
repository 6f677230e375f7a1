/*
 * Shows the persistent properties as an editable form in the configView view. The FormModel is
 * built lazily on the first display, from the property handle and the FormRoot given to
 * setFormDef. It subscribes to property changes so that outside updates are merged into the open
 * form. Form actions addressed to config save, cancel or reset to defaults, and all other actions
 * are forwarded to the app. A finished view removal or onExit drops the form and its subscription.
 */
package no.fenreza.android.modules.conf;

import java.util.List;
import java.util.Map;

import android.widget.Toast;

import no.fenreza.android.R;
import no.fenreza.android.app.ModuleController;
import no.fenreza.android.app.ModuleDef;
import no.fenreza.android.app.system.FenrezaApp;
import no.fenreza.android.app.view.FormViewController;
import no.fenreza.android.app.view.ViewController;
import no.fenreza.android.app.view.ViewDef;
import no.fenreza.android.formgen.FormModel;
import no.fenreza.android.formgen.FormRoot;
import no.fenreza.android.formgen.units.DataUnitManager;
import no.fenreza.lib.dm.DataGroupNode;
import no.fenreza.lib.dm.DataHandle;
import no.fenreza.lib.dm.DataMessage;
import no.fenreza.lib.dm.DataModel;
import no.fenreza.lib.dm.DataNode;
import no.fenreza.lib.log.Alog;

public class ConfigurationController extends ModuleController implements
		FormModel.FormListener {

	FormRoot formDef = null;
	FormModel form = null;
	/**
	 * Maps intent parameter names to property paths; onIntentParams ignores any parameter whose
	 * name is not a key here.
	 */
	Map<String, String> pathAlias = new java.util.HashMap<String, String>();

	/**
	 * Runs after a save and prompts the user only when the merge actually changed values.
	 */
	DataHandle.TransactionCommitCallback persistCallback = new DataHandle.TransactionCommitCallback() {
		@Override
		public void onCommitDone(boolean valueChanges) {
			if (valueChanges) {
				getApp().showPrompt(R.string.tlib_conf_saveprompt, Toast.LENGTH_LONG);
			}
		}
	};
	
	/**
	 * Runs after a reset to defaults, prompts the user and reloads the form from the properties so
	 * it shows the reset values.
	 */
	DataHandle.TransactionCommitCallback fresetCallback = new DataHandle.TransactionCommitCallback() {
		@Override
		public void onCommitDone(boolean valueChanges) {
			getApp().showPrompt(R.string.tlib_conf_fresetprompt, Toast.LENGTH_LONG);
			DataHandle propHandle = getApp().getPersistentProperties();
			form.copyFromModel(propHandle, "", null, null);
		}
	};

	public static ModuleDef defineModule() {

		ModuleDef md = new ModuleDef("config", ConfigurationController.class);
		md.addView(new ViewDef("configView", null, FormViewController.class,
				R.layout.conf_config_view, true));
		md.setLoggerName("fenrezaApp.propManager.gui");
		return md;
	}

	public ConfigurationController(FenrezaApp app, ModuleDef def) {
		super(app, def);
	}

	@Override
	public void onExit() {
		if (form != null) {
			form.clearDataProviders();
			getApp().getPersistentProperties().removeDataSubscriber(this);
		}
		form = null;
	}

	@Override
	public void onIntentParams(Map<String, String> params) {

		DataHandle propHandle = getApp().getPersistentProperties();
		// All mapped parameters are written in one transaction and committed together.
		propHandle.startTransaction();
		for (String key : params.keySet()) {
			if (pathAlias.containsKey(key)) {
				String path = pathAlias.get(key);
				propHandle.setData(path,params.get(key));
			}
		}
		propHandle.commitTransaction();
	}
	
	
	@Override
	public void onStart() {
	}

	public void setFormDef(FormRoot formDef) {
		this.formDef = formDef;
	}

	private void createForm() {
		form = new FormModel(log, DataUnitManager.registry);
		DataHandle propManager = getApp().getPersistentProperties();
		// Loads the metadata and then the current values from the property root, and subscribes at
		// "/" so later changes reach onDataValueUpdate.
		form.copyMetaData(propManager, "");
		form.initFromModel(propManager, "");
		propManager.addDataSubscriber("/", this);
		form.setForm(formDef, this);
	}

	@Override
	public void onMessage(DataMessage mes) {
		// Message id 5 requests the configuration view.
		if (mes.id == 5) {
			getUI().requestView("configView");
		}
	}

	@Override
	public void onViewShown(String viewId, ViewController view, String paramStr) {
		if (viewId.equals("configView")) {
			if (formDef == null) {
				log.warn("ConfigurationController has no form definition");
			} else {
				// The form is kept across repeated showings and is built only when none exists.
				if (form == null)
					createForm();
				FormViewController fvc = ((FormViewController) view);
				fvc.setFormController(form);
				form.setFormGUI(fvc);
			}
		}
	}

	@Override
	public void onViewRemoved(String viewId, boolean finished) {
		if (viewId.equals("configView")) {
			if (form != null) {
				// A removal that is not finished keeps the form so the next onViewShown reattaches
				// it; only a finished removal discards the form and its subscription.
				form.removeFormGUI(!finished);
				if (finished) {
					form.clearDataProviders();
					getApp().getPersistentProperties().removeDataSubscriber(
							this);
					form = null;
				}
			}
		}
	}

	@Override
	public void onDataValueUpdate(DataHandle data, DataNode node) {
		if (form != null) {
			// Merges a cloned copy of the whole tree from "/" into the form, not just the changed
			// node.
			List<DataNode> changed = data.getClonedNodes("/", true);
			if (changed != null && changed.size() > 0)
				form.mergeInstance((DataGroupNode) changed.get(0), false, null,
						null);
		}
	}

	@Override
    public void onFormAction(String formId, DataMessage message) {
        log.log(3, Alog.CAT_UI, "formAction", message.address,
                message.id);
        if (message.address.equals("config")) {
            // 1 = persist, 2 = cancel, 3 = reset to defaults
            switch (message.id) {
            case 1:
                // Saving comes before removing the view, so the form's values are read while it
                // still exists.
                persistForm();
                getUI().removeView("configView");
                break;
            case 2:
                getUI().removeView("configView");
                break;
            case 3:
            	resetFromMeta();
            	break;
            }
        } else {
            // Actions for other addresses go to the app unchanged.
            getApp().sendMessage(message);
        }
    }

	@Override
	public void onPageChanged(String formId, boolean back) {
	}

	@Override
	public void onFormClosed(String formId) {
		// Closing the form saves it; among the form actions, only cancel closes without saving.
		persistForm();
		getUI().removeView("configView");
	}

	private void persistForm() {
		log.info("Persisting form changes to model");
		DataGroupNode node = form.getRootHandle().getGroupNode(null);
		DataModel propManager = getApp().getPropertyManager();
		// The merge result goes to persistCallback, which prompts only when values changed.
		propManager.mergeInstance(node, true, this, persistCallback);
	}
	
	private void resetFromMeta() {
		DataModel propManager = getApp().getPropertyManager();
		// Completion of the reset goes to fresetCallback, which prompts and reloads the form.
		propManager.resetDefaults(null, fresetCallback);
	}	

}
