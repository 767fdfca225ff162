/*
 * Turns message bags and string-array parameters into SIP provider calls that send, edit and
 * schedule messages and change group names and members, and into file uploads and downloads. Many
 * send and edit paths share one pattern: drop an invalid bag, take the default account id unless
 * the bag carries one, refuse a peer equal to the own number with a toast, then call the provider,
 * some through AsyncRunner. The array-based upload and the download also write a status code for
 * the message's log id into the message table. A synchronized list of quote entries is kept
 * alongside and can be searched, tagged and filtered by peer.
 */
package app.dialer.session;

import android.text.TextUtils;
import android.util.Log;

import androidx.sqlite.db.SupportSQLiteStatement;

import util.async.AsyncRunner;
import common.app.core.prefs.AccountInfo;
import app.util.FileNames;
import common.app.core.data.dao.MessageDao;
import common.app.core.imaging.BitmapLoader;
import common.app.core.utils.PhoneFormat;
import common.app.core.transfer.FileTransfer;

import com.elvalio.itelmobiledialer.appDatabase.AppDatabase;
import com.elvalio.itelmobiledialer.service.dialerService.MessageBag;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.fileInterfaces.FileDownloadListener;
import com.elvalio.itelmobiledialer.signalling.fileInterfaces.FileDownloadProgressListener;
import com.elvalio.itelmobiledialer.signalling.fileInterfaces.FileUploadListener;
import com.elvalio.itelmobiledialer.signalling.fileInterfaces.FileUploadProgressListener;
import com.elvalio.itelmobiledialer.signalling.sipUtil.ByteArray;
import com.elvalio.itelmobiledialer.signalling.sipUtil.TaggedLogger;
import com.elvalio.itelmobiledialer.util.ToastUtil;
import com.elvalio.material.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessageSender
{
    /**
     * Created lazily by getInstance on the first call; every later call returns the same object.
     */
    public static MessageSender instance;
    /**
     * Never assigned in this class, so it has to be set before any send, edit or group method
     * runs, since they call it directly or from an AsyncRunner task.
     */
    public SIPProvider provider;
    /**
     * Collections.synchronizedList locks on the list itself, so the synchronized blocks below make
     * multi-step reads and rewrites atomic against other list operations.
     */
    public final List<QuoteEntry> quotes;

    public static MessageSender getInstance()
    {
        if (instance == null)
            instance = new MessageSender();
        return instance;
    }

    public MessageSender() {
        new TaggedLogger("messageQuote");
        this.quotes = Collections.synchronizedList(new ArrayList());
    }

    /**
     * Returns the position of the first entry whose id equals id ignoring case; for example "AB1"
     * matches an entry "ab1". Entries with a null id are skipped, and an empty or null id, or no
     * match, gives -1.
     */
    public int indexOfId(String id) {
        if (TextUtils.isEmpty(id)) {
            return -1;
        }

        synchronized (this.quotes) {
            for (int i = 0; i < this.quotes.size(); ++i) {
                if ((this.quotes.get(i)).id != null && (this.quotes.get(i)).id.equalsIgnoreCase(id)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * index is a list index such as indexOfId returns, not a quote id. An out-of-range index throws
     * IndexOutOfBoundsException.
     */
    public void setTag(String tag, int index) {
        synchronized (this.quotes) {
            (this.quotes.get(index)).tag = tag;
        }
    }

    public void sendMessage(MessageBag bag) {
        if (!bag.isValid()) {
            return;
        }

        // The normalized number is used only for the self check; the provider receives the number
        // exactly as the bag holds it.
        String peer = PhoneFormat.normalizeNumber(bag.getNumber());
        int accountId = PhoneFormat.getDefaultAccountId();

        if (bag.hasAccountId()) {
            accountId = bag.getAccountId();
        }

        if (!peer.equals(AccountInfo.getMyNumber())) {
            provider.message(bag.getNumber(), bag.getMessage(), false, accountId, bag.getMessageType());
        } else {
            ToastUtil.showToast(AsyncRunner.getString(R.string.you_shall_not_be_able_send_message_to_yourself));
        }
    }

    /**
     * Targets the bag's normalized group id instead of a number, passes true where sendMessage
     * passes false, and has no own-number check.
     */
    public void sendIncomingMessage(MessageBag bag) {
        if (!bag.isValid()) {
            return;
        }

        int accountId = PhoneFormat.getDefaultAccountId();
        if (bag.hasAccountId()) {
            try {
                accountId = bag.getAccountId();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.provider.message(PhoneFormat.normalizeNumber(bag.getGroupId()), bag.getMessage(), true, accountId, bag.getMessageType());
    }

    public void editMessage(MessageBag bag) {
        if (!bag.isValid()) {
            return;
        }

        String peer = PhoneFormat.normalizeNumber(bag.getNumber());
        int accountId = PhoneFormat.getDefaultAccountId();
        if (bag.hasAccountId()) {
            accountId = bag.getAccountId();
        }

        if (!peer.equals(AccountInfo.getMyNumber())) {
            // accountId is reassigned above, so it is copied into an effectively final local the
            // lambda can capture; the edit itself runs later on AsyncRunner, not on the caller's
            // thread.
            int id = accountId;
            AsyncRunner.execute(() -> this.provider.editMessage(peer, bag.getMessage(), bag.getCallId(), bag.getEditType(), bag.getEditTime(), bag.isGroup(), id, null, bag.getMessageType()));
        } else {
            ToastUtil.showToast(AsyncRunner.getString(R.string.you_shall_not_be_able_send_message_to_yourself));
        }
    }

    public void editQuotedMessage(MessageBag bag) {
        if (!bag.isValid()) {
            return;
        }

        String peer = PhoneFormat.normalizeNumber(bag.getNumber());
        int accountId = PhoneFormat.getDefaultAccountId();

        if (bag.hasAccountId()) {
            accountId = bag.getAccountId();
        }

        if (!peer.equals(AccountInfo.getMyNumber())) {
            // Concatenating an empty string turns a null quoted message into the text "null"
            // before it becomes a ByteArray; editIncomingQuotedMessage passes the value unchanged.
            this.provider.editMessageQuote(peer, bag.getMessage(), bag.getCallId(), bag.getEditType(), bag.getEditTime(), false, accountId, new ByteArray(bag.getQuotedMessage() + ""), bag.getQuotedCallId(), bag.getQuotedNumber(), "", null, bag.getMessageType());
        } else {
            ToastUtil.showToast(AsyncRunner.getString(R.string.you_shall_not_be_able_send_message_to_yourself));
        }
    }

    public void editIncomingQuotedMessage(MessageBag bag) {
        if (!bag.isValid()) {
            return;
        }

        // The normalized group id is both the edit target and the value compared with the own
        // number.
        String peer = PhoneFormat.normalizeNumber(bag.getGroupId());
        int accountId = PhoneFormat.getDefaultAccountId();

        if (bag.hasAccountId()) {
            accountId = bag.getAccountId();
        }

        if (!peer.equals(AccountInfo.getMyNumber())) {
            this.provider.editMessageQuote(peer, bag.getMessage(), bag.getCallId(), bag.getEditType(), bag.getEditTime(), true, accountId, new ByteArray(bag.getQuotedMessage()), bag.getQuotedCallId(), bag.getQuotedNumber(), "", null, bag.getMessageType());
        } else {
            ToastUtil.showToast(AsyncRunner.getString(R.string.you_shall_not_be_able_send_message_to_yourself));
        }
    }

    public void editIncomingMessage(MessageBag bag) {
        if (!bag.isValid()) {
            return;
        }

        int accountId = PhoneFormat.getDefaultAccountId();
        if (bag.hasAccountId()) {
            accountId = bag.getAccountId();
        }

        final int id = accountId;
        // Unlike sendIncomingMessage, the group id reaches the provider without normalization; the
        // call runs on AsyncRunner with the copied account id.
        AsyncRunner.execute(() -> this.provider.editMessage(bag.getGroupId(), bag.getMessage(), bag.getCallId(), bag.getEditType(), bag.getEditTime(), true, id, null, bag.getMessageType()));
    }

    /**
     * param holds the target at index 0, a value at index 1 and an optional account id at index 2.
     * The account id is parsed before the target is checked, so a non-numeric third element throws
     * NumberFormatException even when the call would be skipped. A non-empty target needs at least
     * two elements.
     */
    public void changeGroupName(String[] param) {
        int id = PhoneFormat.getDefaultAccountId();

        if (param != null && param.length >= 3) {
            id = Integer.parseInt(param[2]);
        }

        if (param == null || param[0] == null || param[0].length() == 0) {
            return;
        }

        this.provider.changeGroupName(param[0], param[1], "1", id);
    }

    /**
     * Same parameter layout and checks as changeGroupName, forwarded to addGroupMembers.
     */
    public void addGroupMembers(String[] param) {
        int id = PhoneFormat.getDefaultAccountId();

        if (param != null && param.length >= 3) {
            id = Integer.parseInt(param[2]);
        }

        if (param == null || param[0] == null || param[0].length() == 0) {
            return;
        }

        this.provider.addGroupMembers(param[0], param[1], "1", id);
    }

    /**
     * Same parameter layout and checks as changeGroupName, forwarded to removeGroupMembers.
     */
    public void removeGroupMembers(String[] param) {
        int id = PhoneFormat.getDefaultAccountId();

        if (param != null && param.length >= 3) {
            id = Integer.parseInt(param[2]);
        }

        if (param == null || param[0] == null || param[0].length() == 0) {
            return;
        }

        this.provider.removeGroupMembers(param[0], param[1], "1", id);
    }

    public void sendQuotedMessage(MessageBag bag) {
        if (!bag.isValid()) {
            return;
        }

        String peer = PhoneFormat.normalizeNumber(bag.getNumber());
        int accountId = PhoneFormat.getDefaultAccountId();

        if (bag.hasAccountId()) {
            accountId = bag.getAccountId();
        }

        if (!peer.equals(AccountInfo.getMyNumber())) {
            // Unlike sendMessage, the provider receives the normalized number here.
            this.provider.messageQuote(peer, bag.getMessage(), false, accountId, new ByteArray(bag.getQuotedMessage()), bag.getQuotedCallId(), bag.getQuotedNumber(), "", bag.getMessageType());
        } else {
            ToastUtil.showToast(AsyncRunner.getString(R.string.you_shall_not_be_able_send_message_to_yourself));
        }
    }

    public void sendIncomingQuotedMessage(MessageBag bag) {
        if (!bag.isValid()) {
            return;
        }

        String peer = PhoneFormat.normalizeNumber(bag.getGroupId());
        int accountId = PhoneFormat.getDefaultAccountId();

        if (bag.hasAccountId()) {
            accountId = bag.getAccountId();
        }

        // Sends only when the quoted text is non-empty; with no quote it shows the same toast the
        // self checks use. This path has no own-number check.
        if (!TextUtils.isEmpty(bag.getQuotedMessage())) {
            this.provider.messageQuote(peer, bag.getMessage(), true, accountId, new ByteArray(bag.getQuotedMessage()), bag.getQuotedCallId(), bag.getQuotedNumber(), "", bag.getMessageType());
        } else {
            ToastUtil.showToast(AsyncRunner.getString(R.string.you_shall_not_be_able_send_message_to_yourself));
        }
    }

    /**
     * Keeps only entries whose peer is set and differs from peer ignoring case, so entries with a
     * null peer are dropped as well. For example, peers [A, b, null, c] filtered by "B" leave [A,
     * c].
     */
    public void removeQuotesByPeer(String peer) {
        synchronized (this.quotes) {
            final List<QuoteEntry> newQuotes = new ArrayList();

            for (int i = 0; i < this.quotes.size(); ++i) {
                Log.e("det", "" + this.quotes.get(i).peer + " : " + peer);
                if ((this.quotes.get(i)) != null && (this.quotes.get(i)).peer != null && !(this.quotes.get(i)).peer.equalsIgnoreCase(peer)) {
                    newQuotes.add(this.quotes.get(i));
                }
            }
            // Clearing and refilling happen under the list lock, so no other list operation sees
            // the list empty or half filled.
            this.quotes.clear();
            this.quotes.addAll(newQuotes);
        }
    }

    /**
     * Unlike the send methods, an invalid bag here shows an error toast. Null fields become empty
     * strings, and the account id is formatted as text and parsed back, giving the bag's id or the
     * default.
     */
    public void uploadFile(MessageBag bag, FileUploadListener listener, FileUploadProgressListener progressListener) {
        if (!bag.isValid()) {
            ToastUtil.showErrorToast(AsyncRunner.getString(R.string.error_file_path_not_resolved));
            return;
        }

        FileTransfer.upload(bag.getNumber() == null ? "" : bag.getNumber(),
                bag.getGroupId() == null ? "" : bag.getGroupId(),
                bag.getFilePath() == null ? "" : bag.getFilePath(),
                bag.getCaption() == null ? "" : bag.getCaption(),
                bag.getCallId() == null ? "" : bag.getCallId(),
                Integer.parseInt(bag.hasAccountId() ? (bag.getAccountId() + "") : (PhoneFormat.getDefaultAccountId() + "")),
                null,
                listener,
                progressListener);
    }

    /**
     * param holds callerId, groupId, local file path and log id, then an optional caption and
     * account id. With at least four elements but any of the first four null, nothing is uploaded
     * or reported. A non-numeric account id throws NumberFormatException.
     */
    public void uploadFileFromArray(String[] param,
                                    FileUploadListener listener,
                                    FileUploadProgressListener progressListener) {

        String callerId = null, groupId = null, filePath = null, logId = null, caption = "";
        String accountId = PhoneFormat.getDefaultAccountId() + "";

        if (param != null && param.length >= 4) {
            if (param[0] != null) callerId = param[0];
            if (param[1] != null) groupId = param[1];
            if (param[2] != null) filePath = param[2];
            if (param[3] != null) logId = param[3];
            if (param.length >= 5 && param[4] != null) caption = param[4];
            if (param.length >= 6 && param[5] != null) accountId = param[5];

            AccountInfo.getMyNumber();
            AccountInfo.getAgentId();

            if (callerId != null && groupId != null && filePath != null && logId != null) {
                Log.i("AlexHTTPFileMessage: ",
                        "caption: " + caption +
                                "  filepath:" + filePath +
                                " callerID: " + logId +
                                " groupID: " + groupId);

                final String finalLogId = logId;
                // Status -1 is queued on AsyncRunner, so the upload call does not wait for the
                // write.
                AsyncRunner.execute(() -> updateFileStatusByLogId(-1, finalLogId));

                FileTransfer.upload(callerId, groupId, filePath, caption, logId, Integer.parseInt(accountId), null, listener, progressListener);
            }
        } else {
            ToastUtil.showErrorToast(AsyncRunner.getString(R.string.error_file_path_not_resolved));

            // logId is still null in this branch, so status 404 is written with a null log id.
            final String finalLogId1 = logId;
            AsyncRunner.execute(() -> updateFileStatusByLogId(404, finalLogId1));
        }
    }
    /**
     * Sets status 2 for the log id, resolves the server path and downloads into the download
     * directory only when the target stays inside it. A short array or a target outside the
     * directory gets an error toast and status 404.
     */
    public void downloadFile(String[] param,
                             FileDownloadListener listener,
                             FileDownloadProgressListener progressListener) {

        String callerId = null;
        String groupId = null;
        String filePath = null;
        String logId = null;
        String serverFilePath = null;
        String caption = "";

        // param is [callerId, groupId, localPath, logId, serverPath?]. The server path is read
        // only when the array has a fifth element.
        if (param != null && param.length >= 4) {
            if (param[0] != null) callerId = param[0];
            if (param[1] != null) groupId = param[1];
            if (param[2] != null) filePath = param[2];
            if (param[3] != null) logId = param[3];
            if (param.length >= 5 && param[4] != null) serverFilePath = param[4];

            AccountInfo.getMyNumber();
            AccountInfo.getAgentId();

            if (callerId != null && groupId != null && filePath != null && logId != null) {
                final File fileToDownloadServerToLocal;
                final String serverUrl;
                // the local path may carry its caption after a ":::::" separator
                if(filePath.contains(":::::")){
                    String[] fileUrlAndCaption = filePath.split(":::::");
                    caption = fileUrlAndCaption[1];
                    filePath = fileUrlAndCaption[0];
                }
                final String finalLogId1 = logId;
                AsyncRunner.execute(() -> updateFileStatusByLogId(2, finalLogId1));

                // serverFilePath stays null when the array has only four elements.
                serverUrl = FileNames.resolveServerPath(serverFilePath);
                // The lowercased server path becomes a file name relative to the download
                // directory.
                fileToDownloadServerToLocal =  new File(BitmapLoader.getDownloadDirectory(), serverUrl.toLowerCase());
                // Comparing against the canonical directory rejects targets that resolve outside
                // it. For example, a server path "../x" under /d/dl resolves to /d/x and fails.
                if (!isInsideDirectory(new File(BitmapLoader.getDownloadDirectory(), "."), fileToDownloadServerToLocal)) {
                    ToastUtil.showErrorToast(AsyncRunner.getString(R.string.error_file_path_not_resolved));
                    AsyncRunner.execute(() -> updateFileStatusByLogId(404, finalLogId1));
                    return;
                }

                FileTransfer.download(serverUrl, fileToDownloadServerToLocal, logId, !TextUtils.isEmpty(groupId), listener, progressListener, false, 1);

                final String finalLogId = logId;
                // Status 2 is queued again after download is called, so two writes of the same
                // status surround the transfer call.
                AsyncRunner.execute(() -> updateFileStatusByLogId(2, finalLogId));

                Log.w("AlexHTTPFileMessage: ",
                        "caption: " + caption +
                                " Local filepath:" + filePath +
                                "  Server filepath:" + serverUrl +
                                " callerID: " + logId +
                                " groupID: " + groupId);
            }
        } else {
            ToastUtil.showErrorToast(AsyncRunner.getString(R.string.error_file_path_not_resolved));

            // As in the upload, logId is null here, so 404 is written with a null log id.
            final String finalLogId1 = logId;
            AsyncRunner.execute(() -> updateFileStatusByLogId(404, finalLogId1));
        }
    }

    /**
     * Both paths are made canonical, which resolves "." and ".." segments. A separator is appended
     * to the base so that a sibling such as /d/dl2/f does not pass as inside /d/dl. Any
     * IOException counts as outside.
     */
    private static boolean isInsideDirectory(File directory, File file) {
        try {
            String base = directory.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    // Stores the file transfer status of the message with the given log id.
    private static void updateFileStatusByLogId(int status, String logId) {
        // Uses the DAO's shared update statement directly: the status binds to parameter 1 and the
        // log id to parameter 2, with a null log id bound as SQL NULL.
        MessageDao dao = AppDatabase.getInstance().messageDao();
        dao.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement statement = dao.updateStatusStatement.acquire();
        statement.bindLong(1, status);
        if (logId == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, logId);
        }
        // The finally block ends the transaction and returns the statement to the DAO even when
        // the update throws, so the shared statement is never left acquired.
        dao.database.beginTransaction();
        try {
            statement.executeUpdateDelete();
            dao.database.setTransactionSuccessful();
        } finally {
            dao.database.endTransaction();
            dao.updateStatusStatement.release(statement);
        }
    }

    /**
     * Only warns: shows a toast when param[0] is longer than one character and the file at
     * param[1] is missing, unreadable or empty, and returns normally either way. The file is built
     * inside the condition, so it is checked only once the first tests pass, and param then needs
     * two elements.
     */
    public void validateFileSend(String[] param) {
        File file;
        if (param != null && param[0] != null && param[0].length() > 1 &&
                (!(file = new File(param[1])).exists() || !file.canRead() || file.length() <= 0L)){
            ToastUtil.showToast(AsyncRunner.getString(R.string.sorry_file_sending_failed));
        }
    }
    public void sendFutureMessage(MessageBag bag) {
        if (!bag.isValid()) {
            return;
        }

        String peer = PhoneFormat.normalizeNumber(bag.getNumber());
        int accountId = PhoneFormat.getDefaultAccountId();

        if (bag.hasAccountId()) {
            accountId = bag.getAccountId();
        }

        if (!peer.equals(AccountInfo.getMyNumber())) {
            // The boolean whole flag travels to the provider as a short, 1 for true and 0 for
            // false; as in sendMessage, the raw number is sent.
            final short isWhole = (short) (bag.isWhole() ? 1 : 0);
            this.provider.futureMessage(bag.getNumber(), bag.getMessage(), bag.getScheduledTime(), false, isWhole, bag.getMessageType(), accountId);
        } else {
            ToastUtil.showToast(AsyncRunner.getString(R.string.you_shall_not_be_able_send_message_to_yourself));
        }
    }

    public void sendIncomingFutureMessage(MessageBag bag) {
        if (!bag.isValid()) {
            return;
        }

        int accountId = PhoneFormat.getDefaultAccountId();
        if (bag.hasAccountId()) {
            try {
                accountId = bag.getAccountId();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        final short isWhole = (short) (bag.isWhole() ? 1 : 0);
        // Normalized group id as target, true flag and no self check, as in sendIncomingMessage.
        this.provider.futureMessage(PhoneFormat.normalizeNumber(bag.getGroupId()), bag.getMessage(), bag.getScheduledTime(), true, isWhole, bag.getMessageType(), accountId);
    }

    public void editFutureMessage(MessageBag bag) {
        if (!bag.isValid()) {
            return;
        }

        String peer = PhoneFormat.normalizeNumber(bag.getNumber());
        int accountId = PhoneFormat.getDefaultAccountId();

        if (bag.hasAccountId()) {
            accountId = bag.getAccountId();
        }

        if (!peer.equals(AccountInfo.getMyNumber())) {
            int id = accountId;

            AsyncRunner.execute(() -> {
                // isWhole is read inside the task, so the bag's flag is taken when the task runs,
                // whereas editIncomingFutureMessage reads it on the calling thread.
                int isWhole = (bag.isWhole() ? 1 : 0);
                this.provider.editFutureMessage(peer, bag.getMessage(), bag.getCallId(), bag.getScheduledTime(), bag.getEditType(), bag.getEditTime(), bag.isGroup(), (short) isWhole, bag.getMessageType(), id, null);
            });
        } else {
            ToastUtil.showToast(AsyncRunner.getString(R.string.you_shall_not_be_able_send_message_to_yourself));
        }

    }

    public void editIncomingFutureMessage(MessageBag bag) {
        if (!bag.isValid()) {
            return;
        }

        int accountId = PhoneFormat.getDefaultAccountId();
        if (bag.hasAccountId()) {
            accountId = bag.getAccountId();
        }

        int isWhole = (bag.isWhole() ? 1 : 0);
        final int id = accountId;
        // The group id goes to the provider unnormalized, as in editIncomingMessage.
        AsyncRunner.execute(() ->
                this.provider.editFutureMessage(bag.getGroupId(), bag.getMessage(), bag.getCallId(), bag.getScheduledTime(), bag.getEditType(), bag.getEditTime(), true, (short) isWhole, bag.getMessageType(), id, null)
        );
    }
}
