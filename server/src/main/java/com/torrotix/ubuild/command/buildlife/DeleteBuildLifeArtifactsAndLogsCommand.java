/*
 * Logs a build life's statuses, stamps, the number of build lives that use it, its age and any
 * given reasons, then deactivates it and deletes its logs through the domain object. The change is
 * made permanent by committing the current thread's UnitOfWork, so execute must run where a unit
 * of work is active. If the commit fails, the unit of work is cancelled and the failure is
 * rethrown.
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

public class DeleteBuildLifeArtifactsAndLogsCommand {

    /**
     * my logger
     */
    private static final Logger log = Logger.getLogger(
            DeleteBuildLifeArtifactsAndLogsCommand.class);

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
    public DeleteBuildLifeArtifactsAndLogsCommand(Set<String> secureValues, BuildLife buildLife) {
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
    DeleteBuildLifeArtifactsAndLogsCommand(Set<String> secureValues, BuildLife buildLife, String[] reasons) {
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
        return "Deleting Artifacts and Logs BuildLife: "
                + (buildLife == null ? null : buildLife.getId());
    }

    /**
     * Logs the buildlife details, then deactivates it and deletes its logs.
     *
     * @return
     * @throws Exception
     */
    public Object execute() throws Exception {
        // execute requires a non-null build life, and each status it returns needs a non-null
        // getStatus().
        BuildLifeStatus blsArray[] = buildLife.getStatusArray();

        log.info("has "+ blsArray.length + " statuses:");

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

        // Both null and empty reason arrays skip the header.
        if (reasons != null && reasons.length > 0) {
            log.info("Deleted due to:");
            for (int i = 0; i < reasons.length; i++) {
                log.info("\t"+reasons[i]);
            }
        }

        try {
            //could throw unableToDeleteException
            //could throw persistence exception
            buildLife.deactivateAndDeleteLogs();
        }
        catch (UnableToDeleteException ude) {
            // Both domain failures are rethrown before the commit, so nothing is committed or
            // cancelled here.
            throw new Exception(ude);
        }
        catch (PersistenceException pe) {
            throw new Exception("error while modifying buildlife",pe);
        }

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
                //ignore
            }
            throw new Exception(pe);
        }

        return null;
    }

    /**
     * gets the age of the build life in milliseconds
     *
     * @param buildLife
     * @return
     */
    public long getAge(BuildLife buildLife) {
        // Milliseconds since the start date; the result is negative if that date is in the future.
        long now = System.currentTimeMillis();
        long start = buildLife.getStartDate().getTime();

        return now - start;
    }
}
