package com.elvalio.itelmobiledialer.appDatabase;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import java.util.Date;

/**
 * A chat message row. status is the file transfer state (404 failed); futureTime > 0 marks a
 * scheduled message; the quote columns are empty when nothing is quoted.
 */
@Entity(tableName = "messages", indices = {@Index(value = "call_id", unique = true)})
public class Message {
    @PrimaryKey(autoGenerate = true)
    public int id;
    @ColumnInfo(name = "call_id")
    public String callId;
    public int status;
    @ColumnInfo(name = "future_time")
    public long futureTime;
    @ColumnInfo(name = "delete_timeout")
    public int deleteTimeout;
    @ColumnInfo(name = "quote_call_id")
    public String quoteCallId;
    @ColumnInfo(name = "quote_content")
    public String quoteContent;
    @ColumnInfo(name = "quote_originator")
    public String quoteOriginator;
    public Date date;
}
