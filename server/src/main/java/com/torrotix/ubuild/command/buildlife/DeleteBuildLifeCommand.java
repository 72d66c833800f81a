/*
 * Logs a build life's id, statuses, stamps, number of using build lives, age and any reasons, then
 * deletes it through the domain object. The deletion is made permanent by committing the current
 * thread's UnitOfWork, so execute must run where one is active. If the commit fails, the unit of
 * work is cancelled and the failure is rethrown.
 */
package com.torrotix.ubuild.command.buildlife;

import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeStamp;
import com.torrotix.ubuild.domain.buildlife.BuildLifeStatus;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.util.Set;

import org.apache.log4j.Logger;

public class DeleteBuildLifeCommand {

    /**
     * my logger
     */
    private static final Logger log = Logger.getLogger(
            DeleteBuildLifeCommand.class);

    /**
     * build life
     */
    private BuildLife buildLife = null;

    /**
     * Optional reasons that are only logged. The public constructor leaves this null.
     */
    private String[] reasons = null;

    /**
     * Ctor
     *
     * @param secureValues
     * @param buildLife
     */
    public DeleteBuildLifeCommand(Set<String> secureValues, BuildLife buildLife) {
        // Delegates with no reasons, so execute logs no "Deleted due to" section.
        this(secureValues, buildLife, null);
    }


    /**
     * Ctor
     *
     * @param secureValues
     * @param buildLife
     * @param reasons
     */
    DeleteBuildLifeCommand(Set<String> secureValues, BuildLife buildLife, String[] reasons) {
        super();
        this.buildLife = buildLife;
        this.reasons = reasons;
    }

    /**
     * Returns the buildlife
     *
     * @return
     */
    public BuildLife getBuildLife() {
        return buildLife;
    }

    /**
    * Returns a name for the command instance.
    * @return the desired name suffix.
    */
    public String getSuggestedCommandName() {
        // A null build life gives the suffix "null" instead of throwing.
        return "Delete BuildLife: " + (buildLife == null ? null : buildLife.getId());
    }

    /**
     * Logs the buildlife details, then deletes it.
     *
     * @return
     * @throws Exception
     */
    public Object execute() throws Exception {
        // execute requires a non-null build life; a null one fails here with NullPointerException.
        log.info("Deleting build life "+buildLife.getId());

        BuildLifeStatus blsArray[] = buildLife.getStatusArray();
        log.info("has "+blsArray.length+" statuses:");
        for (int i = 0; i < blsArray.length; i++) {
            log.info("\t"+blsArray[i].getStatus().getName());
        }

        BuildLifeStamp blsmpArray[] = buildLife.getStampArray();

        log.info("has "+blsmpArray.length+" stamps:");

        for (int i = 0; i < blsmpArray.length; i++) {
            log.info("\t"+blsmpArray[i].getStampValue());
        }

        log.info("in use by "+buildLife.getParentBuildLifeArray().length+" other buildlifes");
        long age = getAge(buildLife);
        long ageHours = age / 1000 / 60 / 60;

        log.info("age of buildlife is "+ageHours / 24+" days "+ageHours % 24 +" hours");

        if (reasons != null && reasons.length > 0) {
            log.info("Deleted due to:");
            for (int i = 0; i < reasons.length; i++) {
                log.info("\t"+reasons[i]);
            }
        }

        // Unlike the sibling commands, failures from delete are not wrapped and skip the commit
        // entirely.
        buildLife.delete();

        UnitOfWork uow = UnitOfWork.getCurrent();

        try {
            uow.commit();
        }
        catch (PersistenceException pe) {
            // A failure in cancel is swallowed so the commit failure is the one reported.
            try {
                uow.cancel();
            }
            catch (PersistenceException pe2) {
                // ignore
            }
            throw new Exception(pe);
        }

        return null;
    }

    /**
     * Milliseconds since the build life's start date; negative if that date is in the future.
     */
    public long getAge(BuildLife buildLife) {
        long now = System.currentTimeMillis();
        long start = buildLife.getStartDate().getTime();

        return now - start;
    }
}
