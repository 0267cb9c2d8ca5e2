package com.google.common.util.concurrent;

import java.util.concurrent.Callable;

/**
 * Captures an executor and a callable once. Each call() submits b to a again.
 */
public final class f implements AsyncCallable {
    public final ListeningExecutorService a;
    public final Callable b;

    public f(ListeningExecutorService a, Callable b) {
        this.a = a;
        this.b = b;
    }

    @Override // com.google.common.util.concurrent.AsyncCallable
    public final ListenableFuture call() {
        return a.submit(b);
    }
}
