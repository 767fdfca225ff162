/*
 * Receives a download's progress percent, keyed by its log id.
 */
package com.elvalio.itelmobiledialer.signalling.fileInterfaces;

public interface FileDownloadProgressListener {
    void onFileDownloadProgress(String logId, int percent);
}
