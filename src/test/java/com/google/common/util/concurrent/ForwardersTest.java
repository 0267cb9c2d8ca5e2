/*
 * Checks that the helpers taking a listening scheduled executor hand their work to it. Immediate
 * calls must run on a pool thread and give back the task's value or a given result. Scheduled
 * calls must keep the delay, period and unit they are given. Each test gets its own two-thread
 * pool, and the @After method stops it.
 */
package com.google.common.util.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class ForwardersTest {
    /**
     * Threads from Executors.newScheduledThreadPool get names starting "pool-", which is how the
     * assertions tell a pool thread from the test thread.
     */
    private final ListeningScheduledExecutorService service =
            MoreExecutors.listeningDecorator(Executors.newScheduledThreadPool(2));

    @After
    public void shutDown() {
        // shutdownNow interrupts running tasks and drops queued ones, so no repeating schedule
        // outlives its test.
        service.shutdownNow();
    }

    @Test
    public void submitsToTheExecutor() throws Exception {
        AtomicReference<String> ranOn = new AtomicReference<>();
        // The future holds the name of the thread the callable ran on. A get limited to five
        // seconds fails rather than hangs.
        ListenableFuture<?> called = new f(service, () -> Thread.currentThread().getName()).call();
        assertTrue(((String) called.get(5, TimeUnit.SECONDS)).startsWith("pool-"));

        g.a(service, () -> ranOn.set(Thread.currentThread().getName())).get(5, TimeUnit.SECONDS);
        assertTrue(ranOn.get().startsWith("pool-"));
        assertEquals("given", g.b(service, () -> { }, "given").get(5, TimeUnit.SECONDS));
        assertEquals(7, g.c(service, () -> 7).get(5, TimeUnit.SECONDS));
    }

    @Test
    public void schedulesWithDelayAndPeriodInTheGivenUnit() throws Exception {
        ScheduledFuture<?> once = h.a(service, () -> { }, 2, TimeUnit.HOURS);
        // Two hours is 120 minutes. More than 110 left shows the delay was taken in HOURS, with
        // slack for the time spent before this check.
        assertTrue(once.getDelay(TimeUnit.MINUTES) > 110);
        once.cancel(false);
        assertEquals("late", h.b(service, () -> "late", 30, TimeUnit.MILLISECONDS).get(5, TimeUnit.SECONDS));

        // kind 0 and kind 1 run the two repeating helpers with the same 40 ms start and 20 ms
        // step. The minimum elapsed time is 40 + 20 + 20 = 80 ms.
        for (int kind = 0; kind < 2; kind++) {
            CountDownLatch three = new CountDownLatch(3);
            long start = System.nanoTime();
            ScheduledFuture<?> repeating = kind == 0
                    ? h.c(service, three::countDown, 40, 20, TimeUnit.MILLISECONDS)
                    : h.d(service, three::countDown, 40, 20, TimeUnit.MILLISECONDS);
            assertTrue(three.await(5, TimeUnit.SECONDS));
            // first run after the initial delay, then two more a period (or delay) apart
            assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(80));
            repeating.cancel(false);
        }
    }
}
