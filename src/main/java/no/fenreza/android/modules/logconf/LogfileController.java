package no.fenreza.android.modules.logconf;

import android.os.Handler;

import no.fenreza.android.app.ModuleController;
import no.fenreza.android.app.ModuleDef;
import no.fenreza.android.app.system.FenrezaApp;
import no.fenreza.android.util.FileUtils;

/**
 * Controller for log file handling.
 */
public class LogfileController extends ModuleController {
    /**
     * Field initializers run after super(app, def) returns, so getApp() here is called once the
     * superclass constructor has finished.
     */
    private int defaultFileLimit=2048;
    private String submitUrl=null;
    
    private String logfilePath=FileUtils.getExternalFilePath(getApp());
    /**
     * A Handler built with no Looper argument binds to the Looper of the thread that constructs
     * this controller.
     */
    private Handler handler=new Handler();
    
    /**
     * Constructor, setting up controller.
     * @param app app object
     * @param def module def
     */
    public LogfileController(FenrezaApp app, ModuleDef def) {
        super(app, def);
    }
    
    @Override
    public void onStart() {
    }

    @Override
    public void onExit() {
    }
    
}
