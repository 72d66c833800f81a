package com.torrotix.ubuild.web.controller;

import java.util.LinkedList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/******************************************************************************
 * A controller response that makes sure that some cleanup is done no matter
 * what.
 */
public 
class WithCleanupResponse implements DynamicResponse {

    private final DynamicResponse delegate;
    /**
     * Used as a stack: the last callback added runs first.
     */
    private final LinkedList cleanupCallbacks = new LinkedList();

    
    /**************************************************************************
     * Constructor.
     */
    public WithCleanupResponse(DynamicResponse delegate) {
        this.delegate = delegate;
    }
    
    
    /**
     * @see com.torrotix.ubuild.web.controller.DynamicResponse#respond(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    public void respond(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // The finally block runs cleanup whether or not the delegate throws. Any exception from
        // the delegate still propagates.
        try {
            delegate.respond(request, response);
        }
        finally {
            try {
                while (cleanupCallbacks.isEmpty() == false) {
                    // Each callback is removed before it runs. So it runs at most once, and the
                    // list is empty afterwards.
                    Runnable callback = (Runnable) cleanupCallbacks.removeLast();
                    try {
                        // Failures are swallowed so the remaining callbacks still run and the
                        // delegate's exception is not replaced.
                        callback.run();
                    }
                    catch (Throwable swallow) {
                        // no-op
                    }
                }
            }
            catch (Throwable swallow) {
                // no-op
            }
        }
    }
    
    
    /**************************************************************************
     * Adds the given callback to the list of cleanup callbacks.
     * 
     * @param callback
     */
    public void addCleanup(Runnable callback) {
        // A null callback is rejected here, not when cleanup runs.
        if (callback == null) {
            throw new NullPointerException("callback");
        }
        
        // cleanups are run in reverse order of addition
        cleanupCallbacks.add(callback);
    }
}
