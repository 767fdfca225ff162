package app.config;

/**
 * Whether end-to-end encrypted chats are on; encrypted messages are not notified while off.
 */
public class AppState {
    public static boolean e2eEnabled = false;
}
