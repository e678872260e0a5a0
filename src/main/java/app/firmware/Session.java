/*
 * Describes one manual by title and description string resource ids and a file name, and derives
 * its thumbnail location in the app cache.
 */
package app.firmware;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.Serializable;

public class Session implements Serializable {
    int titleRes, descriptionRes;
    String fileName;

    public Session(int titleRes, int descriptionRes, String fileName) {
        this.titleRes = titleRes;
        this.descriptionRes = descriptionRes;
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public int getDescriptionRes() {
        return this.descriptionRes;
    }

    /**
     * Only builds the path, without creating or checking the file, by adding a ".-thumbnail.png"
     * suffix to the name. A null context gives null.
     */
    public File getThumbnailFile(Context context) {
        if ( context != null ) {
            String fileStrippedDown = fileName;
            File thumbnailFile = new File(context.getCacheDir(),fileStrippedDown + ".-thumbnail.png");

            Log.d("ManualInfo","Thumbnail FilePath: " + thumbnailFile.getPath());
            return thumbnailFile;
        }

        return null;
    }

    public int getTitleRes
            () {
        return this.titleRes;
    }
}
