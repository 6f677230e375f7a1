/*
 * Extends the base navigation controller to drive the guide view, the step view and audio while a
 * route is followed. Step and deviation callbacks refresh the guide text when the guide view is
 * shown. showStep plays the step's sound file or speaks the instruction, then requests the step
 * view or refreshes it. guideView and stepView are set in onViewShown and cleared in
 * onViewRemoved, so each update checks them for null first. On route completion it presents the
 * final step, lets the base class finish, then requests a feedback dialog.
 */
package no.fenreza.poseidon.travel.nav;

import java.util.List;

import no.fenreza.android.app.ModuleDef;
import no.fenreza.android.app.system.SoundManager;
import no.fenreza.android.app.system.FenrezaApp;
import no.fenreza.android.app.view.DialogParams;
import no.fenreza.android.app.view.ViewController;
import no.fenreza.android.app.view.ViewDef;
import no.fenreza.lib.util.GeoLocation;
import no.fenreza.poseidon.R;
import no.fenreza.poseidon.control.PoseidonController;
import no.fenreza.poseidon.file.PosFileSync;
import no.fenreza.tracker.nav.NavigationController;
import no.fenreza.tracker.route.Leg;
import no.fenreza.tracker.route.Step;

/**
 * Turn-by-turn navigation controller for Poseidon
 */
public class PosNavController extends NavigationController {

    /**
     * Set when "navGuideView" is shown and cleared when it is removed; null means guide text
     * updates are skipped.
     */
    PosGuideView guideView;
    /**
     * Same lifecycle for "stepInfo"; showStep requests the view while this is null and updates it
     * directly otherwise.
     */
    PosStepView stepView;
    DialogParams stepDialog = new DialogParams();
    DialogParams feedbackDialog;

    /**
     * The view ids registered here are the same strings matched in onViewShown, onViewRemoved and
     * the view requests, so renaming one means changing every place.
     */
    public static ModuleDef defineModule() {
        ModuleDef def = new ModuleDef("navigation", PosNavController.class,R.string.trnav_name);
        def.addView(new ViewDef("navGuideView", PosGuideView.class, R.layout.ponav_guide_view));
        def.addView(new ViewDef("stepInfo", PosStepView.class, R.layout.ponav_step_view));
        def.addView(new ViewDef("stepDialog", PosStepDialog.class, R.layout.ponav_step_dialog));
        //Subcribe to map view visibility etc.
        def.addViewSubscription("mapView");

        return def;
    }

    /**
     * The two dialog parameter sets differ in priority, flags and cancelability; feedbackDialog is
     * the one passed in onRouteCompleted.
     */
    public PosNavController(FenrezaApp app, ModuleDef def) {
        super(app, def);
        stepDialog.setPriority(3, 10000L);
        stepDialog.setFlags(false, true, false);
        stepDialog.setCancelable(true, true, false);

        feedbackDialog = new DialogParams();
        feedbackDialog.setPriority(1);
        feedbackDialog.setFlags(true, false, false);
        feedbackDialog.setCancelable(false, false, false);
    }

    /**
     * Nav status change callback.
     * Show guide view if turn-by-turn is active.
     * @param on Turn-by-turn navigation status
     */
    @Override
    protected void navigationToggled(boolean on) {
        // Both branches target the same "bottom" slot for this module, so passing null clears the
        // guide view that was placed there when navigation was switched on.
        if (on) {
            getUI().requestViewAux("navGuideView", "navigation", "bottom");
        }
        else {
            getUI().requestViewAux(null, "navigation", "bottom");
        }
    }

    @Override
    public void onStepUpdate(int legIndex, int stepIndex, String instruct,
                             int pathStart, int pathEnd) {
        // The base class runs first, and only then do showStep and updateGuideText read the
        // inherited routeState and instruction.
        super.onStepUpdate(legIndex, stepIndex, instruct, pathStart, pathEnd);
        showStep();
        if (guideView != null) {
            updateGuideText();
        }
    }

    @Override
    public void onDeviationChange(int direction, int dist,
                                  String directionStr) {
        // Unlike onStepUpdate, the guide text is refreshed here before the base class call.
        if (guideView != null) {
            updateGuideText();
        }
        super.onDeviationChange(direction, dist, directionStr);
    }

    /**
     * Set instruction text in guide view.
     */
    private void updateGuideText() {
        // Without a route state and a current leg the guide keeps whatever text it showed before.
        if (routeState==null || routeState.getLeg()==null)
            return;

        // The fixed deviation string replaces the instruction only in active mode with a space
        // deviation above 0; a deviation of 0 or less, or a leg not in active mode, shows the
        // current instruction.
        if (routeState.getLeg().isActiveMode()) {
            if (navStrat.getSpaceDeviation() > 0) {
                int res;
                res = R.string.trnav_deviate_spacesome;
                guideView.setInstruction(getApp().getString(res));
            }
            else {
                guideView.setInstruction(instruction);
            }
        }
        else {
            guideView.setInstruction(instruction);
        }
    }

