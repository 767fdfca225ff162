/*
 * Sends a file message, or a retry of one, through the service's SIP provider and handles the
 * cases where it can't be sent. run first makes sure the provider is registered and published. It
 * then reads the message's id, scheduled time, delete timeout and quote data from the message
 * table by call id. An empty to sends to fallbackTo with a false flag, a non-empty one sends to to
 * with a true flag, and a group profile picture call id only broadcasts the image path. When
 * isFile is false the message is marked failed and its upload may be retried.
 */
package com.elvalio.itelmobiledialer.service

import android.content.Intent
import android.text.TextUtils
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.sqlite.db.SupportSQLiteStatement

import common.app.core.transfer.FileTransfer
import common.app.core.data.repository.FileUploadTracker
import app.util.FileNames
import common.app.core.prefs.AccountInfo

import com.elvalio.itelmobiledialer.appDatabase.AppDatabase
import com.elvalio.itelmobiledialer.signalling.SIPProvider
import com.elvalio.itelmobiledialer.signalling.message.IMInfo
import com.elvalio.itelmobiledialer.signalling.sipUtil.ByteArray
import com.elvalio.itelmobiledialer.util.DebugLog
import com.elvalio.material.R

/**
 * A non-null imInfo takes the retry path, whose bodies use the fixed sendFILE template with
 * imInfo.timestamp; a null imInfo takes the first-attempt path, which sends fileStr.
 */
