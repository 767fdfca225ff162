package app.messaging.notification.filter;

import common.app.core.prefs.PreferenceStore;

/**
 * A conversation (the group, else the number) is blocked while the setting
 * "<target>BLOCK_STATUS" is true; its messages are not notified.
 */
public class NotificationFilter {
    public static boolean shouldBlock(String number, String groupId, int encryptionFlag) {
        String target = groupId != null && !groupId.trim().isEmpty() ? groupId : number;
        return PreferenceStore.getBoolean(target + "BLOCK_STATUS", false);
    }
}
