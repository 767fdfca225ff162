/*
 * Room database over the message, contact and chat group tables, with Date columns converted by
 * DateConverter. getInstance() builds the single "dialer.db" instance on first use, and Room
 * supplies the three DAO implementations.
 */
package com.elvalio.itelmobiledialer.appDatabase;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import com.elvalio.itelmobiledialer.DialerApplication;

import common.app.core.data.dao.ContactDao;
import common.app.core.data.dao.GroupDao;
import common.app.core.data.dao.MessageDao;

/**
 * The app's one database. Queries may run on the main thread: the notification builders look
 * names up on their caller's thread.
 */
@Database(entities = {Message.class, Contact.class, ChatGroup.class}, version = 1, exportSchema = false)
@TypeConverters(DateConverter.class)
public abstract class AppDatabase extends RoomDatabase {
    public static AppDatabase instance;

    // synchronized, so concurrent first calls build only one database. It needs
    // DialerApplication.context(), so it must run after the application has been created.
    public static synchronized AppDatabase getInstance() {
        if (instance == null)
            instance = Room.databaseBuilder(DialerApplication.context(), AppDatabase.class, "dialer.db")
                    .allowMainThreadQueries()
                    .build();
        return instance;
    }

    public abstract MessageDao messageDao();

    public abstract ContactDao contactDao();

    public abstract GroupDao groupDao();
}
