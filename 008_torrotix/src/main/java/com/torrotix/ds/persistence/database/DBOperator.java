/*
 * Runs database operations inside a transaction and reports the outcome through a Netty promise,
 * either on a shared pool of worker threads or on the calling thread. Each public entry point
 * funnels into run0, which builds the promise and either dispatches to the Sequencer (keyed or
 * unkeyed) or calls runOperationInTx directly. runOperationInTx first attaches a listener that
 * calls back into the operation with the final outcome. It then retries the
 * begin/transaction/commit sequence with randomized, capped exponential backoff while the
 * operation accepts the failure as retryable. Completion is always through trySuccess/tryFailure,
 * and a promise that is already done is logged rather than overwritten.
 */
package com.torrotix.ds.persistence.database;

import com.torrotix.commons.util.concurrent.NamedThreadFactory;

import io.netty.util.concurrent.DefaultPromise;
import io.netty.util.concurrent.EventExecutor;
import io.netty.util.concurrent.ImmediateEventExecutor;
import io.netty.util.concurrent.Promise;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.log4j.Logger;

public class DBOperator {

    private static final Logger log = Logger.getLogger(DBOperator.class);

    private final UDTxManagerWrapper txman;

    private final Sequencer<Object> dbExecutor;

    public DBOperator(UDTxManagerWrapper txman) {
        this.txman = txman;
        // Pool size scales with the host, for example 4 available processors give 8 worker threads
        // shared by every operation this instance runs.
        this.dbExecutor = new Sequencer<>(Executors.newFixedThreadPool(
                2 * Runtime.getRuntime().availableProcessors(),
                new NamedThreadFactory("db-operator", NamedThreadFactory.ThreadMode.DAEMON)));
    }

    public Promise<Void> run(EventExecutor resultExecutor, DBOperation op) {
        return run0(null, resultExecutor, op, true);
    }

    public Promise<Void> runWithConcurrencyConstraint(Object concurrencyKey, EventExecutor resultExecutor, DBOperation op) {
        // run0 treats a null key as "no constraint", so without this check a null would silently
        // take the unkeyed path instead of failing.
        concurrencyKey.getClass(); // NPE if null
        return run0(concurrencyKey, resultExecutor, op, true);
    }

    public Promise<Void> runSync(EventExecutor resultExecutor, DBOperation op) {
        return run0(null, resultExecutor, op, false);
    }

    private Promise<Void> run0(
            Object concurrencyKey,
            EventExecutor resultExecutor,
            DBOperation op,
            boolean async) {
        final EventExecutor e = (resultExecutor != null) ? resultExecutor : ImmediateEventExecutor.INSTANCE;
        // The immediate executor reports every thread as its event loop, so the blocking-wait
        // check is skipped for it; otherwise callers could not wait on the promise.
        final Promise<Void> promise = (resultExecutor != null) ? new DefaultPromise<Void>(e) : new DefaultPromise<Void>(e) {
            @Override
            protected void checkDeadLock() {
                // No event loop to block.
            }
        };
        // In the synchronous path runOperationInTx catches its own failures, so this catch mostly
        // sees errors from handing work to the Sequencer; in that case runOperationInTx never ran,
        // no listener was attached, and the operation's transactionSuccess/transactionFailure
        // callbacks are not invoked.
        try {
            if (async) {
                if (concurrencyKey != null) {
                    dbExecutor.execute(concurrencyKey, () -> {
                        runOperationInTx(op, promise);
                    });
                }
                else {
                    dbExecutor.execute(() -> {
                        runOperationInTx(op, promise);
                    });
                }
            }
            else {
                runOperationInTx(op, promise);
            }
        }
        catch (Throwable t) {
            if (!promise.tryFailure(t)) {
                log.error("Exception thrown after promise completed: success=" + promise.isSuccess(), t);
            }
        }
        return promise;
    }

    private void runOperationInTx(final DBOperation op, Promise<Void> promise) {
        // The listener is registered before any attempt so it fires exactly once, on executor e,
        // with the final result after retries end. If transactionSuccess itself throws, that error
        // is routed to transactionFailure.
        promise.addListener(future -> {
            // Notify the operation of the final outcome once the promise completes.
            if (future.isSuccess()) {
                try {
                    op.transactionSuccess();
                }
                catch (Throwable t) {
                    op.transactionFailure(t);
                }
            }
            else {
                op.transactionFailure(future.cause());
            }
        });
        // The delay is doubled before each sleep and capped at 4000 ms, so the upper bounds of the
        // nine possible waits are 200, 400, 800, 1600, 3200, 4000, 4000, 4000 and 4000 ms.
        long sleep = 100;
        ThreadLocalRandom rand = null;
        final int tries = 10;
        Throwable lastCause = null;
        // The loop leaves only through the break below; a retry skips it with continue.
        for (int i = 1; true; i++) {
            if (i > 1) {
                if (lastCause != null) {
                    log.info("TRY " + i + ": " + lastCause.getClass().getName() + " " + lastCause.getMessage());
                }
                else {
                    log.info("TRY " + i);
                }
            }
            // Cleared so a later failure-free attempt does not keep an older cause.
            lastCause = null;
            try {
                txman.forceBegin();
                try {
                    op.transaction(new DBOperation.TxContext());
                    txman.commit();
                }
                finally {
                    // forceEnd runs whether the transaction and commit succeeded or threw, and an
                    // exception from it also counts as a failed attempt.
                    txman.forceEnd();
                }

                if (!promise.trySuccess(null)) {
                    if (log.isDebugEnabled()) {
                        log.debug("Cannot set success on completed promise: success=" + promise.isSuccess());
                    }
                }
            }
            catch (Throwable cause) {
                lastCause = cause;
                // Attempts are numbered from 1, so with tries = 10 there are at most ten attempts;
                // the tenth failure goes straight to tryFailure without consulting retryOnFailure.
                if (i < tries && op.retryOnFailure(cause)) {
                    // back off and retry
                    sleep = Math.min(4000, 2 * sleep);
                    if (rand == null) {
                        rand = ThreadLocalRandom.current();
                    }
                    // nextLong(bound) returns a value in [0, bound), so the actual wait can be
                    // anywhere from zero up to just below the current cap.
                    sleep(rand.nextLong(sleep));
                    continue;
                }
                if (!promise.tryFailure(cause)) {
                    log.error("Exception thrown after promise completed: success=" + promise.isSuccess(), cause);
                }
            }
            break;
        }
    }

    private void sleep(long t) {
        try {
            // Thread.sleep clears the interrupt status when it throws, and it is not set again
            // here, so the retry loop continues as if the wait had completed.
            Thread.sleep(t);
        }
        catch (InterruptedException e) {
            // Interruption is ignored.
        }
    }

}
