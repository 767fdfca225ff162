package common.app.core.data.dao;

import androidx.room.Dao;
import androidx.room.Query;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

import com.elvalio.itelmobiledialer.appDatabase.Message;

@Dao
public abstract class MessageDao {
    public final RoomDatabase database;
    /** Sets a message's status by its call id: slot 1 the status, slot 2 the call id. */
    public final SharedSQLiteStatement updateStatusStatement;
    /** The same statement, under the name SendMessageTask uses to mark a failed send. */
    public final SharedSQLiteStatement failedStatusStatement;

    public MessageDao(RoomDatabase database) {
        this.database = database;
        updateStatusStatement = new SharedSQLiteStatement(database) {
            @Override
            protected String createQuery() {
                return "UPDATE messages SET status = ? WHERE call_id = ?";
            }
        };
        failedStatusStatement = updateStatusStatement;
    }

    /** 0 when there is no such message. */
    @Query("SELECT id FROM messages WHERE call_id = :callId")
    public abstract int getMessageId(String callId);

    @Query("SELECT future_time FROM messages WHERE call_id = :callId")
    public abstract long getFutureTime(String callId);

    @Query("SELECT delete_timeout FROM messages WHERE call_id = :callId")
    public abstract int getDeleteTimeout(String callId);

    @Query("SELECT * FROM messages WHERE call_id = :callId")
    public abstract Message getMessage(String callId);
}
