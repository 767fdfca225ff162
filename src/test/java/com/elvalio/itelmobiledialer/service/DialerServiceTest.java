/*
 * Robolectric tests that start the dialer service against a recording SIP provider and check what
 * it did: the requests it logged, the local broadcasts and toasts it produced, and the database
 * and file-server state it left. Most tests start the service and act through the service or the
 * MessageSender singleton. They then either flush the service's task handler or poll with waitFor
 * until background work shows up. Two helpers support this: one collects local broadcasts into a
 * plain list, and the other flushes the task handler and then the main looper, so assertions run
 * after queued work has been handled.
 */
package com.elvalio.itelmobiledialer.service;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.config.ProviderConstants;
import app.dialer.session.DialerServiceBinder;
import app.dialer.session.MessageSender;
import app.dialer.session.QuoteEntry;
import app.data.sms.SmsEventPublisher;
import app.sms.SmsProvider;
import app.util.FileNames;

import com.elvalio.itelmobiledialer.DialerTestBase;
import com.elvalio.itelmobiledialer.appDatabase.AppDatabase;
import com.elvalio.itelmobiledialer.service.dialerService.MessageBag;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.fileInterfaces.FileDownloadListener;
import com.elvalio.itelmobiledialer.signalling.message.IMInfo;
import com.elvalio.itelmobiledialer.signalling.sipUtil.ByteArray;
import com.elvalio.material.R;

import common.app.core.imaging.BitmapLoader;
import common.app.core.prefs.AccountInfo;
import common.app.core.prefs.PreferenceStore;
import common.app.core.utils.PhoneFormat;
import util.async.AsyncRunner;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import timeserver.SntpServer;

