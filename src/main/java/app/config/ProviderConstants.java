package app.config;

public class ProviderConstants {
    /** The header text that opens every SMS packet. */
    public static final String HEADER = "SMS";
}
