/*
 * Describes one build life for the dashboard: its ids, project and workflow names, date, latest
 * status id, name and optional color, latest stamp, and whether it is inactive. Parent build life
 * handles are not passed in. They are loaded from BuildLifeFactory on the first call to either
 * handle-array getter and cached, with all parents and active parents kept in separate lists. A
 * null build life id gives empty arrays without any lookup, and a PersistenceException comes out
 * as a PersistenceRuntimeException.
 */
package com.torrotix.ubuild.dashboard;

import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeFactory;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Summary of the state of a build life.
 *
 */
public class BuildLifeSummary
implements Serializable {

    /*************************************************************
     * Fields.
     *************************************************************/

    private static final long serialVersionUID = 7645225923045633836L;

    /**
     * Placed between fields in toString. For example, id 7, project Core, status id 3, status
     * Passed and stamp 1.0 give 7 | Core | 3 | Passed | 1.0.
     */
    public static final String DELIMITER = " | ";

    private Long buildLifeId;
    private boolean inactive = false;
    private Long projectId;
    private String projectName;
    private Long workflowId;
    private String workflowName;
    private Date date;
    private Long latestStatusId;
    private String latestStatusName;
    private String latestStatusColor;
    private String latestStamp;
    /**
     * Null means not yet loaded. initParentArray fills it once, and every later call reuses that
     * list, so parents stored after the first load are not seen by this instance.
     */
    private List<Handle> parentBuildLifes = null;
    /**
     * Cached separately from parentBuildLifes, with the same rule: it stays null until
     * initActiveParentArray loads it.
     */
    private List<Handle> activeParentBuildLifes = null;


    /*************************************************************
     * Construction.
     *************************************************************/

    /**
     * Constructor.
     */
    public BuildLifeSummary(Long buildLifeId,
                            Long projectId,
                            String projectName,
                            Long workflowId,
                            String workflowName,
                            Date date,
                            Long latestStatusId,
                            String latestStatusName,
                            String latestStampValue,
                            boolean inactive) {
        super();

        this.buildLifeId = buildLifeId;
        this.projectId = projectId;
        this.projectName = projectName;
        this.workflowId = workflowId;
        this.workflowName = workflowName;
        setDate(date);
        // This constructor takes no color, so latestStatusColor stays null and
        // getLatestStatusColor returns null.
        this.latestStatusId = latestStatusId;
        this.latestStatusName = latestStatusName;
        this.latestStamp = latestStampValue;
        this.inactive = inactive;
    }

    /**
     * Constructor.
     */
    public BuildLifeSummary(Long buildLifeId,
                            Long projectId,
                            String projectName,
                            Long workflowId,
                            String workflowName,
                            Date date,
                            Long latestStatusId,
                            String latestStatusName,
                            String latestStatusColor,
                            String latestStampValue,
                            boolean inactive) {
        super();

        this.buildLifeId = buildLifeId;
        this.projectId = projectId;
        this.projectName = projectName;
        this.workflowId = workflowId;
        this.workflowName = workflowName;
        // setDate copies the caller's Date, so later changes to it do not reach this summary.
        setDate(date);
        this.latestStatusId = latestStatusId;
        this.latestStatusName = latestStatusName;
        this.latestStatusColor = latestStatusColor;
        this.latestStamp = latestStampValue;
        this.inactive = inactive;
    }


    /*************************************************************
     * Public access.
     *************************************************************/

    /**
     * @return  the build life ID
     */
    public Long getBuildLifeId() {
        return buildLifeId;
    }

    /**
     * @return   if this build life is inactive
     */
    public boolean isInactive() {
        return inactive;
    }

    /**
     * @return  the project ID
     */
    public Long getProjectId() {
        return projectId;
    }
    /**
     * @return  the project name
     */
    public String getProjectName() {
        return projectName;
    }
    /**
     * @return  the workflow ID
     */
    public Long getWorkflowId() {
        return workflowId;
    }
    /**
     * @return  this build life workflow name
     */
    public String getWorkflowName() {
        return workflowName;
    }
    /**
     * @return  this build life date
     */
    public Date getDate() {
        // Returns a copy, so changing the result does not move the stored date.
        return date == null ? null : (Date) date.clone();
    }
    /**
     * Assigns this value to this build life date
     */
    protected void setDate(Date date) {
        this.date = date == null ? null : (Date) date.clone();
    }
    /**
     * @return  the latest status ID of this build life
     */
    public Long getLatestStatusId() {
        return latestStatusId;
    }
    /**
     * @return  the latest status name of this build life
     */
    public String getLatestStatusName() {
        return latestStatusName;
    }

    /**
     * @return  the latest status color of this build life
     */
    public String getLatestStatusColor() {

        return latestStatusColor;
    }

    /**
     * @return  the latest stamp value for this build life
     */
    public String getLatestStamp() {
        return latestStamp;
    }

    /**
     * Does nothing once the list exists. With a null build life id, it caches an empty list
     * without touching the factory.
     */
    protected void initParentArray() {
        if (this.parentBuildLifes == null) {
            if (this.buildLifeId == null) {
                this.parentBuildLifes = new ArrayList<Handle>();
            }
            else {
                try {
                    Handle[] array = null;
                    // Asks the factory for every parent of the handle built from this id. The
                    // result is copied into a new ArrayList, so the cache is resizable and does
                    // not write through to the returned array.
                    array = BuildLifeFactory.getInstance().restoreAllParentsForBuildLife(new Handle(BuildLife.class, buildLifeId));
                    parentBuildLifes = new ArrayList<Handle>(Arrays.asList(array));
                }
                catch (PersistenceException e) {
                    // Wraps the checked exception so the public getters need not declare it. The
                    // cache is assigned only after a successful lookup, so a later call retries
                    // the load.
                    throw new PersistenceRuntimeException(e);
                }
            }
        }
    }

    /**
     * Return the array of parent build life handles for this build life handle
     */
    public Handle[] getParentBuildLifeHandleArray() {
        // Must run first, because parentBuildLifes is null until it is loaded.
        initParentArray();
        Handle[] result = null;
        // Copies the cached list into a new array of the same size. Callers can then change the
        // array without touching the cache, though the Handle objects themselves are shared.
        result = new Handle[parentBuildLifes.size()];
        parentBuildLifes.toArray(result);
        return result;
    }

    protected void initActiveParentArray() {
        if (this.activeParentBuildLifes == null) {
            if (this.buildLifeId == null) {
                this.activeParentBuildLifes = new ArrayList<Handle>();
            }
            else {
                try {
                    Handle[] array = null;
                    // Follows the same path as initParentArray but asks only for active parents.
                    // Each getter fills only its own list.
                    array = BuildLifeFactory.getInstance().restoreAllActiveParentsForBuildLife(new Handle(BuildLife.class, buildLifeId));
                    activeParentBuildLifes = new ArrayList<Handle>(Arrays.asList(array));
                }
                catch (PersistenceException e) {
                    throw new PersistenceRuntimeException(e);
                }
            }
        }
    }

    /**
     * @return array of active parent build life handles for this build life
     */
    public Handle[] getActiveParentBuildLifeHandleArray() {
        // Loads the active-parent cache on first use; the other list is left untouched.
        initActiveParentArray();
        Handle[] result = null;
        result = new Handle[activeParentBuildLifes.size()];
        activeParentBuildLifes.toArray(result);
        return result;
    }

    /*************************************************************
     * Object overrides.
     *************************************************************/

    /**
     * @return A description of this instance of build life summary
     */
    @Override
    public String toString() {
        // Only the id, project name, status id, status name and stamp appear. A null field prints
        // as the text null.
        StringBuilder buf = new StringBuilder();

        buf.append(buildLifeId);
        buf.append(BuildLifeSummary.DELIMITER);
        buf.append(projectName);
        buf.append(BuildLifeSummary.DELIMITER);
        buf.append(latestStatusId);
        buf.append(BuildLifeSummary.DELIMITER);
        buf.append(latestStatusName);
        buf.append(BuildLifeSummary.DELIMITER);
        buf.append(latestStamp);

        return buf.toString();
    }
}
