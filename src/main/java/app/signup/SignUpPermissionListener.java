/*
 * Permission callback for the sign-up activity: a grant sets its permissionGranted flag, while a
 * rejection goes to the activity's static onRequiredPermissionRejected handler instead of
 * finishing it here.
 */
package app.signup;

import com.iftalab.runtimepermission.AppPermissionListener;
import com.elvalio.itelmobiledialer.signup.SignUpActivity;

public class SignUpPermissionListener implements AppPermissionListener {
    public final SignUpActivity activity;

    public SignUpPermissionListener(SignUpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPermissionGranted() {
        activity.permissionGranted = true;
    }

    @Override
    public void onPermissionRejected() {
        SignUpActivity.onRequiredPermissionRejected(activity);
    }
}
