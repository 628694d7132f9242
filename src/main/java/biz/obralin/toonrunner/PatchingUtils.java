/*
 * Loads images from a folder under the app's files directory, named by AlravanConfigManager, and
 * sets them on image views. The three populateWithImage forms share loadPatchedImage. They differ
 * only in what happens when there is no image: leave the view as it is, show a placeholder
 * resource, or hide the view.
 */
package biz.obralin.toonrunner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.meldelix.alravan.managers.AlravanConfigManager;

import java.io.File;

/** Fills image views from the images of the patched content folder. */
public class PatchingUtils {

    /** Shows the named image when the patched content has it; else the view is left as it is. */
    public static void populateWithImage(Context context, String fileName, ImageView view) {
        Bitmap image = loadPatchedImage(fileName);
        if (image != null) {
            view.setImageBitmap(image);
        }
    }

    /** Shows the named image, or the placeholder resource when the patched content lacks it. */
    public static void populateWithImage(Context context, String fileName, ImageView view, int placeholderRes) {
        Bitmap image = loadPatchedImage(fileName);
        if (image != null) {
            view.setImageBitmap(image);
        } else {
            view.setImageResource(placeholderRes);
        }
    }

    /** Shows the named image; without one the view is hidden when hideIfMissing is set. */
    public static void populateWithImage(Context context, String fileName, ImageView view, boolean hideIfMissing) {
        Bitmap image = loadPatchedImage(fileName);
        if (image != null) {
            view.setImageBitmap(image);
        } else if (hideIfMissing) {
            // INVISIBLE rather than GONE, so the view still takes up its space in the layout.
            view.setVisibility(View.INVISIBLE);
        }
    }

    /** The decoded image file, or null when there is no such file or it can't be decoded. */
    private static Bitmap loadPatchedImage(String fileName) {
        if (fileName == null) {
            return null;
        }

        // The path is resolved on every call, with no caching, and the file is decoded on the
        // calling thread.
        File folder = new File(ToonApplication.getAppContext().getFilesDir(), AlravanConfigManager.getPatcherClientAssetLocation());
        File file = new File(folder, fileName);
        // BitmapFactory.decodeFile returns null for data it can't decode, so a missing file and a
        // bad file both end as null.
        return file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }
}
