/*
 * Serializes message handling over a shared executor: tell queues a message under the mailbox lock
 * and submits the drain task only when none is pending, and drain handles queued messages in order
 * until the mailbox is empty. The scheduled flag, guarded by the same lock as the mailbox, keeps
 * at most one drain per actor running or queued, so receive is never called concurrently for one
 * actor.
 */
package com.hp.sdn.app.sentinel.concurrency;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles messages one at a time, in the order they were told, on the given executor. A message
 * that throws is logged and the next one is handled.
 */
public abstract class LiteActor<M> {

    private static final Logger logger = LoggerFactory.getLogger(LiteActor.class);

    protected final Executor executor;

    private final Queue<M> mailbox = new ArrayDeque<M>();
    private boolean scheduled = false;

    private final Runnable drain = new Runnable() {
        @Override
        public void run() {
            for (;;) {
                M msg;
                synchronized (mailbox) {
                    msg = mailbox.poll();
                    // Clearing scheduled in the same lock block as the empty poll means a
                    // concurrent tell either lands before the poll and is handled here, or sees
                    // scheduled false and submits a new drain.
                    if (msg == null) {
                        scheduled = false;
                        return;
                    }
                }
                try {
                    // receive runs outside the lock, so tell does not block while a message is
                    // handled.
                    receive(msg);
                } catch (RuntimeException e) {
                    logger.warn("Error handling message {}", msg, e);
                }
            }
        }
    };

    protected LiteActor(Executor executor) {
        this.executor = executor;
    }

    public void tell(M msg) {
        synchronized (mailbox) {
            // ArrayDeque rejects null, so a null message throws here; null is also what drain
            // reads as an empty mailbox.
            mailbox.add(msg);
            if (scheduled) {
                return;
            }
            scheduled = true;
        }
        executor.execute(drain);
    }

    protected abstract void receive(M msg);
}
