/*
 * Holds the notification channel settings for one conversation. The builder collects a channel id,
 * a target, a sound URI and a vibration index, and build() copies them through the private
 * constructor. A field left unset is null, or 0 for the vibration index, which is the pattern that
 * does not vibrate.
 */
package app.data.model;

/**
 * The notification channel a conversation's messages post on, with its sound and vibration
 * (an index into NotificationHelper.vibrationPatterns).
 */
public class ChannelConfig {
    public final String channelId;
    public final String target;
    public final String soundUri;
    public final int vibrationIndex;
    /**
     * The only field that can change after build(); every config starts enabled.
     */
    public boolean enabled = true;

    private ChannelConfig(Builder builder) {
        channelId = builder.channelId;
        target = builder.target;
        soundUri = builder.soundUri;
        vibrationIndex = builder.vibrationIndex;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String channelId;
        private String target;
        private String soundUri;
        private int vibrationIndex;

        public Builder channelId(String channelId) {
            this.channelId = channelId;
            return this;
        }

        public Builder target(String target) {
            this.target = target;
            return this;
        }

        public Builder sound(String soundUri) {
            this.soundUri = soundUri;
            return this;
        }

        public Builder vibration(int vibrationIndex) {
            this.vibrationIndex = vibrationIndex;
            return this;
        }

        /**
         * Each call makes a new config from the builder's current values, so later setter calls do
         * not alter configs already built.
         */
        public ChannelConfig build() {
            return new ChannelConfig(this);
        }
    }
}
