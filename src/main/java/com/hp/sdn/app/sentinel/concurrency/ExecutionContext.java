package com.hp.sdn.app.sentinel.concurrency;

import com.hp.util.NamedThreadFactory;

import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * A scheduled thread pool whose threads are named after the context.
 */
public class ExecutionContext extends ScheduledThreadPoolExecutor {

    private static final int THREADS = 2;

    public ExecutionContext(String name) {
        super(THREADS, NamedThreadFactory.namedThreads(name));
    }
}
