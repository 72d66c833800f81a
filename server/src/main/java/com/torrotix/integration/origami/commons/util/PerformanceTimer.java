/*
 * Process-wide singleton that adds up wall-clock milliseconds and completed-period counts per
 * timer name. start() stores a start time in a map owned by the calling thread, so the same name
 * can run on several threads at once. stop() removes that entry and adds the elapsed time and one
 * period to shared totals, which report() prints sorted by name. clear() drops totals, counts and
 * every thread's running timers.
 */
package com.torrotix.integration.origami.commons.util;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@BridgeMethodsAdded
public class PerformanceTimer {
    
    private static PerformanceTimer instance = new PerformanceTimer();

    public static PerformanceTimer getInstance() {
        return instance;
    }
    
    Map<String,Long> timeAccumulated = new HashMap<String, Long>();
    Map<String,Long> counters = new HashMap<String, Long>();
    Map<Thread, Map<String,Long>> threadTimersStarted = new HashMap<Thread, Map<String,Long>>();
    
    public void start(String name) {
        Map<String, Long> timersStarted = getThreadTimers();
        Long existingStart = timersStarted.get(name);
        // Calling start again before stop keeps the first start time, so nested or repeated starts
        // measure from the earliest one.
        if (existingStart == null) {
            timersStarted.put(name, System.currentTimeMillis());
        }
    }

    public synchronized void stop(String name) {
        Map<String, Long> timersStarted = getThreadTimers();
        // Removing the entry lets the next start begin fresh; a stop with no matching start on
        // this thread changes nothing.
        Long existingStart = timersStarted.remove(name);
        if (existingStart != null) {
            Long now = System.currentTimeMillis();
            // For example, a start at 1000 ms and a stop at 1250 ms add 250 to the total.
            Long duration = now - existingStart;
            Long totalDuration = timeAccumulated.get(name);
            if (totalDuration == null) {
                totalDuration = 0L;
            }
            totalDuration = totalDuration + duration;
            timeAccumulated.put(name, totalDuration);

            Long existingCounter = counters.get(name);
            if (existingCounter == null) {
                existingCounter = 0L;
            }
            Long previousCounter = existingCounter;
            existingCounter = existingCounter + 1;
            counters.put(name, existingCounter);
        }
    }
    
    /**
     * Entries are keyed by Thread objects and stay in the map until clear() is called.
     */
    private synchronized Map<String, Long> getThreadTimers() {
        Map<String, Long> timersStarted = threadTimersStarted.get(Thread.currentThread());
        if (timersStarted == null) {
            timersStarted = new HashMap<String, Long>();
            threadTimersStarted.put(Thread.currentThread(), timersStarted);
        }
        return timersStarted;
    }

    public void report() {
        List<String> names = new ArrayList<String>(timeAccumulated.keySet());
        Collections.sort(names);
        for (String name : names) {
            Long duration = timeAccumulated.get(name);
            Long counter = counters.get(name);
            // The average uses long division: periods of 250 and 400 give 650 total and 325 avg,
            // and totals of 10 over 3 periods print avg 3. stop() stores a count whenever it
            // stores a total, so the counter here is at least 1.
            System.out.println(name + ": " + duration + " total / " + (duration / counter) + " avg in " + counter + " periods");
        }
    }
    
    public void clear() {
        timeAccumulated.clear();
        threadTimersStarted.clear();
        counters.clear();
    }
}
