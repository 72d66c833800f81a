/*
 * Enforces per-step time limits by listening for step start and end events on the shared event
 * service. A start event for a step with a positive timeout schedules a TimeoutRunnable on one
 * scheduler thread and records its future under the step trace; an end event removes and cancels
 * that future. When the delay elapses, the scheduler thread only hands an AbortRunnable to a
 * cached pool, which opens a system unit of work and asks the step's runnable to time the step
 * out. The map is shared between these threads, and shutdown must come before waitForShutdown.
 */
package com.torrotix.ubuild.services.steps;

import com.torrotix.integration.origami.commons.util.Check;
import com.torrotix.integration.origami.commons.util.concurrent.NamedThreadFactory;
import com.torrotix.ubuild.domain.jobtrace.StepTrace;
import com.torrotix.ubuild.logging.ThreadNamingRunnable;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.services.event.EventListener;
import com.torrotix.ubuild.services.event.EventService;
import com.torrotix.ubuild.services.event.criteria.Criteria;
import com.torrotix.ubuild.step.Step;

import java.util.EventObject;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class TimeoutService {
    private final static Logger log = 
        Logger.getLogger(TimeoutService.class);
    
    private final ScheduledExecutorService scheduledExecutor;
    private final ExecutorService timeoutExecutor;
    
    /**
     * Pending timeouts keyed by step trace. Entries are added on start and removed on end or after
     * an abort attempt, so an entry left at shutdown means a step neither ended nor finished its
     * abort.
     */
    private final Map<StepTrace, ScheduledFuture<?>> stepTrace2timeoutMap;
    
    private final EventListener startDateChangedListener;
    private final EventListener endDateChangedListener;
    
    /**
     * Volatile so a shutdown on one thread is seen by isShutdown and waitForShutdown on others.
     */
    private volatile boolean isShutdown;
    
    /**
     * Holder idiom: class initialisation builds the instance and registers its listeners once, on
     * the first getInstance call, and only after the constructor has set every field the listeners
     * use.
     */
    private static class InstanceHolder {
        static final TimeoutService instance = new TimeoutService();
        static {
            instance.registerEventListeners();
            
            if (log.isDebugEnabled()) {
                log.debug("TimeoutService created");
            }
        }
    }
    
    public static TimeoutService getInstance() {
        return InstanceHolder.instance;
    }
    
    private TimeoutService() {
        // One scheduler thread is enough because its tasks only submit work; the abort itself,
        // which may block, runs on the cached timeout pool.
        scheduledExecutor = Executors.newScheduledThreadPool(1, new NamedThreadFactory(
            "TimeoutService-Scheduler", NamedThreadFactory.ThreadMode.DAEMON));
        timeoutExecutor = Executors.newCachedThreadPool(new NamedThreadFactory(
            "TimeoutService-Timeout", NamedThreadFactory.ThreadMode.DAEMON));
        
        stepTrace2timeoutMap = new ConcurrentHashMap<StepTrace, ScheduledFuture<?>>();
        startDateChangedListener = new StepTraceStartDateChangedEventListener();
        endDateChangedListener = new StepTraceEndDateChangedEventListener();
    }
    
    protected void startDateChangedEventReceived(StepTraceStartDateChangeEvent event) {
        if (event != null) {
            Step step = event.getStep();
            // A timeout of zero or less means no limit, so nothing is scheduled. For example, a
            // timeout of 30000 schedules the abort 30 seconds after this event is handled.
            if (step.getTimeout() > 0L) {
                final StepTrace stepTrace = step.getStepTrace();
                long delay = step.getTimeout();
                Runnable timeout = new TimeoutRunnable(event.getStepRunnable(), step);
                
                ScheduledFuture<?> marker = scheduledExecutor.schedule(
                    timeout, delay, TimeUnit.MILLISECONDS);
                // Keyed by trace so that the matching end event, which carries only the trace, can
                // find and cancel this future.
                stepTrace2timeoutMap.put(stepTrace, marker);
                
                if (log.isDebugEnabled()) {
                    log.debug("Step timeout set");
                }
            }
        }
    }
    
    protected void endDateChangedEventReceived(StepTraceEndDateChangeEvent event) {
        if (event != null) {
            StepTrace stepTrace = event.getStepTrace();
            if (stepTrace != null) {
                ScheduledFuture<?> future = stepTrace2timeoutMap.remove(stepTrace);
                if (future != null) {
                    // Cancelling stops the timeout only if it has not fired yet; once the
                    // AbortRunnable has been handed to the timeout pool, the abort still runs and
                    // removes the entry itself.
                    future.cancel(true);
                    
                    if (log.isDebugEnabled()) {
                        log.debug("Step timeout cancelled");
                    }
                }
            }
        }
    }
    
    
    public boolean isShutdown() {
        return isShutdown;
    }
    
    /**
     * Sets the flag and detaches the listeners first, so no new timeouts are scheduled, then drops
     * queued timeouts and interrupts running aborts.
     */
    public void shutdown() {
        isShutdown = true;
        unregisterEventListeners();
        scheduledExecutor.shutdownNow();
        timeoutExecutor.shutdownNow();
    }
    
    /**
     * Valid only after shutdown; the repeated shutdown calls are harmless. It waits with an
     * effectively unbounded limit for both pools, then warns if any trace still has an entry.
     */
    public void waitForShutdown() throws InterruptedException {
        if (!isShutdown()) {
            throw new IllegalStateException("Timeout Service not shutdown");
        }
        
        scheduledExecutor.shutdown();
        timeoutExecutor.shutdown();
        scheduledExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        timeoutExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        
        int size = stepTrace2timeoutMap.size();
        if (size > 0) {
            log.warn("stepTrace2timeoutMap end size " + size);
        }
    }
    
    private void registerEventListeners() {
        EventService eventService = EventService.getInstance();
        eventService.registerEventListener(startDateChangedListener);
        eventService.registerEventListener(endDateChangedListener);
    }
    
    private void unregisterEventListeners() {
        EventService eventService = EventService.getInstance();
        eventService.removeEventListener(startDateChangedListener);
        eventService.removeEventListener(endDateChangedListener);
    }
    
    /**
     * Both listeners return null criteria and check the event type themselves before dispatching
     * to the service.
     */
    private final class StepTraceStartDateChangedEventListener implements EventListener {

        @Override
        public void handleEvent(EventObject event) {
            if (event instanceof StepTraceStartDateChangeEvent) {
                StepTraceStartDateChangeEvent stepTraceEvent = 
                    (StepTraceStartDateChangeEvent) event;
                startDateChangedEventReceived(stepTraceEvent);
            }
        }

        @Override
        public Class<StepTraceStartDateChangeEvent> getEventClass() {
            return StepTraceStartDateChangeEvent.class;
        }

        @Override
        public Criteria[] getCriteria() {
            return null;
        }
    }
    
    private final class StepTraceEndDateChangedEventListener implements EventListener {

        @Override
        public void handleEvent(EventObject event) {
            if (event instanceof StepTraceEndDateChangeEvent) {
                StepTraceEndDateChangeEvent stepTraceEvent = 
                    (StepTraceEndDateChangeEvent) event;
                endDateChangedEventReceived(stepTraceEvent);
            }
        }

        @Override
        public Class<StepTraceEndDateChangeEvent> getEventClass() {
            return StepTraceEndDateChangeEvent.class;
        }

        @Override
        public Criteria[] getCriteria() {
            return null;
        }
    }
    
    private final class TimeoutRunnable implements Runnable {
        private final StepRunnable stepRunnable;
        private final Step step;
        
        /**
         * Null checks here fail on the thread delivering the start event, at scheduling time,
         * rather than later when the timer fires.
         */
        TimeoutRunnable(StepRunnable stepRunnable, Step step) {
            if (stepRunnable == null) {
                throw new NullPointerException("stepRunnable");
            }
            if (step == null) {
                throw new NullPointerException("step");
            }
            this.stepRunnable = stepRunnable;
            this.step = step;
        }

        @Override
        public void run() {
            AbortRunnable runnable = new AbortRunnable(stepRunnable, step);
            timeoutExecutor.execute(runnable);
        }
    }
    
    /**
     * Runs the abort on a thread named after the step's runnable. The trace is captured at
     * construction and is the key this task removes when it finishes.
     */
    private final class AbortRunnable extends ThreadNamingRunnable {
        private final StepRunnable stepRunnable;
        private final Step step;
        private final StepTrace trace;
        
        AbortRunnable(StepRunnable stepRunnable, Step step) {
            super("Abort " + stepRunnable.getNameForThread());
            
            Check.nonNull(step, "step");
            
            this.stepRunnable = stepRunnable;
            this.step = step;
            trace = step.getStepTrace();
            Check.nonNull(trace, "step has no trace information");
        }

        @Override
        public void runWithNamedThread() {
            try {
                if (log.isDebugEnabled()) {
                    log.debug("Step timeout fired; aborting step");
                }
                
                // The system unit of work is open around timeoutStep and closed on every path,
                // including when it throws.
                UnitOfWork uow = null;
                try {
                    uow = UnitOfWork.createSystemUnitOfWork();
                    stepRunnable.timeoutStep(step);
                }
                finally {
                    if (uow != null) uow.close();
                }
            }
            catch (Throwable t) {
                // Failures are logged and not rethrown, so they do not escape into the pool
                // thread.
                log.error("Abort step due to timeout encountered an error: " + t.toString(), t);
            }
            finally {
                // Removal runs whether or not the abort succeeded, so fired timeouts do not stay
                // in the map.
                stepTrace2timeoutMap.remove(trace);
            }
        }
    }
}
