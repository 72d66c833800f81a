/*
 * Presents a build profile as a project that the artifact code can use, taking its name,
 * description, dependencies, id and wrapper from that profile. The profile is either given
 * directly or reached through a handle and loaded on first need by getBuildProfile, which each
 * profile-derived accessor goes through. Artifact sets come from the global artifact set factory,
 * not from the profile. The object is read-only: store throws, and the state flags report an
 * existing, unchanged record.
 */
package com.torrotix.codestation2.domain.project;

import com.torrotix.commons.util.StringUtil;
import com.torrotix.ubuild.codestation.CodestationCompatibleArtifactSet;
import com.torrotix.ubuild.codestation.CodestationCompatibleProject;
import com.torrotix.ubuild.domain.artifacts.ArtifactSetFactory;
import com.torrotix.ubuild.domain.persistent.AbstractPersistent;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.IdentityWrapper;
import com.torrotix.ubuild.domain.persistent.NamedHandle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.profile.Dependency;

import org.apache.commons.lang.NotImplementedException;

public class AnthillProject 
extends AbstractPersistent 
implements CodestationCompatibleProject, WithAnthillDependencies {
    private static final long serialVersionUID = 6879665222062226704L;
    

    
    /**
     * Factory for creating new AnthillProject's
     */
    public static AnthillProject createAnthillProject(BuildProfile profile) {
        return new AnthillProject(profile);
    }
    
    
    /**
     * Factory method for restoring AnthillProjects. 
     */
    public static AnthillProject createAnthillProject(Handle profileHandle) {
        return new AnthillProject(profileHandle);
    }
    
    
    /**
     * Transient cache of the profile. It is null after deserialization or when the project is
     * built from a handle, and getBuildProfile refills it from profileHandle.
     */
    private transient BuildProfile profile = null;
    
    /**
     * The persisted reference to the profile, and the only value that equals and hashCode use.
     */
    private Handle profileHandle = null;
    

    public AnthillProject(BuildProfile profile) {
        super();
        
        // A null profile is refused with IllegalArgumentException.
        if (profile == null) {
            throw new IllegalArgumentException("Anthill Project must reference "
                + "a build profile");
        }
        
        this.profile = profile;
        this.profileHandle = Handle.valueOf(profile);
    }

    public AnthillProject(Handle profileHandle) {
        super();
        
        // A handle is accepted only if it targets BuildProfile or a subclass, so the cast in
        // getBuildProfile holds.
        if (profileHandle == null 
            || !BuildProfile.class.isAssignableFrom(
                profileHandle.getTargetClass())) {
            throw new IllegalArgumentException("Anthill Project must "
                + "reference a build profile");
        }
        
        this.profile = null;
        this.profileHandle = profileHandle;
    }

    public Long getProjectId() {
        Long projectId = null;
        BuildProfile bp = getBuildProfile();
        if (bp != null) {
            NamedHandle namedHandle = bp.getProjectNamedHandle(); 
            if (namedHandle != null) {
                projectId = namedHandle.getId();
            }
        }
        
        return projectId;
    }

    public String getProjectName() {
        // The placeholders show which link is missing: '(no profile)' when there is no profile,
        // '(no handle)' when the profile has no project handle, and '(no name)' when that handle's
        // name is null.
        String name = "(no profile)";
        BuildProfile bp = getBuildProfile();
        if (bp != null) {
            name = "(no handle)";
            NamedHandle namedHandle = bp.getProjectNamedHandle(); 
            if (namedHandle != null) {
                name = namedHandle.getName();
                if (name == null) {
                    name = "(no name)";
                }
            }
        }
        
        return name;
    }
    

    public Long getWorkflowId() {
        Long id = null;
        BuildProfile bp = getBuildProfile();
        if (bp != null) {
            id = bp.getWorkflowNamedHandle().getId();
        }
        
        return id;
    }

    public String getBuildProfileName() {
        String name = "(no profile)";
        BuildProfile bp = getBuildProfile();
        if (bp != null) {
            name = bp.getName();
            if (name == null) {
                name = "(no name)";
            }
        }
        
        return name;
    }
    
    
    public String getName() {
        // Combines the project and workflow names from the profile; compareTo sorts projects by
        // this value.
        return getBuildProfile().getProjectAndWorkflowName();
    }
    
    
    public String getDescription() {
    	String description = null;
    	if (getBuildProfile() != null) {
    		description = getBuildProfile().getDescription();
    	}

        return description;
    }
    
    /**
     * Returns the underlying build profile, dereferencing the handle if needed.
     */
    public BuildProfile getBuildProfile() {
        // Dereferences once and caches the result; if the handle yields null, the next call tries
        // again.
        if (profile == null && profileHandle != null) {
            profile = (BuildProfile) profileHandle.dereference();
        }
        
        return profile;
    }
    
    
    public CodestationCompatibleArtifactSet[] getArtifactSetArray() {
        // Returns every active artifact set, whatever this project is. The checked
        // PersistenceException is rethrown unchecked, so callers need not declare it.
        try {
            return ArtifactSetFactory.getInstance().restoreAllActive();
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }
    
    
    public CodestationCompatibleArtifactSet getArtifactSet(Long id) {
        try {
            return ArtifactSetFactory.getInstance().restore(id);
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }
    
    
    public CodestationCompatibleArtifactSet getArtifactSet(String name) {
        try {
            return ArtifactSetFactory.getInstance().restoreForName(name);
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }    }


	public Dependency[] getDependencyArray() {
        if (getBuildProfile() != null) {
    		return getBuildProfile().getDependencyArray();
    	}
    	
    	return new Dependency[0];
	}


	public BuildProfile.ConflictStratEnum getDependencyConflictStrategy() {
		// Falls back to FAIL when there is no profile.
		return getBuildProfile() == null ? BuildProfile.ConflictStratEnum.FAIL : getBuildProfile().getDependencyConflictStrategy();
	}


	public IdentityWrapper getWrapper() {
		IdentityWrapper wrapper = null;
		if (getBuildProfile() != null) {
			wrapper = getBuildProfile().getWrapper();
		}
		return wrapper;
	}


	/**
	 * Uses the profile's id, which is also the id that AnthillProjectDaoSql.restore takes.
	 */
	public Long getId() {
		Long id = null;
		if (getBuildProfile() != null) {
			id = getBuildProfile().getId();
		}
		return id;
	}


	@Override
	public void store() {
		// Writes are not supported, and any call throws NotImplementedException.
		throw new NotImplementedException();		
	}
	

    /**
     * These are fixed flags: the project is reported as neither new, dirty nor deleted, whatever
     * the profile's state.
     */
    public boolean isNew() {
        return false;
    }


    public boolean isDirty() {
        return false;
    }


    public boolean isDeleted() {
        return false;
    }


    public boolean isAnthillProject() {
        return true;
    }


    public boolean isCodestationProject() {
        return false;
    }


    public int compareTo(CodestationCompatibleProject o) {
        // Orders projects case-insensitively by getName, so 'abc' and 'ABC' compare as equal.
        return StringUtil.compareIgnoreCase(getName(), o.getName());
    }
    
    
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        else if (o == null 
                || !this.getClass().equals(o.getClass())) {
            return false;
        }
        else {
            AnthillProject ahp = (AnthillProject) o;
            // A project built from a profile and one built from a handle are equal when their
            // profile handles are equal.
            return this.profileHandle.equals(ahp.profileHandle);
        }
    }
    
    @Override
    public int hashCode() {
        // Gives 8 times the handle's hash; for example, a handle hash of 5 gives 40. It uses only
        // profileHandle, which keeps it consistent with equals.
        int result = this.profileHandle.hashCode() 
            + (7 * this.profileHandle.hashCode());
        return result;
    }

}
