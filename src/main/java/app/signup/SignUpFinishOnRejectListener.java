/*
 * Permission callback for the sign-up activity: a grant sets the activity's permissionGranted
 * flag, and a rejection closes the activity by finishing it.
 */
package app.signup;

import com.iftalab.runtimepermission.AppPermissionListener;
import com.elvalio.itelmobiledialer.signup.SignUpActivity;

public class SignUpFinishOnRejectListener implements AppPermissionListener {
    public final SignUpActivity activity;

    public SignUpFinishOnRejectListener(SignUpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPermissionGranted() {
        this.activity.permissionGranted = true;
    }

    @Override
    public void onPermissionRejected() {
        activity.finish();
    }
}
