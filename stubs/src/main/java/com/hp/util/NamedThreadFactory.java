// Stand-in for the SDN controller's SDK type, which is not rebuilt here (see README).
package com.hp.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes daemon threads named after a prefix and a running number.
 */
public final class NamedThreadFactory {

    private NamedThreadFactory() {
    }

    public static ThreadFactory namedThreads(final String name) {
        final AtomicInteger counter = new AtomicInteger();
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name + "-" + counter.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        };
    }
}
