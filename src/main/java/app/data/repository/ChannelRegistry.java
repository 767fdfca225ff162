package app.data.repository;

import android.media.RingtoneManager;

import app.data.model.ChannelConfig;

import java.util.Hashtable;

/**
 * Each conversation's channel. A conversation seen for the first time gets the default message
 * channel, so that its first message shows.
 */
public class ChannelRegistry {
    public static final String MESSAGE_CHANNEL = "message_notification_channel";
    public static final ChannelRegistry instance = new ChannelRegistry();
    public final Hashtable<String, ChannelConfig> channels = new Hashtable<>();

    public synchronized ChannelConfig getChannel(String target) {
        ChannelConfig channel = channels.get(target);
        if (channel == null) {
            channel = ChannelConfig.builder().channelId(MESSAGE_CHANNEL).target(target)
                    .sound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString())
                    .vibration(1).build();
            channels.put(target, channel);
        }
        return channel;
    }
}
