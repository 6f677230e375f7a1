package no.fenreza.android.app.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import no.fenreza.android.R;
import no.fenreza.android.app.ModuleController;
import no.fenreza.android.formgen.FormController;
import no.fenreza.android.formgen.FormGUI;
import no.fenreza.android.formgen.FormGUIItem;

/**
 * Class to control the View containing a FormGUI.
 */
public class FormViewController extends ViewController implements FormGUI {

	FormController fomrCtrl;
	boolean isEmpty = true;
	
	
	/**
	 * Constructor.
	 * @param module Parent ModuleController instance.
	 * @param viewId View ID.
	 */
	public FormViewController (ModuleController module, String viewId) {
		super(module, viewId);
	}
	
	/**
	 * Set the FormController.
	 * @param ctrl Form controller.
	 */
	public void setFormController (FormController ctrl) {
		this.fomrCtrl = ctrl;
	}
	
	/**
	 * For FormGUI.
	 */
	@Override
	public void constructPage(FormGUIItem page) {
		// Each page replaces the previous one in the form layout.
		LinearLayout formLayout = (LinearLayout) findViewById(R.id.form);
		if (formLayout == null) {
			getLogger().error ("FormViewController without form layout");
		} else {
			formLayout.removeAllViews();
			Context context = getLayout().getContext();
			LayoutInflater inflater = 
		    		(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			page.createView(formLayout, context, inflater);
			// Assumes createView added at least one child; otherwise child is null.
			View child = formLayout.getChildAt(0);
			child.requestFocus();
			// Stays false once any page has been built.
			isEmpty = false;
		}
	}
	
	/**
	 * Back button callback; delegates to the form controller.
	 */
	@Override
	public boolean onBackButton () {
		boolean handled = false;
	    // fomrCtrl must be set before Back is pressed. The method always returns false, so the
	    // event is never marked handled.
	    fomrCtrl.onBack();
	    return handled;
	}

}
