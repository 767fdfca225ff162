/*
 * Tests contact loading and file transfer in a Robolectric app. PhoneProvider serves the static
 * rows as the phone's contacts, so contactsLoad can change the contacts between two loads and
 * check what ContactDao then holds. The test class is also the transfer listener. Each callback
 * writes into results, keyed by "upload", "upload failed" or the download's log id. The tests poll
 * that map with waitFor until the keys they expect appear.
 */
package app.contacts;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.*;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.DialerTestBase;
import com.elvalio.itelmobiledialer.appDatabase.AppDatabase;
import com.elvalio.itelmobiledialer.signalling.fileInterfaces.FileDownloadListener;
import com.elvalio.itelmobiledialer.signalling.fileInterfaces.FileUploadListener;
import com.elvalio.itelmobiledialer.signalling.message.IMInfo;

import common.app.core.data.dao.ContactDao;
import common.app.core.prefs.AccountInfo;
import common.app.core.transfer.FileTransfer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;

public class DataTest extends DialerTestBase implements FileUploadListener, FileDownloadListener {
    /**
     * Static because Robolectric builds the PhoneProvider instance, which has no reference to the
     * test; CopyOnWriteArrayList lets the provider iterate while the test adds a row.
     */
    static final List<Object[]> rows = new CopyOnWriteArrayList<>();
    final Map<String, String> results = new ConcurrentHashMap<>();

    public static class PhoneProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor always has both columns; a URI other than Phone.CONTENT_URI gets an empty
            // cursor rather than null.
            MatrixCursor cursor = new MatrixCursor(new String[]{Phone.DISPLAY_NAME, Phone.NUMBER});
            if (uri.equals(Phone.CONTENT_URI)) {
                rows.forEach(cursor::addRow);
            }
            return cursor;
        }

        /**
         * Returning true marks the provider as loaded; the write methods do nothing, since the
         * tests only query.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The phone's contacts are stored on start and again on a change, and the load is signalled. */
    @Test
    public void contactsLoad() {
        // rows is static, so it is emptied before this test's two contacts are added.
        rows.clear();
        rows.add(new Object[]{"Alice", "+1 (555) 010-0001"});
        rows.add(new Object[]{"Bob", "555-0102"});
        // Registered under the contacts authority, so the app's queries of Phone.CONTENT_URI reach
        // PhoneProvider.
        Robolectric.setupContentProvider(PhoneProvider.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        AccountInfo.login("5550000");
        List<Intent> signals = new ArrayList<>();
        // Collects every intent with this action; each completed contact load is expected to add
        // one.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                signals.add(intent);
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.signal"));

        ContactLoaderService service = Robolectric.buildService(ContactLoaderService.class).create().get();
        ContactDao dao = AppDatabase.getInstance().contactDao();
        waitFor(() -> {
            // idleFor also moves the looper clock on by 100 ms on each check, so tasks posted with
            // a delay get to run too.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            return dao.getAllContacts().size() == 2 && signals.size() == 1;
        });
        // Contacts are looked up by digits only: "+1 (555) 010-0001" is found as "15550100001" and
        // "555-0102" as "5550102".
        assertEquals("Alice", dao.getName("15550100001"));
        assertEquals("Bob", dao.getName("5550102"));
        assertTrue(signals.get(0).getBooleanExtra("CONTACT_LOADED", false));

        rows.add(new Object[]{"Carol", "555 0103"});
        // Calling the observer directly plays the part of a contacts-changed notice; the reload
        // must store Carol and send a second signal.
        service.contactObserver.onChange(false);
        waitFor(() -> "Carol".equals(dao.getName("5550103")) && signals.size() == 2);
    }

    /** An uploaded file downloads with the same bytes; an unknown server path fails. */
    @Test
    public void uploadThenDownload() throws Exception {
        byte[] bytes = "file message body".getBytes();
        File local = new File(app.getFilesDir(), "note.txt");
        Files.write(local.toPath(), bytes);
        // This test is the upload listener; the server path reported to onFileUploadFinished is
        // kept under "upload" and becomes the download source below.
        FileTransfer.upload("5550100", "", local.getPath(), "", "c1", 1, null, this, null);
        waitFor(() -> results.containsKey("upload"));

        File copy = new File(app.getFilesDir(), "copy.txt");
        FileTransfer.download(results.get("upload"), copy, "d1", false, this, null, true, 1);
        // The second download asks for a path that was never uploaded; both downloads report under
        // their log ids "d1" and "d2".
        FileTransfer.download("unknown.txt", new File(app.getFilesDir(), "x.txt"), "d2", false, this, null, true, 1);
        waitFor(() -> results.containsKey("d1") && results.containsKey("d2"));
        // A finished download reports the absolute path of the target file.
        assertEquals(copy.getAbsolutePath(), results.get("d1"));
        assertTrue(Arrays.equals(bytes, Files.readAllBytes(copy.toPath())));
        assertTrue(results.get("d2").startsWith("failed"));
    }

    @Override
    public void onFileUploadFinished(String number, String groupId, String serverPath, String caption, String callId, int mediaType, IMInfo imInfo) {
        results.put("upload", serverPath);
    }

    @Override
    public void onFileUploadFailed(String number, String groupId, String filePath, String caption, String callId, int mediaType, IMInfo imInfo) {
        // uploadThenDownload waits only for "upload", so a failed upload ends that test through
        // the 10 s timeout of waitFor.
        results.put("upload failed", filePath);
    }

    @Override
    public void onFileDownloadFinished(String logId, String localPath) {
        results.put(logId, localPath);
    }

    @Override
    public void onFileDownloadFailed(String logId, String reason) {
        // The "failed " prefix lets the test tell a failure from a path.
        results.put(logId, "failed " + reason);
    }
}
