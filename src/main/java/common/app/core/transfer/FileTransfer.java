package common.app.core.transfer;

import android.util.Log;

import com.elvalio.api.fileApi.FileApi;
import com.elvalio.api.fileApi.FileApiError;
import com.elvalio.api.fileApi.fileApiInterfaces.FileDownloadListener;
import com.elvalio.itelmobiledialer.DialerApplication;
import com.elvalio.itelmobiledialer.signalling.fileInterfaces.FileDownloadProgressListener;
import com.elvalio.itelmobiledialer.signalling.fileInterfaces.FileUploadListener;
import com.elvalio.itelmobiledialer.signalling.fileInterfaces.FileUploadProgressListener;
import com.elvalio.itelmobiledialer.signalling.message.IMInfo;

import common.app.core.prefs.PreferenceStore;
import util.async.AsyncRunner;

import java.io.File;

/**
 * File messages' transfers to and from the file server, run in the background. Results go to the
 * listeners on the background thread.
 */
public class FileTransfer {
    /** The setting naming the file server's folder. */
    public static final String FILE_SERVER_DIR = "file_server_dir";

    public static FileApi fileApi() {
        String folder = PreferenceStore.getString(FILE_SERVER_DIR, null);
        return new FileApi(folder != null ? new File(folder) : new File(DialerApplication.context().getFilesDir(), "file_server"));
    }

    /**
     * Uploads the file for a message to number (one-to-one) or groupId (a group; the other one is
     * empty). imInfo is the message being retried, null on a first attempt.
     */
    public static void upload(String number, String groupId, String filePath, String caption, String callId, int mediaType,
                              IMInfo imInfo, FileUploadListener listener, FileUploadProgressListener progressListener) {
        AsyncRunner.execute(() -> {
            try {
                String serverPath = fileApi().upload(new File(filePath), percent -> {
                    if (progressListener != null) progressListener.onFileUploadProgress(callId, percent);
                });
                listener.onFileUploadFinished(number, groupId, serverPath, caption, callId, mediaType, imInfo);
            } catch (FileApiError e) {
                Log.w("FileTransfer", "upload of " + filePath + " failed: " + e.getMessage());
                listener.onFileUploadFailed(number, groupId, filePath, caption, callId, mediaType, imInfo);
            }
        });
    }

    /** Uploads a failed file message again, counting the try against the message's retry limit. */
    public static void retryUpload(String number, String groupId, String filePath, String caption, String callId, int mediaType,
                                   IMInfo imInfo, FileUploadListener listener, FileUploadProgressListener progressListener) {
        imInfo.isInRetryLimit = ++imInfo.retryCount < IMInfo.MAX_RETRIES;
        upload(number, groupId, filePath, caption, callId, mediaType, imInfo, listener, progressListener);
    }

    /**
     * Downloads serverPath into localFile, trying up to attempts times. Without overwrite, a local
     * file that is already there counts as downloaded.
     */
    public static void download(String serverPath, File localFile, String logId, boolean isGroup,
                                com.elvalio.itelmobiledialer.signalling.fileInterfaces.FileDownloadListener listener,
                                FileDownloadProgressListener progressListener, boolean overwrite, int attempts) {
        AsyncRunner.execute(() -> {
            if (!overwrite && localFile.isFile()) {
                listener.onFileDownloadFinished(logId, localFile.getAbsolutePath());
                return;
            }
            String[] failure = {null};
            for (int attempt = 0; attempt < Math.max(attempts, 1); attempt++) {
                failure[0] = null;
                fileApi().download(serverPath, localFile, new FileDownloadListener() {
                    @Override
                    public void onDownloadFinished(String localFilePath) {
                        listener.onFileDownloadFinished(logId, localFilePath);
                    }

                    @Override
                    public void onDownloadError(FileApiError error) {
                        failure[0] = error.getMessage();
                    }

                    @Override
                    public void onDownloadProgress(int progressPercent) {
                        if (progressListener != null) progressListener.onFileDownloadProgress(logId, progressPercent);
                    }
                });
                if (failure[0] == null) {
                    return;
                }
            }
            listener.onFileDownloadFailed(logId, failure[0]);
        });
    }
}
