/*
 * Actor that folds incoming DNS request records into an hourly aggregator and writes the aggregate
 * to the statistics store on a four-thread pool. State changes happen in message handling: the
 * pool thread does not reset the saving flag or the pending lists itself, but sends
 * SaveCompletedMessage back. The first request starts a timer that sends FlushMessage once per
 * flush period. Flush and stop requests carry a promise that completes once a save begun after
 * them finishes. Stop flushes one last time and shuts the pool down after that save.
 */
package com.hp.sdn.app.sentinel.stats.cas.dao.impl;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.hp.sdn.Severity;
import com.hp.sdn.app.sentinel.concurrency.Future;
import com.hp.sdn.app.sentinel.concurrency.LiteActor;
import com.hp.sdn.app.sentinel.concurrency.Promise;
import com.hp.sdn.app.sentinel.config.InternalProperties;
import com.hp.sdn.app.sentinel.data.Proc1;
import com.hp.sdn.app.sentinel.data.Result;
import com.hp.sdn.app.sentinel.notif.NotificationService;
import com.hp.sdn.app.sentinel.stats.DNSRequestInfo;
import com.hp.sdn.app.sentinel.stats.cas.aggregators.impl.Aggregator;
import com.hp.sdn.app.sentinel.stats.cas.aggregators.impl.FullDataFactory;
import com.hp.sdn.app.sentinel.stats.cas.aggregators.impl.SimpleCounterAggregator;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.StatEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processes the data and saves it to DB.
 *
 */
public final class RequestHandler extends LiteActor<Object> {
        
    /**
     * Base for requests whose sender waits. Complete is resolved by saveCompleted, and getResult
     * hands it out as a Future.
     */
    private static abstract class MessageWithCompletePromise {
        protected final Promise<Void> complete = new Promise<Void>();

        MessageWithCompletePromise() {
        }

        public Future<Void> getResult() {
            return complete;
        }
    }

    static final class FlushMessage extends MessageWithCompletePromise {
    }

    static final class StopMessage extends MessageWithCompletePromise {
    }

    /**
     * Sent by the pool thread when a save ends, whether it succeeded or failed. It carries no
     * data, so one shared instance serves every save.
     */
    public static final class SaveCompletedMessage {
        public static final SaveCompletedMessage INSTANCE = new SaveCompletedMessage();
    }
    
    private static final Logger logger = LoggerFactory.getLogger(RequestHandler.class);
    
    private CassandraStatisticsStore store;
    
    private NotificationService ns;

    private ScheduledFuture<?> periodicFlush;
    
    /**
     * True from the start of a save until its SaveCompletedMessage is handled; while it is set,
     * new flush and stop requests are deferred.
     */
    private boolean saving = false;

    private long lastSaved = 0;
    
    private volatile long flushPeriod;
    
    private final Timer flushTimer;
    
    private final ExecutorService threadPool = Executors.newFixedThreadPool(4, new ThreadFactoryBuilder().setNameFormat("SentinelStat-pool-%d").build());
    
    /**
     * Promises from flush and stop requests. The next saveCompleted() completes all of them.
     */
    private final List<Promise<Void>> waitingForSave = new ArrayList<>();

    /**
     * Flush and stop requests that arrived while a save was running. They are handled once it
     * completes, so each is released only after a save that began after it.
     */
    private final List<MessageWithCompletePromise> flushesDuringSave = new ArrayList<>();

    
    private final Aggregator aggr = SimpleCounterAggregator.create(new FullDataFactory(StoredTimeBlocks.hour));

    protected RequestHandler(ScheduledExecutorService executor, CassandraStatisticsStore store, MetricRegistry registry, InternalProperties internalProps, NotificationService ns) {
        super(executor);
        this.store = store;
        this.ns = ns;
        
        internalProps.addChangeListener(new Proc1<InternalProperties>() {
            @Override
            public void call(InternalProperties props) {
                // Re-read on each property change. Since periodicFlush is assigned only once and
                // never reset, a value read after the first request does not change the running
                // schedule.
                flushPeriod = props.getLong(StatisticsProperties.FLUSH_INTERVAL_PROP, StatisticsProperties.DEFAULT_FLUSH_INTERVAL);
            }
        });
        
        flushTimer = registry.timer(MetricRegistry.name(getClass(), "timerFlush"));
    }