class SendMessageTask(
    private val service: DialerService,
    private val to: String,
    private val imInfo: IMInfo?,
    private val callId: String?,
    private val isFile: Boolean,
    private val caption: String?,
    private val filePath: String?,
    private val mediaType: Int,
    private val fromId: String?,
    private val fallbackTo: String?
) : Runnable {

    override fun run() {
        // Without a provider nothing is sent; the message is saved as pending under callId and run
        // ends here.
        if (DialerService.getSipProvider(service) == null) {
            FileNames.savePending(imInfo, callId)
            return
        }

        // If either the registration flag or the publish flag is unset, the task re-registers with
        // 60 as the argument and republishes presence before any send.
        if (DialerService.getSipProvider(service) != null && (!SIPProvider.registrationFlag || !SIPProvider.publishFlag)) {
            DialerService.getSipProvider(service).registration(60)
            // An available service publishes its stored presence status; otherwise it publishes
            // "offline" with the same status message.
            if (service.isAvailable()) {
                DialerService.getSipProvider(service).publish(AccountInfo.getPresenceStatus(), AccountInfo.getStatusMessage())
            } else {
                DialerService.getSipProvider(service).publish("offline", AccountInfo.getStatusMessage())
            }
            try {
                // Waits 500 ms after registering and publishing before going on; an interrupt is
                // only printed and the send continues.
                Thread.sleep(500)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // When the service is unavailable, any queued presenceRunnable is removed before a new
            // one is posted 15000 ms later, so this path leaves at most one pending.
            if (!service.isAvailable()) {
                try {
                    DialerService.getHandler(service).removeCallbacks(service.presenceRunnable)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                DialerService.getHandler(service).postDelayed(service.presenceRunnable, 15000)
            }
        }

        // These three lookups key on callId on both paths. The delete timeout is narrowed to Short
        // for futureMessage.
        val msgId = AppDatabase.getInstance().messageDao().getMessageId(callId)
        val futureMsgTime = AppDatabase.getInstance().messageDao().getFutureTime(callId)
        val toDeleteEpoch = AppDatabase.getInstance().messageDao().getDeleteTimeout(callId).toShort()
        var hasQuoteMsg = false
        // The quote source is imInfo.callID when imInfo is set, otherwise callId. A stored message
        // there with a non-empty quoteCallId turns the non-edit sends below into quote sends.
        val originalQuoteCallId = if (imInfo == null) callId else imInfo.callID
        val originalQuoteMessage = AppDatabase.getInstance().messageDao().getMessage(originalQuoteCallId)
        var fileStr: String

        if (!TextUtils.isEmpty(originalQuoteMessage?.quoteCallId)) {
            hasQuoteMsg = true
        }

        fileStr = ""
        // With a caption, the path and caption are joined by ":::::", e.g. "/a/b.jpg" and "hi"
        // give "sendFILE:{{{/a/b.jpg:::::hi}}}". Without a caption, any ":::::" is stripped from
        // the path, so "/a:::::b" gives "sendFILE:{{{/ab}}}". fileStr stays empty when isFile is
        // false.
        if (isFile) {
            fileStr = if (!TextUtils.isEmpty(caption)) {
                "sendFILE:{{{" + filePath + ":::::" + caption + "}}}"
            } else {
                val pathWithoutSeparators = filePath!!.replace(":::::", "")
                "sendFILE:{{{$pathWithoutSeparators}}}"
            }
        }

        // With an empty to, the message goes to fallbackTo, and every SIP call in this branch gets
        // false where the non-empty branch passes true.
        if (to.isEmpty()) {
            if (isFile) {
                val imiCallId = if (imInfo == null) callId else imInfo.callID
                // The stored message's date in epoch milliseconds becomes the sent time for a
                // plain first-attempt send; a stored row for this call id is required here.
                val sentTime = AppDatabase.getInstance().messageDao().getMessage(imiCallId).date.getTime()
                // The upload is registered with FileUploadTracker under the same call id before
                // any SIP call is made.
                FileUploadTracker.instance.register(if (imInfo == null) callId else imInfo.callID)
                if (imInfo != null) {
                    // The first match wins: an edit with a quote (non-empty qcid and non-zero
                    // editCount), then a plain edit, then a quote of the stored message, then a
                    // scheduled send when futureMsgTime is positive, otherwise a plain message.
                    if (!TextUtils.isEmpty(imInfo.qcid) && imInfo.editCount != 0) {
                        DialerService.getSipProvider(service).editMessageQuote(
                            fallbackTo,
                            """sendFILE:{{{${filePath}:::::caption{{}},fileType{{text/plain}},zipped{{true}}}}}MTSIMI${imInfo.timestamp}""",
                            imInfo.callID,
                            imInfo.timestamp, imInfo.editCount, false, mediaType,
                            ByteArray(if (imInfo.orgMsg.length >= 110 && !imInfo.orgMsg.toString().startsWith("sendFILE:{{{")) {
                                imInfo.orgMsg.toString().substring(100)
                            } else {
                                imInfo.orgMsg.toString()
                            }),
                            imInfo.msgOriginator, imInfo.qcid, "", fromId, msgId
                        )
                    } else {
                        if (imInfo.editCount != 0) {
                            DialerService.getSipProvider(service).editMessage(
                                fallbackTo,
                                """sendFILE:{{{${filePath}:::::caption{{}},fileType{{text/plain}},zipped{{true}}}}}MTSIMI${imInfo.timestamp}""",
                                imInfo.callID,
                                imInfo.timestamp, imInfo.editCount, false, mediaType, fromId, msgId
                            )
                        } else {
                            if (hasQuoteMsg) {
                                DialerService.getSipProvider(service).messageQuote(
                                    fallbackTo,
                                    """sendFILE:{{{${filePath}:::::caption{{}},fileType{{text/plain}},zipped{{true}}}}}MTSIMI${imInfo.timestamp}""",
                                    false, fromId, mediaType,
                                    ByteArray(if (originalQuoteMessage!!.quoteContent.length >= 110 && !originalQuoteMessage.quoteContent.startsWith("sendFILE:{{{")) {
                                        originalQuoteMessage.quoteContent.substring(100)
                                    } else {
                                        originalQuoteMessage.quoteContent
                                    }),
                                    originalQuoteMessage.quoteOriginator,
                                    originalQuoteMessage.quoteCallId,
                                    "", msgId
                                )
                            } else if (futureMsgTime > 0) {
                                DialerService.getSipProvider(service).futureMessage(
                                    fallbackTo,
                                    """sendFILE:{{{${filePath}:::::caption{{}},fileType{{text/plain}},zipped{{true}}}}}MTSIMI${imInfo.timestamp}""",
                                    futureMsgTime, false, toDeleteEpoch, fromId, mediaType
                                )
                            } else {
                                // -1 stands in for the send time on retries; the first-attempt
                                // path passes sentTime.
                                DialerService.getSipProvider(service).message(
                                    fallbackTo,
                                    """sendFILE:{{{${filePath}:::::caption{{}},fileType{{text/plain}},zipped{{true}}}}}MTSIMI${imInfo.timestamp}""",
                                    false, fromId, mediaType, -1, msgId
                                )
                            }
                        }
                    }
                } else {
                    // First attempts send the prebuilt fileStr and follow the same order of
                    // choice: quote, then scheduled, then plain.
                    if (hasQuoteMsg) {
                        DialerService.getSipProvider(service).messageQuote(
                            fallbackTo, fileStr, false, fromId, mediaType,
                            ByteArray(if (originalQuoteMessage!!.quoteContent.length >= 110 && !originalQuoteMessage.quoteContent.startsWith("sendFILE:{{{")) {
                                originalQuoteMessage.quoteContent.substring(100)
                            } else {
                                originalQuoteMessage.quoteContent
                            }),
                            originalQuoteMessage.quoteOriginator,
                            originalQuoteMessage.quoteCallId,
                            "", msgId
                        )
                    } else if (futureMsgTime > 0) {
                        DialerService.getSipProvider(service).futureMessage(
                            fallbackTo, fileStr, futureMsgTime, false, toDeleteEpoch, fromId, mediaType
                        )
                    } else {
                        // Unlike a retry, a plain first attempt passes the stored sentTime.
                        DialerService.getSipProvider(service).message(
                            fallbackTo, fileStr, false, fromId, mediaType, sentTime, msgId
                        )
                    }
                }
            } else {
                // Reached when isFile is false. The message row for this call id gets status 404,
                // with null bound when there is no call id.
                val failedCallId = if (imInfo == null) callId else imInfo.callID
                // mark the message as failed (status 404)
                val messageDao = AppDatabase.getInstance().messageDao()
                messageDao.database.assertNotSuspendingTransaction()
                // The DAO's shared statement must be released in finally even if the update
                // throws, so later callers can acquire it again. The update runs in its own
                // transaction.
                val statement: SupportSQLiteStatement = messageDao.failedStatusStatement.acquire()
                statement.bindLong(1, 404)
                if (failedCallId == null) {
                    statement.bindNull(2)
                } else {
                    statement.bindString(2, failedCallId)
                }
                messageDao.database.beginTransaction()
                try {
                    statement.executeUpdateDelete()
                    messageDao.database.setTransactionSuccessful()
                } finally {
                    messageDao.database.endTransaction()
                    messageDao.failedStatusStatement.release(statement)
                }
                // Only first attempts show the failure toast; retries fail silently.
                if (imInfo == null) {
                    Toast.makeText(service, R.string.sorry_file_sending_failed, Toast.LENGTH_SHORT).show()
                }
                // A retry within the limit starts a new upload. For a group, the receiver goes in
                // the second slot and the sender is empty; otherwise the receiver goes in the
                // first slot and the second is empty.
                if (imInfo != null && imInfo.isInRetryLimit) {
                    val sender = if (imInfo.isGroup) "" else imInfo.receiver
                    val rcv = if (imInfo.isGroup) imInfo.receiver else ""
                    val retryFilePath = imInfo.filePath
                    FileTransfer.retryUpload(sender, rcv, retryFilePath, "", callId, mediaType, imInfo, service, service)
                }
            }
        } else {

            // A group profile picture call id is never sent as a message. The task broadcasts the
            // image path, or "FAILED" when isFile is false, and returns. This check is made only
            // when to is non-empty.
            if (!TextUtils.isEmpty(callId) && callId!!.startsWith("GROUP_PROFILE_PICTURE_INDICATOR")) {
                val fileName = filePath
                val context = service
                if (isFile) {
                    DebugLog.log("FileName $fileName")
                    val intent = Intent("com.elvalio.itelmobiledialer.messageintent")
                    intent.putExtra("GROUP_CHAT_GROUP_IMAGE_PATH", fileName)
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                } else {
                    val intent =
                        Intent("com.elvalio.itelmobiledialer.messageintent")
                    intent.putExtra("GROUP_CHAT_GROUP_IMAGE_PATH", "FAILED")
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                }
                return
            }

            // Same choice as the empty-recipient branch, but addressed to to with true as the
            // flag.
            if (isFile) {
                val imiCallId = if (imInfo == null) callId else imInfo.callID
                val sentTime = AppDatabase.getInstance().messageDao().getMessage(imiCallId).date.getTime()

                FileUploadTracker.instance.register(if (imInfo == null) callId else imInfo.callID)
                if (imInfo != null) {
                    if (!TextUtils.isEmpty(imInfo.qcid) && imInfo.editCount != 0) {
                        DialerService.getSipProvider(service).editMessageQuote(
                            to,
                            """sendFILE:{{{${filePath}:::::caption{{}},fileType{{text/plain}},zipped{{true}}}}}MTSIMI${imInfo.timestamp}""",
                            imInfo.callID,
                            imInfo.timestamp, imInfo.editCount, true, mediaType,
                            ByteArray(if (imInfo.orgMsg.length >= 110 && !imInfo.orgMsg.toString().startsWith("sendFILE:{{{")) {
                                imInfo.orgMsg.toString().substring(100)
                            } else {
                                imInfo.orgMsg.toString()
                            }),
                            imInfo.msgOriginator, imInfo.qcid, "", fromId, msgId
                        )
                    } else {
                        if (imInfo.editCount != 0) {
                            DialerService.getSipProvider(service).editMessage(
                                to,
                                """sendFILE:{{{${filePath}:::::caption{{}},fileType{{text/plain}},zipped{{true}}}}}MTSIMI${imInfo.timestamp}""",
                                imInfo.callID,
                                imInfo.timestamp, imInfo.editCount, true, mediaType, fromId, msgId
                            )
                        } else {
                            if (hasQuoteMsg) {
                                DialerService.getSipProvider(service).messageQuote(
                                    to,
                                    """sendFILE:{{{${filePath}:::::caption{{}},fileType{{text/plain}},zipped{{true}}}}}MTSIMI${imInfo.timestamp}""",
                                    true, fromId, mediaType,
                                    ByteArray(if (originalQuoteMessage!!.quoteContent.length >= 110 && !originalQuoteMessage.quoteContent.startsWith("sendFILE:{{{")) {
                                        originalQuoteMessage.quoteContent.substring(100)
                                    } else {
                                        originalQuoteMessage.quoteContent
                                    }),
                                    originalQuoteMessage.quoteOriginator,
                                    originalQuoteMessage.quoteCallId,
                                    "", msgId
                                )
                            } else if (futureMsgTime > 0) {
                                DialerService.getSipProvider(service).futureMessage(
                                    to,
                                    """sendFILE:{{{${filePath}:::::caption{{}},fileType{{text/plain}},zipped{{true}}}}}MTSIMI${imInfo.timestamp}""",
                                    futureMsgTime, true, toDeleteEpoch, fromId, mediaType
                                )
                            } else {
                                // As in the empty-recipient branch, retries pass -1 here, while
                                // the first attempt below passes sentTime.
                                DialerService.getSipProvider(service).message(
                                    to,
                                    """sendFILE:{{{${filePath}:::::caption{{}},fileType{{text/plain}},zipped{{true}}}}}MTSIMI${imInfo.timestamp}""",
                                    true, fromId, mediaType, -1, msgId
                                )
                            }
                        }
                    }
                } else {
                    if (hasQuoteMsg) {
                        DialerService.getSipProvider(service).messageQuote(
                            to, fileStr, true, fromId, mediaType,
                            ByteArray(if (originalQuoteMessage!!.quoteContent.length >= 110 && !originalQuoteMessage.quoteContent.startsWith("sendFILE:{{{")) {
                                originalQuoteMessage.quoteContent.substring(100)
                            } else {
                                originalQuoteMessage.quoteContent
                            }),
                            originalQuoteMessage.quoteOriginator,
                            originalQuoteMessage.quoteCallId,
                            "", msgId
                        )
                    } else if (futureMsgTime > 0) {
                        DialerService.getSipProvider(service).futureMessage(
                            to, fileStr, futureMsgTime, true, toDeleteEpoch, fromId, mediaType
                        )
                    } else {
                        DialerService.getSipProvider(service).message(
                            to, fileStr, true, fromId, mediaType, sentTime, msgId
                        )
                    }
                }
            } else {
                // Same failure handling as the empty-recipient branch: status 404, a toast for
                // first attempts, and an upload retry while imInfo is within its retry limit.
                val failedCallId = if (imInfo == null) callId else imInfo.callID
                // mark the message as failed (status 404)
                val messageDao = AppDatabase.getInstance().messageDao()
                messageDao.database.assertNotSuspendingTransaction()
                val statement: SupportSQLiteStatement = messageDao.failedStatusStatement.acquire()
                statement.bindLong(1, 404)
                if (failedCallId == null) {
                    statement.bindNull(2)
                } else {
                    statement.bindString(2, failedCallId)
                }
                messageDao.database.beginTransaction()
                try {
                    statement.executeUpdateDelete()
                    messageDao.database.setTransactionSuccessful()
                } finally {
                    messageDao.database.endTransaction()
                    messageDao.failedStatusStatement.release(statement)
                }
                if (imInfo == null) {
                    Toast.makeText(service, R.string.sorry_file_sending_failed, Toast.LENGTH_SHORT).show()
                }
                // The sender and receiver slots follow the same group rule as above.
                if (imInfo != null && imInfo.isInRetryLimit) {
                    val sender = if (imInfo.isGroup) "" else imInfo.receiver
                    val rcv = if (imInfo.isGroup) imInfo.receiver else ""
                    val retryFilePath = imInfo.filePath
                    FileTransfer.retryUpload(sender, rcv, retryFilePath, "", callId, mediaType, imInfo, service, service)
                }
            }

        }
    }
}
