/*
 * Creates PerfLogger instances that share one logger named PERF. followed by the class name, so
 * performance output can be configured apart from the class's normal logger. Each start begins a
 * fresh timer.
 */
package com.torrotix.integration.origami.commons.util.logging;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import org.apache.log4j.Logger;

@BridgeMethodsAdded
public class PerfLoggerFactory {
    Logger log;
    
    public static PerfLoggerFactory getLoggerFactory(Class<?> c) {
        return new PerfLoggerFactory(c);
    }
    
    protected PerfLoggerFactory(Class<?> c) {
        log = Logger.getLogger("PERF." + c.getName());
    }
    
    public PerfLogger start() {
        String category = "";
        return start(category);
    }

    public PerfLogger start(String category) {
        // A null category becomes empty, which prints as "[, duration=...]".
        if (category == null) {
            category = "";
        }
        return new PerfLogger(log, category);
    }
}
