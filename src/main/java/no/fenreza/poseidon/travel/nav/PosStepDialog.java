/*
 * Shows one step's instruction and an optional photo as a dialog, carrying all of its state in a
 * parameter string of the form photo URL, '#', instruction. onShown parses that string and
 * getParamString rebuilds it, so the dialog can be shown again from the string alone. onHidden
 * releases the displayed bitmap.
 */
package no.fenreza.poseidon.travel.nav;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import no.fenreza.android.app.ModuleController;
import no.fenreza.android.app.view.ViewController;
import no.fenreza.poseidon.R;
import no.fenreza.poseidon.control.PoseidonController;
import no.fenreza.poseidon.file.PosFileSync;

/**
 * Show step information as dialog
 */
public class PosStepDialog extends ViewController {

    private String instr;
    private String photoUrl = null;

    public PosStepDialog(ModuleController mc, String id) {
        super(mc, id);
    }

    @Override
    public void onShown(View view,String paramStr) {
        // The first '#' splits the string, so "a.jpg#Turn left" gives photo "a.jpg" and text "Turn
        // left". A '#' at index 0 gives no photo. With no '#', i is -1 and the whole string
        // becomes the instruction. Later '#' characters stay in the instruction.
        int i = paramStr.indexOf('#');
        if (i>0) {
            photoUrl = paramStr.substring(0, i);
        }
        else
            photoUrl = null;
        instr = paramStr.substring(i+1);

        TextView tv = (TextView)findViewById(R.id.instruction);
        tv.setText(instr);

        ImageView iv = (ImageView)findViewById(R.id.photo);
        if (photoUrl != null) {
            PoseidonController pc = (PoseidonController)getApp().
                    getModuleController("poseidonCtrl");
            PosFileSync pfs = pc.getFileManager();
            Bitmap bm = pfs.loadBitmap(photoUrl, 2);
            // If either side is under 400 pixels, both sides are doubled, so a 300x500 bitmap
            // becomes 600x1000.
            if (bm.getWidth()<400 || bm.getHeight()<400) {
                Matrix matrix = new Matrix();
                matrix.postScale(2f, 2f);
                bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, false);
            }
            iv.setImageBitmap(bm);
            iv.setVisibility(View.VISIBLE);
        }
        else {
            iv.setVisibility(View.GONE);
        }
    }

    @Override
    public String getParamString() {
        // The inverse of the parse in onShown: a null photo gives "#" plus the instruction, which
        // parses back to no photo.
        return photoUrl==null? "#"+instr : photoUrl+"#"+instr;
    }

    @Override
    public void onHidden() {
        // Clearing the image on hide drops the view's reference to the bitmap.
        ImageView iv = (ImageView)findViewById(R.id.photo);
        iv.setImageBitmap(null);
    }
}
