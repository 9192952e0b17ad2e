/*
 * Runs each given Runnable in order on one shared background thread.
 */
package x.y.z.z.d;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class m {
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    public static void executeInBackground(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }
}
