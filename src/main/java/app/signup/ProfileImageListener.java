/*
 * Handles the profile image download for the profile update activity. A finished download and a
 * failed download both mark the image load as ended and take 30 off the activity's pending
 * progress. Each then asks the activity whether loading is complete and, if so, runs its
 * completion step. A finished download also decodes the file, scaled to the image view's current
 * width and height, into that view. Progress updates are only logged.
 */
package app.signup;

import android.util.Log;

import common.app.core.imaging.BitmapLoader;

import com.elvalio.api.fileApi.FileApiError;
import com.elvalio.api.fileApi.fileApiInterfaces.FileDownloadListener;
import com.elvalio.itelmobiledialer.signup.ProfileInfoUpdateActivity;

public class ProfileImageListener implements FileDownloadListener {
    public final ProfileInfoUpdateActivity activity;

    public ProfileImageListener(ProfileInfoUpdateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDownloadFinished(String localFilePath) {
        ProfileInfoUpdateActivity.onProfileImageLoadEnded(activity);
        activity.pendingProgress -= 30;
        activity.profileImageView.setImageBitmap(BitmapLoader.decodeScaledBitmap(localFilePath,activity.profileImageView.getWidth(),activity.profileImageView.getHeight()));
        // The check comes after the decrement so that the image's share of pending progress has
        // already been removed when completion is judged.
        if (ProfileInfoUpdateActivity.isLoadingComplete(activity)) {
            ProfileInfoUpdateActivity.onLoadingComplete(activity);
        }
    }

    @Override
    public void onDownloadError(FileApiError error) {
        ProfileInfoUpdateActivity.onProfileImageLoadEnded(activity);
        Log.i("profileInfo", error.getMessage());
        activity.pendingProgress -= 30;
        if (ProfileInfoUpdateActivity.isLoadingComplete(activity)) {
            ProfileInfoUpdateActivity.onLoadingComplete(activity);
        }
    }

    @Override
    public void onDownloadProgress(int progressPercent) {
        Log.i("profileInfo", "Profile Image Download Progress =" + progressPercent);
    }
}
