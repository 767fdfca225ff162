package common.app.core.data.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.elvalio.itelmobiledialer.appDatabase.Contact;

import java.util.List;

@Dao
public interface ContactDao {
    /** Null when the number is unknown or has no name. */
    @Query("SELECT name FROM contacts WHERE number = :number")
    String getName(String number);

    @Query("SELECT * FROM contacts")
    List<Contact> getAllContacts();

    @Query("SELECT image_hash FROM contacts WHERE number = :number")
    String getImageHash(String number);

    /** Rows whose number is already stored are left as they are. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    void insertAll(List<Contact> contacts);

    @Query("UPDATE contacts SET name = :name WHERE number = :number")
    void updateName(String number, String name);

    /** The number of rows changed: 0 when the number is not stored. */
    @Query("UPDATE contacts SET image_hash = :hash WHERE number = :number")
    int updateImageHash(String number, String hash);
}