public class DialerServiceTest extends DialerTestBase {
    /**
     * Posts a marker to the service's task handler and waits until it runs. Undelayed posts on one
     * handler run in order, so everything posted before the marker has finished by then. Idling
     * the main looper afterwards delivers any broadcasts or toasts those tasks queued on the main
     * thread.
     */
    private static void drainTasks(DialerService service) {
        AtomicBoolean done = new AtomicBoolean();
        service.taskHandler.post(() -> done.set(true));
        waitFor(done::get);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Registers a receiver with the local broadcast manager and returns the live list it appends
     * to. Local broadcasts are delivered through the main looper, so callers idle the looper or
     * poll before reading the list.
     */
    private List<Intent> listen(String action) {
        List<Intent> intents = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intents.add(intent);
            }
        }, new IntentFilter(action));
        return intents;
    }

    @Test
    public void binderBindsAndReturnsTheService() {
        DialerService service = startService();
        // Without this registration, Robolectric's bindService would have no binder to hand out.
        // Registering the service's own onBind result makes the binding resolve to this very
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DialerService.class), service.onBind(new Intent()));
        DialerServiceBinder binder = new DialerServiceBinder(app).bind();
        // The connection callback arrives on the main looper, so the looper must be idled before
        // getService can return the bound service.
        shadowOf(getMainLooper()).idle();
        assertSame(service, binder.getService());
    }

    @Test
    public void pauseRegistrationPublishesFirstThenUnpublishes() {
        DialerService service = startService();
        List<Intent> dialpad = listen(DialerService.DIALPAD_ACTION);
        // Starting with the flag set sends the first pause down the publish branch. The test
        // expects registration with expiry 0, exactly one publish, and a dialpad broadcast whose
        // registration_image extra is false.
        SIPProvider.registrationFlag = true;
        service.pauseRegistration();
        drainTasks(service);
        assertEquals(1, requests(service, "pauseRegistration").size());
        assertEquals("[registration[0]]", requests(service, "registration").toString());
        assertEquals(1, requests(service, "publish").size());
        assertTrue(dialpad.stream().anyMatch(i -> i.hasExtra("registration_image") && !i.getBooleanExtra("registration_image", true)));
        // The recording stub sets registrationFlag to expires > 0, so registration(0) leaves it
        // false before the second pause.
        assertFalse(SIPProvider.registrationFlag);
        assertEquals(0, requests(service, "unPublish").size());

        // A second pause, with the flag already false, is expected to unpublish once and not
        // publish again.
        service.pauseRegistration();
        drainTasks(service);
        assertEquals(1, requests(service, "unPublish").size());
        assertEquals(1, requests(service, "publish").size());
        assertFalse(SIPProvider.registrationFlag);
    }

    @Test
    public void messageSenderForwardsBagsAndRefusesOwnNumber() {
        DialerService service = startService();
        // Logging in as 5550111 gives the sender an own number to compare against in the refusal
        // step below.
        AccountInfo.login("5550111");
        MessageBag.Builder b = new MessageBag.Builder();
        b.number = "5550122";
        b.message = "hi";
        b.messageType = 2;
        b.callId = "c1";
        b.editType = 1;
        b.editTime = 77;
        b.quotedMessage = "q";
        b.quotedCallId = "qc";
        b.quotedNumber = "5550133";
        b.scheduledTime = 9999;
        b.whole = true;
        // The same bag goes through each send path, so the expected argument lists show which
        // fields each request forwards. The plain message drops the callId. editMessage carries
        // callId, editType 1 and editTime 77. messageQuote carries q, qc and 5550133.
        // futureMessage carries 9999 and sends whole as 1.
        MessageSender sender = MessageSender.getInstance();
        sender.sendMessage(b.build());
        sender.editMessage(b.build());
        sender.sendQuotedMessage(b.build());
        sender.sendFutureMessage(b.build());
        sender.changeGroupName(new String[]{"g1", "Team"});
        // Only editMessage is waited for, and every other request is read without its own wait.
        // This relies on all the sends having been handled by the time that one is recorded.
        waitFor(() -> requests(service, "editMessage").size() == 1);
        assertEquals("[message[5550122, hi, false, 0, 2]]", requests(service, "message").toString());
        assertEquals("[editMessage[5550122, hi, c1, 1, 77, false, 0, null, 2]]", requests(service, "editMessage").toString());
        assertEquals("[messageQuote[5550122, hi, false, 0, q, qc, 5550133, , 2]]", requests(service, "messageQuote").toString());
        assertEquals("[futureMessage[5550122, hi, 9999, false, 1, 2, 0]]", requests(service, "futureMessage").toString());
        // The two-element array becomes group id and name. The flag goes out as the string 1 and
        // the account id as 0.
        assertEquals("[changeGroupName[g1, Team, 1, 0]]", requests(service, "changeGroupName").toString());

        // A dashed form of the own number still counts as the own number. No second message
        // request is made, and the refusal toast is shown instead.
        b.number = "555-0111";
        sender.sendMessage(b.build());
        // Idling the main looper shows the queued toast. The message count stays at the one from
        // the first send.
        shadowOf(getMainLooper()).idle();
        assertEquals(1, requests(service, "message").size());
        assertEquals(app.getString(R.string.you_shall_not_be_able_send_message_to_yourself), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void quoteListFindsByIdSetsTagAndRemovesOnePeersQuotes() {
        startService();
        MessageSender sender = MessageSender.getInstance();
        sender.quotes.add(new QuoteEntry("q1", "t1", "5550122", null, true));
        sender.quotes.add(new QuoteEntry("Q2", "t2", "5550133", null, false));
        sender.quotes.add(new QuoteEntry("q3", "t3", "5550122", null, true));
        // indexOfId matches regardless of case, since q2 finds the entry stored as Q2. It answers
        // -1 for an id with no entry, here the empty string.
        assertEquals(1, sender.indexOfId("q2"));
        assertEquals(-1, sender.indexOfId(""));
        // setTag changes only the entry at the given index, so the first entry keeps t1.
        sender.setTag("edited", sender.indexOfId("q2"));
        assertEquals("edited", sender.quotes.get(1).tag);
        assertEquals("t1", sender.quotes.get(0).tag);

        // Removing by peer drops both entries for 5550122, so the surviving Q2 shifts from index 1
        // to 0.
        sender.removeQuotesByPeer("5550122");
        assertEquals(1, sender.quotes.size());
        assertEquals(0, sender.indexOfId("Q2"));
        assertEquals(-1, sender.indexOfId("q1"));
    }

    @Test
    public void smsIsSentThreeTimesAsTaggedPacket() {
        DialerService service = startService();
        AccountInfo.login("5550111");
        // The SIP provider is handed in on this first getInstance call. The later calls pass null,
        // yet their packets still land in this service's request list.
        SmsProvider.getInstance(DialerService.getSipProvider(service)).sendSms("5550144", "hello", 7, "", "req1", false);
        // One send is expected to record sendSMSPacket three times. Only the first packet is
        // decoded below.
        waitFor(() -> requests(service, "sendSMSPacket").size() == 3);
        ByteArray packet = (ByteArray) requests(service, "sendSMSPacket").get(0).args.get(0);
        // The ByteArray's buffer can be longer than its content, so only the first length bytes
        // are kept.
        byte[] a = Arrays.copyOf(packet.arr, packet.length);
        assertArrayEquals(new byte[]{1, 1}, new byte[]{a[0], a[1]});
        // Bytes 2 and 3 hold, big-endian, the length of everything after the four-byte header. For
        // example, a 40-byte packet must carry 0x00 0x24, that is 36.
        assertEquals(a.length - 4, (a[2] & 0xFF) << 8 | a[3] & 0xFF);
        assertArrayEquals(new byte[]{1, 4}, new byte[]{a[4], a[5]});
        Map<Integer, String> fields = new HashMap<>();
        int i = 4;
        // Walks the fields. Each is a marker byte 1, a tag byte, a two-byte big-endian length, and
        // that many UTF-8 bytes. For hello under tag 3 that is 1, 3, 0, 5 and five bytes, so i
        // advances by 9.
        while (i < a.length) {
            assertEquals(1, a[i]);
            int length = (a[i + 2] & 0xFF) << 8 | a[i + 3] & 0xFF;
            fields.put((int) a[i + 1], new String(a, i + 4, length, UTF_8));
            i += 4 + length;
        }
        // Ending exactly at the array length proves the fields fill the body with no stray
        // trailing bytes.
        assertEquals(a.length, i);
        // Tag 4 carries the header constant, tag 2 the recipient and tag 3 the text. The body
        // starts with 1, 4, so the header field comes first.
        assertEquals(ProviderConstants.HEADER, fields.get(4));
        assertEquals("5550144", fields.get(2));
        assertEquals("hello", fields.get(3));

        // Two sends at once: each publishes its own request, even when the publishing waits.
        List<Intent> published = listen(SmsEventPublisher.ACTION);
        // The latch keeps one AsyncRunner task blocked until the finally block, so both sends are
        // made while that task is still pending.
        CountDownLatch gate = new CountDownLatch(1);
        try {
            AsyncRunner.execute(() -> {
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            });
            SmsProvider.getInstance(null).sendSms("5550155", "one", 8, "", "req2", false);
            SmsProvider.getInstance(null).sendSms("5550166", "two", 9, "", "req3", false);
            // Nine packets means three for each of the three sends so far.
            waitFor(() -> requests(service, "sendSMSPacket").size() == 9);
        } finally {
            // Releasing in finally keeps the blocked task from hanging the runner when the wait
            // above times out.
            gate.countDown();
        }
        waitFor(() -> published.size() == 2);
        // The check is made on a set because the two publications may arrive in either order, and
        // each must carry its own number.
        assertEquals(new HashSet<>(Arrays.asList("5550155", "5550166")),
                published.stream().map(intent -> intent.getStringExtra("number")).collect(Collectors.toSet()));
    }

    @Test
    public void fileUploadSendsServerPathOrMarksFailure() throws Exception {
        DialerService service = startService();
        AccountInfo.login("5550111");
        // The file is real. After the upload, fileServer is expected to hold exactly one file,
        // whose name is the server path the message carries.
        File file = new File(app.getCacheDir(), "pic.jpg");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        // A stored row with status 0 lets the failure case below be checked through the status it
        // ends with.
        insertMessage("up1", 0);
        MessageBag.Builder b = new MessageBag.Builder();
        b.number = "5550122";
        b.filePath = file.getPath();
        b.caption = "look";
        b.callId = "up1";
        MessageSender.getInstance().uploadFile(b.build(), service, service);
        waitFor(() -> requests(service, "message").size() == 1);
        String[] uploaded = fileServer.list();
        assertEquals(1, uploaded.length);
        // The text wraps the server path and caption as sendFILE:{{{path:::::caption}}}. With a
        // server name of abcd1234_pic.jpg, it reads sendFILE:{{{abcd1234_pic.jpg:::::look}}}.
        assertEquals("sendFILE:{{{" + uploaded[0] + ":::::look}}}", requests(service, "message").get(0).args.get(1));

        insertMessage("up2", 0);
        // A path to a file that does not exist makes the upload fail. The row for up2 becomes 404,
        // a toast reports the failure, and no second message request is made.
        b.filePath = new File(app.getCacheDir(), "missing.jpg").getPath();
        b.callId = "up2";
        MessageSender.getInstance().uploadFile(b.build(), service, service);
        String failed = app.getString(R.string.sorry_file_sending_failed);
        waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(404, AppDatabase.getInstance().messageDao().getMessage("up2").status);
        assertEquals(1, requests(service, "message").size());
    }

    @Test
    public void imageHashesDownloadNewPicturesOnly() throws Exception {
        DialerService service = startService();
        AccountInfo.login("5550111");
        List<Intent> updates = listen("com.elvalio.itelmobiledialer.messageintent");
        File pictures = new File(fileServer, "profile_pictures");
        pictures.mkdirs();
        File contactPicture = new File(pictures, "5550122");
        Files.write(contactPicture.toPath(), new byte[]{4, 5, 6});
        // A new hash for the contact copies profile_pictures/5550122 from the file server into the
        // app's profile picture file. It also stores h1 and broadcasts image_updated.
        service.onContactImageHash("5550122", "h1");
        waitFor(() -> "h1".equals(AppDatabase.getInstance().contactDao().getImageHash("5550122"))
                && updates.stream().anyMatch(i -> i.hasExtra("image_updated")));
        assertArrayEquals(new byte[]{4, 5, 6}, Files.readAllBytes(FileNames.profilePictureFile(app, "5550122").toPath()));

        contactPicture.delete();
        // With the server copy deleted, repeating the stored hash h1 must start no download. That
        // is why the pending map is empty right after the call, with no wait.
        service.onContactImageHash("5550122", "h1");
        assertTrue(DialerService.getPictureDownloads(service).isEmpty());

        // A failed download, the contact's or the own, leaves no pending entry behind.
        service.onContactImageHash("5550122", "h2");
        waitFor(() -> DialerService.getPictureDownloads(service).isEmpty());
        // The own picture 5550111 is not on the server yet, so this download fails the same way.
        service.onOwnImageHash("oh0");
        waitFor(() -> DialerService.getPictureDownloads(service).isEmpty());

        updates.clear();
        List<Intent> dialpad = listen(DialerService.DIALPAD_ACTION);
        Files.write(new File(pictures, "5550111").toPath(), new byte[]{7});
        // Now the own picture exists, so oh1 is downloaded and saved under mypichash. The service
        // then broadcasts image_updated with the own number and tells the dialpad the info update
        // succeeded.
        service.onOwnImageHash("oh1");
        waitFor(() -> "oh1".equals(PreferenceStore.getString("mypichash", null)));
        assertEquals("5550111", updates.get(0).getStringExtra("image_updated"));
        assertEquals("info_update_success", dialpad.get(0).getStringExtra("com.elvalio.itelmobiledialer.message.update_info_status"));
    }

    @Test
    public void subscribeFormatsValidNumbersOnly() {
        DialerService service = startService();
        // The padded, punctuated number is reduced to +15550102030 and subscribed with expiry 0.
        // abc yields no subscription request at all.
        service.subscribe(" +1 (555) 010-2030 ");
        service.subscribe("abc");
        drainTasks(service);
        assertEquals("[subscription[+15550102030, 0]]", requests(service, "subscription").toString());
    }

    @Test
    public void connectivityChangeAdjustsTimeAndRegistersAgain() throws Exception {
        // The test expects the app's time adjustment to come out near this server's 5000, within
        // 500.
        try (SntpServer server = new SntpServer(5000)) {
            // commit, unlike apply, writes the host and port before the service starts and reads
            // them.
            PreferenceStore.preferences().edit().putString(PhoneFormat.TIME_SERVER_HOST, "127.0.0.1")
                    .putLong(PhoneFormat.TIME_SERVER_PORT, server.getPort()).commit();
            DialerService service = startService();
            // The connectivity broadcast triggers both the time sync and a re-registration with
            // expiry 60, followed by one publish.
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            waitFor(() -> Math.abs(AccountInfo.getTimeAdjustment() - 5000) < 500 && requests(service, "publish").size() == 1);
            assertEquals("[registration[60]]", requests(service, "registration").toString());
        }
    }

    /** A four-element array has no server path: error toast and 404, no exception. */
    @Test
    public void downloadFileWithoutServerPathFailsCleanlyAndWithOneDownloads() throws Exception {
        insertMessage("d1", 0);
        List<String> finished = new CopyOnWriteArrayList<>();
        FileDownloadListener listener = new FileDownloadListener() {
            @Override
            public void onFileDownloadFinished(String logId, String localPath) {
                finished.add(localPath);
            }

            @Override
            public void onFileDownloadFailed(String logId, String reason) {
            }
        };
        // The fourth element, d1, is the call id whose row gets status 404. onFileDownloadFailed
        // records nothing, so this case adds nothing to finished.
        MessageSender.getInstance().downloadFile(new String[]{"5550122", "", "local.jpg", "d1"}, listener, null);
        String error = app.getString(R.string.error_file_path_not_resolved);
        waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast())
                && AppDatabase.getInstance().messageDao().getMessage("d1").status == 404);

        fileServer.mkdirs();
        Files.write(new File(fileServer, "Ab12_Photo.JPG").toPath(), new byte[]{9, 8});
        insertMessage("d2", 0);
        // The fifth element is the server path with a leading slash. The file lands in the
        // download folder under the lower-cased name, so /Ab12_Photo.JPG becomes ab12_photo.jpg,
        // and the listener receives that absolute path.
        MessageSender.getInstance().downloadFile(new String[]{"5550122", "", "local.jpg", "d2", "/Ab12_Photo.JPG"}, listener, null);
        waitFor(() -> finished.size() == 1);
        File local = new File(BitmapLoader.getDownloadDirectory(), "ab12_photo.jpg");
        assertEquals(local.getAbsolutePath(), finished.get(0));
        assertArrayEquals(new byte[]{9, 8}, Files.readAllBytes(local.toPath()));
    }

    /** A retried file edit to an empty recipient keeps the MTSIMI timestamp marker. */
    @Test
    public void fileRetryEditToEmptyRecipientKeepsTimestampMarker() {
        DialerService service = startService();
        insertMessage("r1", 0);
        IMInfo imInfo = new IMInfo();
        imInfo.callID = "r1";
        imInfo.qcid = "";
        imInfo.editCount = 1;
        imInfo.timestamp = 1234;
        // run is called on this thread and the request is read with no wait. The empty recipient
        // gives way to the last argument, 5550122, and the text ends in MTSIMI plus
        // imInfo.timestamp, here MTSIMI1234.
        new SendMessageTask(service, "", imInfo, "r1", true, "cap", "srv.jpg", 0, "5550111", "5550122").run();
        List<SIPProvider.Request> edits = requests(service, "editMessage");
        assertEquals("5550122", edits.get(0).args.get(0));
        assertTrue(edits.get(0).args.get(1).toString().endsWith("MTSIMI1234"));
    }
}
