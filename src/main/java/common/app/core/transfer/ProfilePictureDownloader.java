package common.app.core.transfer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.elvalio.api.fileApi.FileApiError;
import com.elvalio.api.fileApi.fileApiInterfaces.FileDownloadListener;

import app.util.FileNames;
import common.app.core.prefs.AccountInfo;
import util.async.AsyncRunner;

/**
 * Fetches a user's profile picture (null: the own one) from the file server, where it is kept as
 * "profile_pictures/<number>", into the place FileNames.getProfilePicture reads. The listener is
 * called on the main thread.
 */
public class ProfilePictureDownloader {
    public static void download(Context context, String userId, FileDownloadListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        String serverPath = "profile_pictures/" + (userId == null ? AccountInfo.getMyNumber() : userId);
        AsyncRunner.execute(() -> FileTransfer.fileApi().download(serverPath, FileNames.profilePictureFile(context, userId), new FileDownloadListener() {
            @Override
            public void onDownloadFinished(String localFilePath) {
                main.post(() -> listener.onDownloadFinished(localFilePath));
            }

            @Override
            public void onDownloadError(FileApiError error) {
                main.post(() -> listener.onDownloadError(error));
            }

            @Override
            public void onDownloadProgress(int progressPercent) {
                main.post(() -> listener.onDownloadProgress(progressPercent));
            }
        }));
    }
}