    /**
     * Called when step updated, or when user
     * presses next step button in guide view.
     * Shows step info
     */
    void showStep() {
        // The sound plays on every call, including each tap on the guide view, so repeated taps
        // replay the instruction.
        playStepSound(instruction);
        // With the 3D map preference on, a missing step view is not requested, but a step view
        // that is already shown is still updated.
        boolean nav3d = getApp().getPersistentProperties().getBoolean("/map/3dmap", false);
        if (stepView == null && !nav3d) {
            // The requested view is not filled here; onViewShown calls updateStepView once
            // "stepInfo" appears.
            getUI().requestViewMain("stepInfo", "main", 2, null);
        }
        else if (stepView != null) {
            updateStepView(instruction);
        }
    }

    /**
     * Picks the image for the current step, or for the leg, and hands it with instr to the step
     * view; callers only call it while stepView is non-null.
     */
    private void updateStepView(String instr) {
        if (routeState==null || routeState.getLeg()==null)
            return;

        Leg leg = routeState.getLeg();
        int stepIndex = routeState.getStepIndex();
        // Within 15 distance units of the end of the last leg, the leg's last step is used. For
        // example, with 4 steps at distance 10 the index becomes 3, whatever the current index is.
        // An empty step list gives -1.
        if (routeState.isLastLeg() && routeState.getLineDistToLegEnd()<15) {
            stepIndex = leg.getSteps().size() - 1;
        }
        String url;
        // An index of -1 means there is no current step, so the leg's own image is shown.
        if (stepIndex==-1) {
            //Show leg image
            url = leg.getImageURI();
        }
        else {
            Step step = leg.getSteps().get(stepIndex);
            url = step.getImageURI();
        }
        stepView.setInstruction(instr, url);
    }

    /**
     * Play sound (audio file, or spoken text)
     * when step information is updated
     * @param instr Instruction text spoken when the step has no sound file
     */
    private void playStepSound(String instr) {
        if (routeState==null || routeState.getLeg()==null)
            return;

        Leg leg = routeState.getLeg();
        int stepIndex = routeState.getStepIndex();
        // Same last-leg rule as updateStepView, so the sound and the image always refer to the
        // same step.
        if (routeState.isLastLeg() && routeState.getLineDistToLegEnd()<15) {
            stepIndex = leg.getSteps().size() - 1;
        }
        String soundUrl = null;
        // With index -1 there is no step sound, so the instruction text is spoken instead.
        if (stepIndex>-1) {
            Step step = leg.getSteps().get(stepIndex);
            soundUrl = step.getSoundURI();
        }

        SoundManager sm = getApp().getSoundManager();
        // A non-empty sound URI is resolved to a local file through the file manager. If it has no
        // local path nothing plays, and the text is not spoken in its place.
        if (soundUrl != null && !soundUrl.equals("")) {
            PoseidonController pc = (PoseidonController)getApp().
                    getModuleController("poseidonCtrl");
            PosFileSync pfs = pc.getFileManager();
            String file = pfs.getFilePath(soundUrl);
            if (file != null) {
                sm.initStreaming(1, null);
                sm.playStream(file);
            }
        }
        else {
            sm.textToSpeech(instr, 3);
        }
    }

    @Override
    public void onRouteCompleted() {
        // Any open step dialog is removed before the final step is presented.
        getUI().getDialogManager().removeDialog("stepDialog");

        // The final step's instruction replaces the current one when the leg has no end point or
        // ends at that step's location. If the instruction is still null, the generic destination
        // string is used.
        if (routeState.getStepIndex()>-1) {
            List<Step> steps = routeState.getLeg().getSteps();
            Step step = steps.get(steps.size() - 1);
            GeoLocation end = routeState.getLeg().getEndPoint();
            if (end==null || end.isSameLocation(step)) {
                instruction = step.getInstruction();
            }
            if (instruction==null) {
                instruction = getApp().getString(R.string.trnav_destination);
            }
            // Mirrors showStep, but the step view is requested even when the 3D map preference is
            // on.
            playStepSound(instruction);
            if (stepView == null) {
                getUI().requestViewMain("stepInfo", "main",
                        2, null);
            }
            else {
                updateStepView(instruction);
            }
        }
        // The base completion runs after the final step is presented and before the feedback
        // dialog is requested.
        super.onRouteCompleted();
        getUI().requestViewDialog("feedbackView", feedbackDialog, null);
    }

    @Override
    public void onViewShown(String viewId, ViewController view, String paramStr) {
        // The new view is filled at once, because updates that arrived while it was hidden were
        // skipped. "stepDialog" is neither stored nor passed on, and any other id goes to the base
        // class.
        if (viewId.equals("navGuideView")) {
            guideView = (PosGuideView) view;
            updateGuideText();
        }
        else if (viewId.equals("stepInfo")) {
            stepView = (PosStepView)view;
            updateStepView(instruction);
        }
        else if (viewId.equals("stepDialog")) {
        }
        else
            super.onViewShown(viewId, view, paramStr);
    }

    /**
     * Clearing the references stops later callbacks from writing into removed views.
     */
    @Override
    public void onViewRemoved(String viewId, boolean finished) {
        if (viewId.equals("navGuideView")) {
            guideView = null;
        }
        else if (viewId.equals("stepInfo")) {
            stepView = null;
        }
        else if (viewId.equals("stepDialog")) {
        }
        else
            super.onViewRemoved(viewId, finished);
    }
}
