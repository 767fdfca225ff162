/*
 * Room row of chat_groups, keyed by group_id. The key starts as "" so it is never null; name may
 * be null.
 */
package com.elvalio.itelmobiledialer.appDatabase;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "chat_groups")
public class ChatGroup {
    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "group_id")
    public String groupId = "";
    public String name;
}
