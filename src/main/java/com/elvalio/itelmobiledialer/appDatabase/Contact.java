package com.elvalio.itelmobiledialer.appDatabase;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A contact by normalized number, with the hash of the profile picture stored for it.
 */
@Entity(tableName = "contacts")
public class Contact {
    @PrimaryKey
    @NonNull
    public String number;
    public String name;
    @ColumnInfo(name = "image_hash")
    public String imageHash;

    public Contact(@NonNull String number, String name, String imageHash) {
        this.number = number;
        this.name = name;
        this.imageHash = imageHash;
    }
}
