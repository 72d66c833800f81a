/*
 * Represents numeric status codes with messages and offers a lookup from number to status. Each
 * constructor call registers the new instance in a shared static map, so the predefined constants
 * and any later instances are all reachable through getStatusCode.
 */
package com.torrotix.devilfish.common;

import java.util.HashMap;
import java.util.Map;

public class StatusCode {
    
    /**
     * Map contains Integer codes to StatusCode objects.
     */
    private static Map code2status;
    
    static {
        // This must run before the constants below are built, because their constructors write
        // into this map and static initializers run in textual order.
        code2status = new HashMap();
    }

    public static final StatusCode OK = new StatusCode(200, "OK");
    public static final StatusCode SERVICE_NOT_FOUND = new StatusCode(401, "Service not found");
    public static final StatusCode SERVICE_METHOD_NOT_FOUND = new StatusCode(402, "Service method not found");
    public static final StatusCode INTERNAL_ERROR = new StatusCode(500, "Internal Server Error");

    /**
     * Returns null for a code that was never registered.
     */
    public static StatusCode getStatusCode(int code) {
        return (StatusCode) StatusCode.code2status.get(new Integer(code));
    }
    
    private static void registerStatusCode(StatusCode status) {
        int code = status.getCode();
        Integer codeObject = new Integer(code);
        StatusCode.code2status.put(codeObject, status);
    }

    private int code = 0;
    private String message = null;

    /**
     * Registering a second status with an existing code replaces the earlier one in lookups: after
     * new StatusCode(200, "Fine"), getStatusCode(200) returns it instead of OK.
     */
    public StatusCode(int code, String message) {
        this.code = code;
        this.message = message;
        
        registerStatusCode(this);
    }

    public int getCode() {
        return this.code;
    }

    public String getMessage() {
        return this.message;
    }

    public String toString() {
        return String.valueOf(this.code) + ":" + String.valueOf(this.message);
    }

    public int hashCode() {
        int result = 1;
        
        // With a null message the hash is 1 for every code, which stays consistent with equals.
        if (this.message != null) {
            result = this.code + (7 * this.message.hashCode());
        }
        
        return result;
    }

    public boolean equals(Object o) {
        boolean result = false;

        if (o instanceof StatusCode) {
            result = true;
            StatusCode compare = (StatusCode) o;

            if (compare.code != this.code) {
                result = false;
            }
            else if (compare.message == null) {
                if (this.message != null) {
                    result = false;
                }
            }
            else if (!compare.message.equals(this.message)) {
                result = false;
            }
        }

        return result;
    }
}