    /**
     * Dispatches on message type; unknown messages are logged and dropped.
     */
    protected void receive(final Object msg) {
        if (msg instanceof DNSRequestInfo) {
            processMessage((DNSRequestInfo) msg);
        } else if (msg instanceof FlushMessage) {
            processFlush((FlushMessage) msg);
        } else if (msg instanceof StopMessage) {
            stop((StopMessage) msg);
        } else if (msg instanceof SaveCompletedMessage) {
            saveCompleted();
        } else {
            logger.warn("Unknown/unsupported message: {}", msg.getClass());
        }
    }

    private void stop(StopMessage msg) {
        if (periodicFlush != null) {
            // cancel(false) lets a tick that is already running finish; the stop request's own
            // flush follows.
            periodicFlush.cancel(false);
        }
        
        processFlush(msg);
        
        // The pool is shut down only after the final save has completed the stop promise, so that
        // save still has a thread to run on.
        msg.complete.onComplete(new Proc1<Result<Void>>() {
            @Override
            public void call(Result<Void> result) {
                threadPool.shutdown();
            }
        });
    }

    private void saveCompleted() {
        lastSaved = System.currentTimeMillis();
        saving = false;
        
        // Every waiting promise succeeds even if the save failed; failures appear only in the log
        // and the alert.
        for (Promise<Void> p : waitingForSave) {
            p.completeWithSuccess(null);
        }
        
        waitingForSave.clear();

        // Copied and cleared first, because once the first deferred request starts a new save,
        // processFlush adds the others back to this list to wait behind it.
        List<MessageWithCompletePromise> flushes = new ArrayList<>(flushesDuringSave);
        flushesDuringSave.clear();
        for (MessageWithCompletePromise msg : flushes) {
            processFlush(msg);
        }
    }

    private void processFlush(final MessageWithCompletePromise msg) {
        if (saving) {
            flushesDuringSave.add(msg);
            return;
        }
        // The promise joins waitingForSave before the empty check, so saveCompleted releases it
        // even when nothing is written.
        waitingForSave.add(msg.complete);
        
        saving = true;
        
        // With nothing aggregated, no task is submitted; saveCompleted runs inline and releases
        // this request at once.
        if (aggr.isEmpty()) {
            saveCompleted();
            return;
        }
        
        logger.debug("Saving statistics data");
        
        final Timer.Context flushCtx = flushTimer.time();
        
        // Entries are taken here on the actor side; only store.save runs on the pool.
        final Iterable<StatEntry> entries = aggr.getEntries();
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                Exception error = null;
                try {
                    store.save(entries);
                } catch (Exception e) {
                    error = e;
                } finally {
                    flushCtx.stop();
                    // Completion goes through a message rather than a direct call, so saving and
                    // the lists change only in message handling.
                    tell(SaveCompletedMessage.INSTANCE);
                
                    if (error != null) {
                        logger.warn("Error saving aggregated statistics", error);
                        ns.alertLog("Error saving aggregated statistics", Severity.WARNING);
                    } else {
                        logger.debug("Succesfully saved aggregated statistics");
                    }
                }
            }
        });
    }
    
    
    private void setStoreToNull() {
        store = null;
    }

    private void processMessage(DNSRequestInfo reqInfo) {

        // The flush timer starts with the first request and is never rescheduled.
        if (periodicFlush == null) {
            schedulePeriodicFlush();
        }
        
        // Requests that carry an action also update the last-malicious-domain records, once by
        // domain and once by IP and MAC.
        if (reqInfo.getAction() != null) {
            store.setLastMaliciousDomain(reqInfo.getDomain(), reqInfo.getTime());
            store.setLastMaliciousDomain(reqInfo.getIp(), reqInfo.getMac(), reqInfo.getDomain(), reqInfo.getTime());
        }

        aggr.process(reqInfo);
    }


    

    /**
     * Schedules the periodic flush so that it runs 3 seconds after each
     * boundary of the flush period, when aggregation for the finished
     * interval is complete.
     */
    private void schedulePeriodicFlush() {
        long now = System.currentTimeMillis();
        long periodInMs = flushPeriod * 1000;
        // Rounds now up to the next period boundary strictly after it, then adds 3000 ms. With a
        // 60 s period and now = 125000, (185000 / 60000) * 60000 = 180000, so the first flush is
        // at 183000, 58000 ms away. At now = 120000 it is also 183000.
        long nextFlushTime = ((now + periodInMs) / periodInMs) * periodInMs + 3000L;
        periodicFlush = ((ScheduledExecutorService) executor).scheduleAtFixedRate(new Runnable() {
                        @Override
                        public void run() {
                            // The timer thread only enqueues a FlushMessage; the flush itself runs
                            // as a message.
                            tell(new FlushMessage());
                        }
                    }, nextFlushTime - now,
                    periodInMs,
                    TimeUnit.MILLISECONDS);
    }
}
