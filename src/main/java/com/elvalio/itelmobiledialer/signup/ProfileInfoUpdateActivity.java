package com.elvalio.itelmobiledialer.signup;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import app.signup.ProfileImageListener;

import com.elvalio.material.R;

import common.app.core.transfer.ProfilePictureDownloader;

/**
 * The profile screen: loads the own picture, showing progress until loading is complete.
 */
public class ProfileInfoUpdateActivity extends Activity {
    public ImageView profileImageView;
    public ProgressBar progressView;
    /** The loading still to come, in percent; the own picture is 30 of it. */
    public int pendingProgress = 30;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_info_update);
        profileImageView = findViewById(R.id.profile_image);
        progressView = findViewById(R.id.profile_progress);
        // Dimmed while its download runs.
        profileImageView.setAlpha(0.5f);
        ProfilePictureDownloader.download(this, null, new ProfileImageListener(this));
    }

    public static void onProfileImageLoadEnded(ProfileInfoUpdateActivity activity) {
        activity.profileImageView.setAlpha(1f);
    }

    public static boolean isLoadingComplete(ProfileInfoUpdateActivity activity) {
        return activity.pendingProgress <= 0;
    }

    public static void onLoadingComplete(ProfileInfoUpdateActivity activity) {
        activity.progressView.setVisibility(View.GONE);
    }
}
