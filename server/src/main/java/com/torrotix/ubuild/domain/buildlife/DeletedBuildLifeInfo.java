/*
 * Snapshots a build life at the moment it is deleted: who deleted it, its id, its build profile,
 * its stamp values and its statuses. The constructor copies everything at once into plain values
 * and handles, so the object can be serialized without holding the build life itself. The getters
 * dereference the handles on every call with no caching. The workflow and project are both reached
 * through the build profile.
 */
package com.torrotix.ubuild.domain.buildlife;

import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.domain.status.Status;
import com.torrotix.ubuild.domain.workflow.Workflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.Validate;

/**
 * Information about deleted buildlives
 */
public class DeletedBuildLifeInfo implements Serializable {
    
    /**
     * SVUID
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * Held as a plain id rather than a handle.
     */
    private Long buildLifeId;
    private Handle userHandle;
    private Handle buildProfileHandle;
    private List<String> stampValues = new ArrayList<String>();
    private List<Handle> statuses = new ArrayList<Handle>();
    

    /**
     * Create one.
     * @param user the user doing the delete
     * @param buildLife the buildlife to delete
     */
    protected DeletedBuildLifeInfo(UBuildUser user, BuildLife buildLife) {
        Validate.notNull(user);
        Validate.notNull(buildLife);
        // Validate.notNull throws NullPointerException for a null argument, and an isNew build
        // life is rejected with IllegalArgumentException.
        Validate.isTrue(!buildLife.isNew(), "Can not delete a new buildlife");
        
        userHandle = Handle.valueOf(user);
        buildLifeId = buildLife.getId();
        buildProfileHandle = Handle.valueOf(buildLife.getProfile());
        
        // Stamp values are copied in array order, and duplicates are kept.
        for (BuildLifeStamp stamp : buildLife.getStampArray()) {
            stampValues.add(stamp.getStampValue());
        }
        
        for (BuildLifeStatus status : buildLife.getStatusArray()) {
            // Keeps only a handle to each entry's Status, so a status applied twice is listed
            // twice.
            statuses.add(Handle.valueOf(status.getStatus()));
        }
    }

    /**
     * @return the user
     */
    public UBuildUser getUser() {
        // Dereferences the handle on each call, with no cached user.
        return (UBuildUser)userHandle.dereference();
    }

    /**
     * @return the buildLifeId
     */
    public Long getBuildLifeId() {
        return buildLifeId;
    }

    /**
     * @return the stampValues
     */
    public List<String> getStampValues() {
        // Read-only view over the internal list, so callers cannot add or remove stamp values.
        return Collections.unmodifiableList(stampValues);
    }

    /**
     * @return the statuses
     */
    public List<Status> getStatuses() {
        // Builds a fresh list on every call by dereferencing each stored handle in order; the
        // local variable shadows the field.
        List<Status> statuses = new ArrayList<Status>();
        for (Handle statusHandle : this.statuses) {
            statuses.add((Status)statusHandle.dereference());
        }
        return Collections.unmodifiableList(statuses);
    }

    /**
     * @return the buildProfile
     */
    public BuildProfile getBuildProfile() {
        return (BuildProfile)buildProfileHandle.dereference();
    }

    /**
     * @return the originating workflow
     */
    public Workflow getOriginatingWorkflow() {
        // Each call dereferences the profile handle again before asking for its workflow.
        return getBuildProfile().getWorkflow();
    }
    
    /**
     * @return project
     */
    public Project getProject() {
        return getBuildProfile().getProject();
    }
}
