/*
 * Static helpers that pass a runnable or callable straight to a ListeningExecutorService submit
 * overload and return the result typed as a plain Future.
 */
package com.google.common.util.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public abstract class g {
    public static Future a(ListeningExecutorService service, Runnable runnable) {
        return service.submit(runnable);
    }

    public static Future b(ListeningExecutorService service, Runnable runnable, Object result) {
        return service.submit(runnable, result);
    }

    public static Future c(ListeningExecutorService service, Callable callable) {
        return service.submit(callable);
    }
}
