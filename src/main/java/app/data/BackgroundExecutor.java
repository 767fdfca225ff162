package app.data;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A pool for work that may run beside other background work.
 */
public class BackgroundExecutor {
    public static BackgroundExecutor instance;
    public final ExecutorService pool = Executors.newCachedThreadPool();

    public static synchronized BackgroundExecutor getInstance() {
        if (instance == null)
            instance = new BackgroundExecutor();
        return instance;
    }

    public void execute(Runnable runnable) {
        pool.execute(runnable);
    }
}
