/*
 * Turns an asynchronous log-upload result into a blocking wait: the two upload callbacks set flags
 * under the object's monitor and wake any waiter, and waitForLogUpload turns a missing or failed
 * result into an exception.
 */
package com.torrotix.ubuild.services.plugin;

import com.torrotix.air.devilfish.apps.plugin.PluginLogListener;
import com.torrotix.air.devilfish.common.SaMessage;

public class DefaultPluginLogListener
implements PluginLogListener {

    private static final long serialVersionUID = 1L;
    
    /**
     * Both flags are read and written only inside synchronized methods, so a waiter sees updates
     * made by the callbacks.
     */
    private Boolean complete = Boolean.FALSE;
    private Boolean failed = Boolean.FALSE;
    
    public DefaultPluginLogListener() {
        
    }


    @Override
    public synchronized void pluginLogUploadFailed(SaMessage msg) {
        // Setting complete as well makes the waiter stop waiting and then report the failure
        // rather than a timeout.
        this.complete = true;
        this.failed = true;
        this.notifyAll();
    }


    @Override
    public synchronized void pluginLogUploaded(SaMessage msg) {
        this.complete = true;
        this.notifyAll();
    }


    /**
     * The log dialogue ends with the upload's answer.
     */
    @Override
    public boolean isAutoDeleteDialogue() {
        return true;
    }
    
    /**
     * The timeout is in milliseconds, and a timeout of 0 waits with no limit, as Object.wait
     * defines. If the answer arrived before this call, complete is already true and no wait
     * happens, so an early notify is not missed.
     */
    public synchronized void waitForLogUpload(long timeout) throws Exception {
        if (!this.complete) {
            this.wait(timeout);
        }
        
        // The timeout is checked before the failure flag, so an upload with no answer reports
        // lateness, not failure.
        if (!this.complete) {
            throw new Exception("Logs were not uploaded in time.");
        }
        
        if (this.failed) {
            throw new Exception("Logs failed to upload.");
        }
    }
}
