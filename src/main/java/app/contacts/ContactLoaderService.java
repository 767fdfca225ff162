/*
 * Keeps a local contact table in step with the phone's contact provider. onCreate registers an
 * observer on phone rows, and every change it reports calls loadContacts. If the user is logged in
 * and the local table is empty, onCreate also schedules a load half a second later. loadContacts
 * starts a ContactLoadTask on the shared thread pool unless the static loading flag is set. The
 * task copies name and number rows into the contact DAO, clears the flag and then broadcasts a
 * contact-loaded signal from the main thread.
 */
package app.contacts;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;

import common.app.core.data.dao.ContactDao;
import common.app.core.prefs.AccountInfo;
import common.app.core.utils.PhoneFormat;
import util.async.AsyncRunner;

import com.elvalio.itelmobiledialer.DialerApplication;
import com.elvalio.itelmobiledialer.appDatabase.AppDatabase;
import com.elvalio.itelmobiledialer.appDatabase.Contact;
import com.elvalio.itelmobiledialer.braodcast.SignalBroadcaster;

import java.util.ArrayList;
import java.util.List;

public class ContactLoaderService extends Service {

    /**
     * Static, so every service instance and task reads the same flag; volatile because the task
     * writes it on a pool thread while loadContacts reads it on the calling thread.
     */
    public static volatile boolean loading = false;

    public static boolean setLoading(boolean value) {
        loading = value;
        return loading;
    }

    /**
     * Built with no Handler, so onChange runs on whichever thread delivers the notification;
     * returning true also lets changes this app makes itself trigger a reload.
     */
    public final ContentObserver contactObserver = new ContentObserver(null) {
        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Log.d("ContactManagerService", "on change called");
            triggerLoad(ContactLoaderService.this);
        }
    };

    public static void triggerLoad(ContactLoaderService service) {
        service.loadContacts();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created on the thread running onCreate, so the delayed load below is posted back to that
        // thread rather than to the AsyncRunner thread.
        Handler handler = new Handler();
        // Passing true also reports changes to URIs below the phone content URI, not only to that
        // exact URI.
        getContentResolver().registerContentObserver(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                true, contactObserver);
        if (AccountInfo.isLoggedIn()) {
            // Load contacts shortly after start if the local table is still empty.
            AsyncRunner.execute(() -> {
                // The emptiness check queries the database, which is why it runs through
                // AsyncRunner instead of directly in onCreate.
                if (AppDatabase.getInstance().contactDao().getAllContacts().size() == 0){
                    handler.postDelayed(this::loadContacts, 500);
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        Log.d("ContactManagerService", "onDestroy()");
        getContentResolver().unregisterContentObserver(contactObserver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it has been killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;

    }

    public final void loadContacts() {
        // A load that is already running makes this call do nothing, because the task sets the
        // flag in doInBackground.
        if (!loading) {
            new ContactLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private static final class ContactLoadTask extends AsyncTask<Object, Void, Void> {

        @Override
        protected void onPreExecute() {
            Log.e("Contact ", "Loader Task started");
        }

        @Override
        protected Void doInBackground(Object... voids) {
            // Only a RuntimeException is caught below, so for that case the flag is still cleared
            // and later change notifications can start a new load.
            setLoading(true);
            try {
                storePhoneContacts();
            } catch (RuntimeException e) {
                // without the contacts permission the provider refuses the query
                Log.e("ContactManagerService", "contacts not loaded", e);
            }
            setLoading(false);
            return null;
        }

        /**
         * Stores each phone row's name under its normalized number: new numbers are added and
         * stored ones take the phone's name.
         */
        private static void storePhoneContacts() {
            List<Contact> contacts = new ArrayList<>();
            try (Cursor cursor = DialerApplication.context().getContentResolver().query(Phone.CONTENT_URI,
                    new String[]{Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, null)) {
                // The cursor may be null, and the null check ends the loop at once. Index 0 is
                // DISPLAY_NAME and index 1 is NUMBER, following the projection order.
                while (cursor != null && cursor.moveToNext()) {
                    String number = PhoneFormat.normalizeNumber(cursor.getString(1));
                    // Rows whose number normalizes to an empty string are skipped, so no contact
                    // is stored without a number.
                    if (!number.isEmpty()) {
                        contacts.add(new Contact(number, cursor.getString(0), null));
                    }
                }
            }
            ContactDao dao = AppDatabase.getInstance().contactDao();
            dao.insertAll(contacts);
            // insertAll adds the new numbers, and this loop then writes the phone's name onto
            // every number, including ones already stored. If two phone rows normalize to the same
            // number, the later row's name is written last.
            for (Contact contact : contacts) {
                dao.updateName(contact.number, contact.name);
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Tell listeners that the contacts have been loaded.
            SignalBroadcaster.SignalType signal = SignalBroadcaster.SignalType.CONTACT_LOADED;
            // onPostExecute runs on the main thread even after a caught failure, so listeners get
            // this signal whether or not storing succeeded. The signal's name is used as the key
            // of a boolean extra.
            Intent intent = new Intent("com.elvalio.itelmobiledialer.signal");
            intent.putExtra(signal.toString(), true);
            SignalBroadcaster.getInstance().broadcastManager.sendBroadcast(intent);
        }
    }
}
