/*
 * Logs a build life's statuses, stamps, number of using build lives, age and any reasons, then
 * deactivates it without deleting logs. The change is committed through the current thread's
 * UnitOfWork, which must be active when execute runs. A failed commit triggers a cancel before the
 * failure is rethrown.
 */
package com.torrotix.ubuild.command.buildlife;

import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeStamp;
import com.torrotix.ubuild.domain.buildlife.BuildLifeStatus;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.UnableToDeleteException;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.util.Set;

import org.apache.log4j.Logger;

public class InactivateBuildLifeCommand {

    private static final Logger log =
            Logger.getLogger(InactivateBuildLifeCommand.class);

    private BuildLife buildLife = null;
    /**
     * Optional reasons that are only logged. The public constructor leaves this null.
     */
    private String[] reasons = null;

    public InactivateBuildLifeCommand(Set<String> secureValues, BuildLife buildLife) {
        // Delegates with no reasons, so no reasons section is logged.
        this(secureValues, buildLife, null);
    }
    
    InactivateBuildLifeCommand(Set<String> secureValues, BuildLife buildLife, 
            String[] reasons) {
        super();
        this.buildLife = buildLife;
        this.reasons = reasons;
    }

    public BuildLife getBuildLife() {
        return buildLife;
    }

    public String getSuggestedCommandName() {
        // A null build life gives the suffix "null" instead of throwing.
        return "Inactivate BuildLife: "
                + (buildLife == null ? null : buildLife.getId());
    }

    public Object execute() throws Exception {
        // execute needs a non-null build life, and each status it returns needs a non-null
        // getStatus().
        BuildLifeStatus[] blsArray = buildLife.getStatusArray();
        log.info("has " + blsArray.length + " statuses:");
        for (int i = 0; i < blsArray.length; i++) {
            log.info("\t" + blsArray[i].getStatus().getName());
        }

        BuildLifeStamp[] blsmpArray = buildLife.getStampArray();
        
        log.info("has " + blsmpArray.length + " stamps:");
        for (int i = 0; i < blsmpArray.length; i++) {
            log.info("\t" + blsmpArray[i].getStampValue());
        }

        log.info("in use by " 
                + buildLife.getParentBuildLifeArray().length 
                + " other buildlifes");
        
        long age = getAge(buildLife);
        // Whole hours, truncated; 90,000,000 ms gives 25, logged as 1 day 1 hour.
        long ageHours = age / 1000 / 60 / 60;

        log.info("age of buildlife is " + ageHours / 24 
                + " days " + ageHours % 24 + " hours");

        // Both null and empty reason arrays skip this section.
        if (reasons != null && reasons.length > 0) {
            log.info("Deleted due to:");
            for (int i = 0; i < reasons.length; i++) {
                log.info("\t" + reasons[i]);
            }
        }

        try {
            buildLife.deactivate();
        }
        catch (UnableToDeleteException ude) {
            // Either failure is rethrown before the commit, so no unit of work is committed or
            // cancelled.
            throw new Exception(ude);
        }
        catch (PersistenceException pe) {
            throw new Exception("error while modifying buildlife", pe);
        }

        UnitOfWork uow = UnitOfWork.getCurrent();

        try {
            uow.commit();
        }
        catch (PersistenceException pe) {
            try {
                // A failure in cancel is swallowed so the commit failure is the one reported.
                uow.cancel();
            }
            catch (PersistenceException pe2) {
                // ignore pe2
            }
            throw new Exception(pe);
        }

        return null;
    }

    /**
     * Milliseconds since the start date; negative if that date is in the future.
     */
    public long getAge(BuildLife buildLife) {
        long now = System.currentTimeMillis();
        long start = buildLife.getStartDate().getTime();

        return now - start;
    }
}
