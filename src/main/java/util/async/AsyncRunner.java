package util.async;

import com.elvalio.itelmobiledialer.DialerApplication;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work off the calling thread, one task after another in the order they were given.
 */
public class AsyncRunner {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    public static String getString(int resId) {
        return DialerApplication.context().getString(resId);
    }
}
