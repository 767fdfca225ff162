package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.elvalio.itelmobiledialer.signalling.message.IMInfo;

import common.app.core.prefs.PreferenceStore;

import java.io.File;

public class FileNames {
    public static final String PENDING_MESSAGES = "pending_messages";

    /** Where the picture of a number is kept; null stands for the own picture. */
    public static File profilePictureFile(Context context, String number) {
        File directory = new File(context.getFilesDir(), "profile_pictures");
        directory.mkdirs();
        return new File(directory, number == null ? "own.png" : number + ".png");
    }

    /** The stored picture of the number (null: the own one), or null when there is none. */
    public static Bitmap getProfilePicture(Context context, String number) {
        File file = profilePictureFile(context, number);
        return file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    /** The name's first letter, white, on a solid square of size x size pixels. */
    public static Bitmap createLetterAvatar(String name, int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(0x15, 0x65, 0xC0));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(size / 2f);
        paint.setTextAlign(Paint.Align.CENTER);
        String letter = name == null || name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase();
        canvas.drawText(letter, size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint);
        return bitmap;
    }

    /**
     * The file server's name for the path a file message carries: "sendFILE:{{{name:::::caption}}}"
     * and a plain "/name" both give "name". Null gives "".
     */
    public static String resolveServerPath(String path) {
        if (path == null) {
            return "";
        }
        if (path.startsWith("sendFILE:{{{") && path.endsWith("}}}")) {
            path = path.substring("sendFILE:{{{".length(), path.length() - 3);
        }
        int captionIndex = path.indexOf(":::::");
        if (captionIndex != -1) {
            path = path.substring(0, captionIndex);
        }
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        return path;
    }

    /**
     * Keeps the call id of a message that could not be sent (a retry's own call id first) in the
     * comma-separated list PENDING_MESSAGES of the settings.
     */
    public static synchronized void savePending(IMInfo imInfo, String callId) {
        String id = imInfo != null ? imInfo.callID : callId;
        if (id == null) {
            return;
        }
        String pending = PreferenceStore.getString(PENDING_MESSAGES, "");
        for (String saved : pending.split(",")) {
            if (saved.equals(id)) {
                return;
            }
        }
        PreferenceStore.putString(PENDING_MESSAGES, pending.isEmpty() ? id : pending + "," + id);
    }
}
