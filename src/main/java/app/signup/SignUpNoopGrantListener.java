/*
 * Permission callback for the sign-up activity that ignores a grant, leaving permissionGranted
 * untouched, and finishes the activity on rejection.
 */
package app.signup;

import com.iftalab.runtimepermission.AppPermissionListener;
import com.elvalio.itelmobiledialer.signup.SignUpActivity;

public class SignUpNoopGrantListener implements AppPermissionListener {
    public final SignUpActivity activity;

    public SignUpNoopGrantListener(SignUpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPermissionGranted() {
        // Nothing to do when the permission is granted.
    }

    @Override
    public void onPermissionRejected() {
        activity.finish();
    }
}
