/*
 * Shows the current step's instruction and photo as the main view; the navigation controller fills
 * it through setInstruction. Its button removes the view and requests the map view, and tapping
 * the photo toggles between fitting and cropping.
 */
package no.fenreza.poseidon.travel.nav;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import no.fenreza.android.app.ModuleController;
import no.fenreza.android.app.view.ViewController;
import no.fenreza.poseidon.R;
import no.fenreza.poseidon.control.PoseidonController;

/**
 * View shown when 'next step' is requested from guide view.
 */
public class PosStepView extends ViewController
        implements View.OnClickListener {

    /**
     * Current photo scale type; each setInstruction resets it to FIT_CENTER and each photo tap
     * toggles it.
     */
    private ImageView.ScaleType scaleType;

    public PosStepView(ModuleController mc, String id) {
        super(mc, id);
    }

    @Override
    public void onShown(View view,String paramStr) {
        // Listeners are attached each time the view is shown.
        findViewById(R.id.button).setOnClickListener(this);
        findViewById(R.id.photo).setOnClickListener(this);
    }

    public void setInstruction(String instr, String photoUrl) {
        TextView tv = (TextView)findViewById(R.id.instruction);
        tv.setText(instr);

        ImageView iv = (ImageView)findViewById(R.id.photo);
        // Each new step resets the photo to fitted, discarding a crop chosen for the previous
        // step.
        scaleType = ImageView.ScaleType.FIT_CENTER;
        iv.setScaleType(scaleType);
        if (photoUrl != null) {
            PoseidonController pc = (PoseidonController)getApp().
                    getModuleController("poseidonCtrl");
            Bitmap bm = pc.getFileManager().loadBitmap(photoUrl,
                    2);
            iv.setImageBitmap(bm);
        }
        else {
            // A null URL clears the previous step's image instead of leaving it shown.
            iv.setImageBitmap(null);
        }
    }

    @Override
    public void onHidden() {
        ImageView iv = (ImageView)findViewById(R.id.photo);
        iv.setImageBitmap(null);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.button) {
            // The view removes itself before requesting the map view as main view for
            // "navigation".
            remove();
            getController().getUI().requestViewMain("mapView", "navigation",
                    2,null);
        }
        else if (view.getId() == R.id.photo) {
            //Toggle image size
            if (scaleType == ImageView.ScaleType.FIT_CENTER) {
                scaleType = ImageView.ScaleType.CENTER_CROP;
            }
            else
                scaleType = ImageView.ScaleType.FIT_CENTER;
            ImageView iv = (ImageView)findViewById(R.id.photo);
            iv.setScaleType(scaleType);
        }
    }
}
