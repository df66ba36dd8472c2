package com.pelvobex.reader.transport;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared executor that runs the drivers' read loops; prepare creates it on first use.
 */
public final class ExecutorHolder
{
    private static ExecutorService executor;

    public static synchronized void prepare()
    {
        // The pool is also recreated after a shutdown, so prepare can be called again before each
        // use.
        if (executor == null || executor.isShutdown())
        {
            executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "reader-driver");
                // Daemon threads do not keep the process alive when only driver loops are left.
                t.setDaemon(true);
                return t;
            });
        }
    }

    public static synchronized ExecutorService executor()
    {
        // Returns null until prepare has run.
        return executor;
    }
}
