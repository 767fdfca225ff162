package com.elvalio.itelmobiledialer.signalling.fileInterfaces;

import com.elvalio.itelmobiledialer.signalling.message.IMInfo;

/**
 * How an upload ended. number is the one-to-one peer and groupId the group (one of them empty);
 * imInfo is the message being retried, null on a first attempt.
 */
public interface FileUploadListener {
    void onFileUploadFinished(String number, String groupId, String serverPath, String caption, String callId, int mediaType, IMInfo imInfo);

    void onFileUploadFailed(String number, String groupId, String filePath, String caption, String callId, int mediaType, IMInfo imInfo);
}
