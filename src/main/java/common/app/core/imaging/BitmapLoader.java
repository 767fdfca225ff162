package common.app.core.imaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.DialerApplication;

import java.io.File;

public class BitmapLoader {
    public final Context context;
    public final LocalBroadcastManager broadcastManager;

    public BitmapLoader(Context context) {
        this.context = context;
        this.broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    /**
     * Decodes the file at no more than needed for a width x height view: the sample size halves
     * the image while it stays at least that large. A size of 0 (a view not yet laid out) decodes
     * the whole image. Null when the file cannot be decoded.
     */
    public static Bitmap decodeScaledBitmap(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        if (width > 0 && height > 0) {
            while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
                sampleSize *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /** The folder of the app's files that downloaded files go into. */
    public static File getDownloadDirectory() {
        File directory = new File(DialerApplication.context().getFilesDir(), "downloads");
        directory.mkdirs();
        return directory;
    }
}
