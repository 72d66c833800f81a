/*
 * Records that a label was put on a build life, with the user who did it and when, as a dependent
 * object owned by that build life. Label and user are kept both as transient objects and as
 * handles, and the getters re-resolve them from the handles whenever the transient field is null,
 * as after deserialization. Instances sort by assignment time and then by label name.
 */
package com.torrotix.ubuild.domain.buildlife;

import com.torrotix.ubuild.domain.label.Label;
import com.torrotix.ubuild.domain.persistent.AbstractPersistentDependent;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.util.Date;

public class BuildLifeLabel 
        extends AbstractPersistentDependent 
        implements Comparable<BuildLifeLabel> {
    private static final long serialVersionUID = 1L;
    
    private transient Label label;
    protected Handle labelHandle;
    private transient UBuildUser user;
    protected Handle userHandle;
    protected Date dateAssigned;

    public BuildLifeLabel(BuildLife buildLife, Label label) {
        setOwner(buildLife);
        this.label = label;
        this.labelHandle = Handle.valueOf(label);
        
        // Needs a current unit of work, since the assigning user is taken from it rather than
        // passed in.
        this.user = UnitOfWork.getCurrent().getUser();
        this.userHandle = Handle.valueOf(user);
        
        dateAssigned = new Date();
    }

    BuildLifeLabel() {
        super();
    }

    public BuildLife getBuildLife() {
        return (BuildLife) getOwner();
    }
    
    public Label getLabel() {
        if (label == null) {
            label = (Label) labelHandle.dereference();
        }
        return label;
    }
    
    public UBuildUser getUser() {
        if (user == null) {
            user = (UBuildUser) userHandle.dereference();
        }
        return user;
    }
    
    public Date getAssignedDate() {
        return dateAssigned;
    }
    
    public String toString() {
        return getLabel().getName();
    }

    /**
     * Earlier assignments sort first; ties fall back to label name, so two labels assigned at the
     * same instant named alpha and beta give a negative result for alpha. A null argument returns
     * -1, placing this label before it.
     */
    public int compareTo(BuildLifeLabel label) {
        int result = 0;

        if (label == null) {
            result = -1;
        }
        else {
            // coarse comparison by date of assignment
            result = getAssignedDate().compareTo(label.getAssignedDate());

            // if we have equality, then use name.
            if (result == 0) {
                result = getLabel().getName().compareTo(label.getLabel().getName());
            }
        }

        return result;
    }
}
