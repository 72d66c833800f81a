/*
 * Represents a named artifact set that can be stored, marked inactive, and deleted only when
 * nothing uses it. Each setter marks the object dirty only when the value actually changes, so
 * assigning the same value leaves it clean for persistence. Deletion first checks every build
 * profile's deliver patterns and then the dependency plans for a reference to this set, and
 * refuses if one is found. Otherwise it sets the inactive flag and hands off to the base delete.
 */
package com.torrotix.ubuild.domain.artifacts;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.ubuild.codestation.CodestationCompatibleArtifactSet;
import com.torrotix.ubuild.domain.buildlife.PersistentDependencyPlanFactory;
import com.torrotix.ubuild.domain.persistent.AbstractPersistent;
import com.torrotix.ubuild.domain.persistent.Named;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.persistent.UnableToDeleteException;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.profile.BuildProfileFactory;
import com.torrotix.ubuild.domain.workflow.template.ArtifactDeliverPatterns;

import org.apache.commons.lang3.StringUtils;

public class ArtifactSet 
extends AbstractPersistent
implements CodestationCompatibleArtifactSet, Named {
    private static final long serialVersionUID = 2788185094828262794L;
    
    protected String name = null;
    protected String description = null;
    protected boolean inactive = false;
    
    public ArtifactSet(String name) {
        setName(name);
    }
    
    /**
     * Used when rebuilding a stored row; the argument is ignored and false is passed to the base
     * constructor.
     */
    protected ArtifactSet(boolean isNew) {
        super(false);
    }
    
    @Override
    public void setName(String name) {
        // The comparison is null-safe: renaming "core" to "core" leaves the object clean, while
        // changing null to "core" marks it dirty.
        if (!StringUtils.equals(this.name, name)) {
            this.setDirty();
            this.name = name;
        }
    }
    
    @Override
    public String getName() {
        return this.name;
    }
    
    public void setDescription(String description) {
        if (!ObjectUtil.isEqual(this.description, description)) {
            this.setDirty();
            this.description = description;
        }
    }
    
    public String getDescription() {
        return this.description;
    }
    
    /**
     * Loads every build profile and returns true at the first deliver pattern whose artifact set
     * equals this one, so the cost grows with profiles times patterns. The dependency plan lookup
     * runs only when no pattern matches.
     */
    public boolean isInUse() throws PersistenceException {
        BuildProfile[] lcmProfiles = 
            BuildProfileFactory.getInstance().restoreAll();
        for (BuildProfile lcmProfile : lcmProfiles) {
            for (ArtifactDeliverPatterns deliverPatterns 
                    : lcmProfile.getArtifactDeliverPatterns()) {
                if (this.equals(deliverPatterns.getArtifactSet())) {
                    return true;
                }
            }
        }

        if (PersistentDependencyPlanFactory.getInstance().isArtifactSetInUseByDependency(this)) {
            return true;
        }
        
        return false;
    }

    @Override
    public void delete() throws UnableToDeleteException {
        try {
            if (isInUse()) {
                throw new UnableToDeleteException(
                    TranslateMessage.translate("ArtifactSetDeleteException")); //$NON-NLS-1$
            }
        }
        catch (PersistenceException e) {
            // The lookup's checked exception is rethrown unchecked because this method may declare
            // only UnableToDeleteException.
            throw new PersistenceRuntimeException(e);
        }
        
        // The flag is set, and the object marked dirty, before the base delete runs.
        setInactive(true);
        
        super.delete();
    }
    
    
    public void setInactive(boolean inactive) {
        // The booleans are compared after boxing; an unchanged value leaves the dirty state as it
        // was.
        if (!ObjectUtil.isEqual(this.inactive, inactive)) {
            this.setDirty();
            this.inactive = inactive;
        }
    }

    public boolean isInactive() {
        return this.inactive;
    }

}
