package no.fenreza.android.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Some file utilities.
 */
public class FileUtils {

	/**
	 * Always ends with "/", so file names are appended directly.
	 */
	private String path;

	/**
	 * Utility function to get external file path. Application specific,
	 * on external storage.
	 * 
	 * @param context Context with respect to an activity.
	 * @return Absolute path of external file storage, where the app 
	 * is and can store files.
	 */
	public static String getExternalFilePath(Context context) {
        File root = Environment.getExternalStorageDirectory();
		// Builds the path by hand as "<external root>/Android/data/<package>/files", with no
		// trailing slash.
		return root.getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/files";
	}
	
	/**
	 * Specify relative, possibly existing path.
	 * @param context Current activity.
	 * @param relPath Relative path of where to put files.
	 */
    public FileUtils(Context context, String relPath) {
    	// "maps" and "maps/" both give "<files path>/maps/".
    	if(relPath.endsWith("/")) {
    		path = FileUtils.getExternalFilePath(context) + "/" + relPath ;
    	} else {
    		path = FileUtils.getExternalFilePath(context) + "/" + relPath + "/";
    	}
    }

    /**
     * Check if filename exists. App specific, absolute path.
     * @param file Name of file to check.
     * @return True if file exists.
     */
    public boolean fileExists(String file)
    {
        File dat = new File(path + file);
        return dat.exists();
    }

    /**
     * Unpacks a single asset file.
     * @param c Context holding assets.
     * @param file File within assets.
     * @param newfile Single newly created file.
     * @throws IOException
     */
    public void copyFromAsset(Context c, String file, String newfile) throws IOException
    {
        InputStream fIn = c.getAssets().open(file);
        try {
        File newf = new File(path);
        // Creates the directory tree before opening the output file. Any failure shows up as an
        // exception from FileOutputStream.
        newf.mkdirs();
        // An existing file with the same name is overwritten.
        OutputStream fOut = new FileOutputStream(path + newfile);
        try {

        byte[] buf = new byte[1024];
        int len;
        // read returns -1 at end of stream, which ends the loop.
        while ((len = fIn.read(buf)) > 0) {
            fOut.write(buf, 0, len);
        }
        fOut.flush();
        } finally {
        fOut.close();
        }
        } finally {
        fIn.close();
        }
    }

}
