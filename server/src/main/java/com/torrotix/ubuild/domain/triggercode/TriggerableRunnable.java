package com.torrotix.ubuild.domain.triggercode;

import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.util.Date;
import java.util.Properties;

/**
 * TriggerableRunnable centralizes logic for performing triggers. Runs the trigger
 * in a unit of work for the user current when the runnable was created.
 */
public class TriggerableRunnable
    implements Runnable {
    
    private UBuildUser user;
    private Triggerable triggerable;
    private Properties properties;
    private Date triggerDate;
    
    /**
     * @param triggerable - triggerable object
     * @param properties - user properties for trigger
     */
    public TriggerableRunnable(Triggerable triggerable, Properties properties) {
        super();
        this.triggerable = triggerable;
        this.properties = properties;
        
        // The user is captured on the creating thread. With no current unit of work it stays null.
        if(UnitOfWork.hasCurrent()) {
            this.user = UnitOfWork.getCurrent().getUser();
        }
    }
    
    public void run() {
        UnitOfWork uow = null;
        try {
            //start a new UOW
            if(user != null) {
                // With no captured user, no unit of work is created, and the trigger runs under
                // whatever is current on the running thread.
                uow = UnitOfWork.create(user);
            }
            
            // triggerDate stays null unless setTriggerDate was called before run. triggerObject is
            // always null here.
            triggerable.trigger(this.getTriggerDate(), properties, null);
        }
        finally {
            // The unit of work is closed even when trigger throws.
            if(uow != null) {
                uow.close();
            }
        }
    }

    /**
     * @param triggerDate the triggerDate to set
     */
    public void setTriggerDate(Date triggerDate) {
        this.triggerDate = triggerDate;
    }

    /**
     * @return the triggerDate
     */
    public Date getTriggerDate() {
        return triggerDate;
    }
}
