/*
 * Receives an upload's progress percent, keyed by the message's call id.
 */
package com.elvalio.itelmobiledialer.signalling.fileInterfaces;

public interface FileUploadProgressListener {
    void onFileUploadProgress(String callId, int percent);
}
