/*
 * Stub: a small working replacement for the maker's file API, which no registry serves.
 */
package com.elvalio.api.fileApi.fileApiInterfaces;

import com.elvalio.api.fileApi.FileApiError;

public interface FileDownloadListener {
    void onDownloadFinished(String localFilePath);

    void onDownloadError(FileApiError error);

    void onDownloadProgress(int progressPercent);
}
