package no.fenreza.poseidon.travel.nav;

import android.view.View;
import android.widget.TextView;

import no.fenreza.android.app.ModuleController;
import no.fenreza.android.app.view.ViewController;
import no.fenreza.poseidon.R;

/**
 * View shown when turn-by-turn navigation is active.
 * Shows description of next step.
 * <br><br>
 * View visibility: auxiliary on "bottom" when
 * turn-by-turn navigation is active.
 */
public class PosGuideView extends ViewController
        implements View.OnClickListener {

    public PosGuideView(ModuleController mc, String id) {
        super(mc, id);
    }

    @Override
    public void onShown(View view, String paramStr) {
        // Tapping anywhere on the guide view re-shows the current step. This replays the step
        // sound and opens or refreshes the step view.
        view.setOnClickListener(this);
    }

    public void setInstruction(String instruction) {
        TextView tv = (TextView)findViewById(R.id.instruction);
        tv.setText(instruction);
    }

    @Override
    public void onClick(View v) {
        ((PosNavController) getController()).showStep();
    }
}
