/*
 * Stub: the runtime-permission library's callback, which no registry serves.
 */
package com.iftalab.runtimepermission;

public interface AppPermissionListener {
    void onPermissionGranted();

    void onPermissionRejected();
}
