/*
 * Lazily creates one shared executor backed by a single worker thread, so tasks submitted through
 * getInstance().getExecutor() run one at a time, in the order they were submitted.
 */
package se.lanteno.dynapp.extras;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class BackgroundExecutor {

    private final Executor executor;

    private static BackgroundExecutor instance;

    private BackgroundExecutor() {
        this.executor = Executors.newSingleThreadExecutor();
    }

    public static synchronized BackgroundExecutor getInstance() {
        if (instance == null) {
            instance = new BackgroundExecutor();
        }
        return instance;
    }

    public Executor getExecutor() {
        return executor;
    }

}
