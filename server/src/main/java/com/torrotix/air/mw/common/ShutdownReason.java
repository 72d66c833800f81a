package com.torrotix.air.mw.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The enumerated values for all the different ways the worker program can shut down.
 */
public enum ShutdownReason {
    
    //shutdown codes passively used by the Monitor:
    
    UNKNOWN(Integer.MIN_VALUE),
    ABNORMAL_SHUTDOWN(-3),
    NEVER_STARTED(-2),
    RUNNING(-1),
    
    //shutdown codes used by the Worker:
    
    ABNORMAL_SHUTDOWN_0(0),
    ABNORMAL_SHUTDOWN_1(1),
    MONITOR_INITIATED_SHUTDOWN(2),
    MONITOR_INITIATED_UPGRADE(3),
    WORKER_INITIATED_SHUTDOWN(4),
    WORKER_INITIATED_RESTART(5),
    WORKER_INITIATED_UPGRADE(6),
    FATAL_ERROR(8),
    MONITOR_FORCED_SHUTDOWN(9),
    WORKER_FORCED_SHUTDOWN(10),
    
    // Every exit code of 128 or above maps to this value.
    ABNORMAL_SHUTDOWN_SIGNAL(128);
    
    private static final Map<Integer, ShutdownReason> codeMap;
    
    static {
        // Codes must stay unique, because a repeated code would let the later constant replace the
        // earlier one here.
        Map<Integer, ShutdownReason> map = new HashMap<Integer, ShutdownReason>();
        for (ShutdownReason r : ShutdownReason.values()) {
            map.put(r.getCode(), r);
        }
        codeMap = Collections.unmodifiableMap(map);
    }

    /**
     * Exit codes of 128 or above all map to ABNORMAL_SHUTDOWN_SIGNAL, e.g. 137 or 143. Codes not
     * listed above, such as 7 or -5, give UNKNOWN. Never returns null.
     */
    public static ShutdownReason forCode(int code) {
        ShutdownReason result;
        if (code >= 128) {
            result = ABNORMAL_SHUTDOWN_SIGNAL;
        }
        else {
            result = codeMap.get(code);
            result = result != null ? result : UNKNOWN;
        }
        if (result == null) {
            result = UNKNOWN;
        }
        return result;
    }

  

    private final int code;

    
    private ShutdownReason(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }
}
