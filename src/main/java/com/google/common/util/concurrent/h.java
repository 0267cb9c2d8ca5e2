/*
 * Static helpers that forward to the four scheduling methods of a
 * ListeningScheduledExecutorService and return the result typed as a plain ScheduledFuture. The
 * first two run a task once after the delay, and the last two repeat it.
 */
package com.google.common.util.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public abstract class h {
    public static ScheduledFuture a(ListeningScheduledExecutorService service, Runnable runnable, long delay, TimeUnit timeUnit) {
        return service.schedule(runnable, delay, timeUnit);
    }

    public static ScheduledFuture b(ListeningScheduledExecutorService service, Callable callable, long delay, TimeUnit timeUnit) {
        return service.schedule(callable, delay, timeUnit);
    }

    /**
     * The period counts from the start of one run to the start of the next, so runs keep a steady
     * rate whatever each one takes.
     */
    public static ScheduledFuture c(ListeningScheduledExecutorService service, Runnable runnable, long initialDelay, long period, TimeUnit timeUnit) {
        return service.scheduleAtFixedRate(runnable, initialDelay, period, timeUnit);
    }

    /**
     * Same argument order as c, but the last long is a delay passed to scheduleWithFixedDelay
     * rather than a period.
     */
    public static ScheduledFuture d(ListeningScheduledExecutorService service, Runnable runnable, long initialDelay, long delay, TimeUnit timeUnit) {
        return service.scheduleWithFixedDelay(runnable, initialDelay, delay, timeUnit);
    }
}
