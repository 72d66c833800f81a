package com.torrotix.ubuild.domain.triggercode;

import com.torrotix.ubuild.domain.persistent.Named;

import java.util.Date;
import java.util.Properties;

/**
 * TriggerCode requires its owner handle to target this type and casts the loaded owner to it.
 */
public interface Triggerable 
    extends Named {

    /**
     * @param triggerDate time of the trigger
     * @param properties properties to pass to the call
     * @param triggerObject the object getting triggered
     */
    public void trigger(Date triggerDate, Properties properties, Object triggerObject);
    
    /**
     * @return whether the triggerable is currently triggerable
     */
    public boolean isTriggerable();
}
