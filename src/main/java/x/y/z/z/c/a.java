/*
 * Singleton that runs each submitted b task one at a time, in submission order, on a single
 * background thread.
 */
package x.y.z.z.c;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class a {
    private static final a INSTANCE = new a();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static a getInstance() {
        return INSTANCE;
    }

    public void execute(b task) {
        executor.execute(task);
    }
}
