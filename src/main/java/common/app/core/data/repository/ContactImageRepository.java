package common.app.core.data.repository;

import com.elvalio.itelmobiledialer.appDatabase.AppDatabase;
import com.elvalio.itelmobiledialer.appDatabase.Contact;

import common.app.core.data.dao.ContactDao;

import java.util.Collections;

/**
 * The image hash of each contact's stored picture.
 */
public class ContactImageRepository {
    public static final ContactImageRepository instance = new ContactImageRepository();

    /** Stores the hash on the contact's row, adding a row for a number not yet stored. */
    public void updateImageHash(String userId, String hash) {
        ContactDao dao = AppDatabase.getInstance().contactDao();
        if (userId != null && dao.updateImageHash(userId, hash) == 0) {
            dao.insertAll(Collections.singletonList(new Contact(userId, null, hash)));
        }
    }
}
