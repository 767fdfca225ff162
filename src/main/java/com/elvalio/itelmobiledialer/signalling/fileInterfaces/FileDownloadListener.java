/*
 * Reports a download's end by log id: the local path or a failure reason.
 */
package com.elvalio.itelmobiledialer.signalling.fileInterfaces;

public interface FileDownloadListener {
    void onFileDownloadFinished(String logId, String localPath);

    void onFileDownloadFailed(String logId, String reason);
}
