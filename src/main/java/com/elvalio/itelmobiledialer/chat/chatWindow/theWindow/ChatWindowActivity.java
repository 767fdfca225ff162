package com.elvalio.itelmobiledialer.chat.chatWindow.theWindow;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import app.notification.builders.MessageNotification;

import com.elvalio.itelmobiledialer.appDatabase.AppDatabase;
import com.elvalio.material.R;

/**
 * A conversation, with a number or a group (KEY_NUMBER, KEY_GROUP_ID, KEY_IS_ENCRYPTED). Its title
 * is the group's or contact's name, else the number; opening it removes its notification.
 */
public class ChatWindowActivity extends Activity {
    public TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_window);
        titleView = findViewById(R.id.chat_title);
        String number = getIntent().getStringExtra("KEY_NUMBER");
        String groupId = getIntent().getStringExtra("KEY_GROUP_ID");
        boolean encrypted = getIntent().getBooleanExtra("KEY_IS_ENCRYPTED", false);
        boolean group = groupId != null && !groupId.trim().isEmpty();
        String target = group ? groupId : number;
        String name = group ? AppDatabase.getInstance().groupDao().getGroupName(groupId) : AppDatabase.getInstance().contactDao().getName(number);
        // a group name is cut off at the separator, as in its notification
        if (name != null && name.contains("_:::*:::_")) {
            name = name.substring(0, name.indexOf("_:::*:::_"));
        }
        titleView.setText(name != null ? name : target);
        MessageNotification.removeNotification(target, encrypted ? 1 : 0);
    }
}
