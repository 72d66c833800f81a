/*
 * Models one Codestation project as a secured persistent object with a trimmed name, a description
 * and a sorted list of uniquely named properties. Changes to these fields call setDirty so the
 * persistence layer knows the object needs storing. Artifact-set lookups go to ArtifactSetFactory,
 * and its checked PersistenceException is rethrown as the runtime PersistenceRuntimeException.
 * Deletion checks permission, deletes every build life of the project, refuses if any dependency
 * still points at the project, and only then calls the inherited delete. After a store or delete,
 * the project is indexed or removed from the index, but only while the index service is enabled.
 */
package com.torrotix.codestation2.domain.project;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.codestation2.domain.buildlife.CodestationBuildLife;
import com.torrotix.codestation2.domain.buildlife.CodestationBuildLifeFactory;
import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.persistence.collections.PersistentArrayList;
import com.torrotix.persistence.collections.PersistentList;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.ubuild.codestation.CodestationCompatibleArtifactSet;
import com.torrotix.ubuild.codestation.CodestationCompatibleProject;
import com.torrotix.ubuild.domain.artifacts.ArtifactSetFactory;
import com.torrotix.ubuild.domain.persistent.LifecycleDelete;
import com.torrotix.ubuild.domain.persistent.LifecycleStoreRestore;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.persistent.UnableToDeleteException;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.profile.Dependency;
import com.torrotix.ubuild.domain.profile.DependencyFactory;
import com.torrotix.ubuild.domain.property.Property;
import com.torrotix.ubuild.domain.security.AbstractSecuredPersistent;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.AuthorizationRuntimeException;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.security.UBuildResourceType;
import com.torrotix.ubuild.services.csindex.CodestationIndexService;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

public class CodestationProject extends AbstractSecuredPersistent 
implements CodestationCompatibleProject, 
WithAnthillDependencies, 
LifecycleStoreRestore, 
LifecycleDelete {

    /**
     * Fixed serial version so serialized instances stay readable across builds of this class.
     */
    private static final long serialVersionUID = 6879665222062226704L;
    
    /**
     * Holds the trimmed form that setName stores; the DAO restore path assigns it directly without
     * trimming.
     */
    protected String name = null;
    protected String description = null;
    /**
     * Starts as an empty in-memory list; the DAO replaces it with a lazily loaded list when a
     * project is restored from the database.
     */
    protected PersistentList<Property> properties = new PersistentArrayList<Property>();

    
    /* 
     * Protected Constructor for Factory
     */
    protected CodestationProject() {
    }
    
    
    /**
     * Constructor
     * 
     * @param name of project
     */
    public CodestationProject(String name) {
        // The name goes to the secured superclass first; the permission check below runs only
        // after that.
        super(name);
        
        // Creating a project needs the CODESTATION_CREATE action; the check comes before the name
        // is validated and stored.
        Authority.getInstance().assertPermission(UBuildAction.CODESTATION_CREATE);        
        setName(name);
    }

    
    /*
     * Mutators
     */
    public void setName(String name) {
        // Rejects null, empty and whitespace-only names, so the trim below never sees null.
        Validate.isTrue(StringUtils.isNotBlank(name), "Blank name not allowed");
        // A name such as "  core " is stored as "core", which matches how the DAO trims names when
        // it looks them up.
        name = name.trim();
        
        // Nothing is marked dirty when the trimmed name is unchanged; for example, setting "core "
        // on a project already named "core" is a no-op.
        if (!ObjectUtil.isEqual(this.name, name)) {
            setDirty();
            this.name = name;
            // Runs after the field is assigned, so the resource name is derived from the new name.
            updateResourceName();
        }
    }

    
    @Override
    public String getName() {
        return name;
    }
    
    
    public void setDescription(String description) {
        // Marks dirty on every call, even when the value is the same; null is accepted.
        setDirty();
        this.description = description;
    }
    
    
    public String getDescription() {
        return description;
    }   
    
    
    /**
     * @param property will have its owner set to this project as a side effect
     */
    public synchronized void addProperty(Property property) {
        // disallow null and empty names
        if (property.getName() == null || property.getName().trim().length() == 0) {
            // The name check trims first, so a name of only spaces is rejected like an empty one.
            throw new IllegalArgumentException("A ProjectProperty without a name can not be added.");
        }
        
        // only update if property is not in collection
        if (!properties.contains(property)) {
            // prevent duplicate property names
            if (getProperty(property.getName()) != null) {
                // Reached only for a different object whose name matches exactly (case-sensitive)
                // one already held, which keeps property names unique within the project.
                throw new IllegalArgumentException("A property with that name "
                        + "already exists in this project.");
            }
            
            setDirty();
            // The owner is set only when the property is actually added, not when it was already
            // present.
            property.setOwner(this);
            properties.add(property);
            // Re-sorting after each add keeps the list in the Property natural order, so
            // getPropertyArray and getProperties return it in that order.
            Collections.sort(properties);
        }
    }
    
    
    public synchronized void removeProperty(Property property) {
        // Matching is by name, not by object identity, and only the first match is removed;
        // property.getName() must not be null or this throws.
        for (int i=0; i < properties.size(); i++) {
            Property prop = properties.get(i);
            if (property.getName().equals(prop.getName())) {
                setDirty();
                properties.remove(i);
                break;
            }
        }
    }


    /**
     * Returns null both when no property has the name and when the property's value is null.
     */
    public synchronized String getPropertyValue(String name) {
        String result = null;
        Property property = getProperty(name);
        if (property != null) {
            result = property.getValue();
            
        }
        
        return result;
    }
    
    
    public synchronized Property getProperty(String name) {
        // Searches a copied array, so the loop does not walk the live list.
        Property[] propertyArray = getPropertyArray();
        
        // get the property by name, if one exists
        Property result = null;
        for (Property element : propertyArray){
            // Comparison is exact and case-sensitive; a null name throws once the list has any
            // element.
            if (name.equals(element.getName())) {
                result = element;
                break;
            }
        }
        
        return result;
    }    
    
    
    public synchronized Collection<Property> getProperties() {
        // Returns a read-only view of the live list, not a copy, so later adds and removes show
        // through it.
        return Collections.unmodifiableCollection(properties);
    }
    
    
    public synchronized Property[] getPropertyArray() {
        // Array sized to the list, so toArray fills it in place and no second array is created.
        Property[] result = new Property[properties.size()];
        properties.toArray(result);
        return result;
    }
    
    
    /**
     * CodestationCompatibleProject Implementation
     */
    @Override
    public CodestationCompatibleArtifactSet[] getArtifactSetArray() {
        try {
            // The result comes from the factory's restoreAllActive, so it does not depend on any
            // state of this project.
            return ArtifactSetFactory.getInstance().restoreAllActive();
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }
    
    
    public CodestationCompatibleArtifactSet getArtifactSet(Long id) {
        try {
            // Looks up the artifact set by id through the factory; failures surface as
            // PersistenceRuntimeException.
            return ArtifactSetFactory.getInstance().restore(id);
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }

    
    @Override
    public CodestationCompatibleArtifactSet getArtifactSet(String name) {
        try {
            return ArtifactSetFactory.getInstance().restoreForName(name);
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }


    @Override
    public Dependency[] getDependencyArray() {
        // Codestation projects have no dependencies
        return new Dependency[0];
    }


    @Override
    public BuildProfile.ConflictStratEnum getDependencyConflictStrategy() {
        // Since codestation projects have no dependencies, the strategy
        // is not used, but we have to return something.
        return BuildProfile.ConflictStratEnum.FAIL;
    }
    
    
    /**
     * Delete the project.
     * @throws UnableToDeleteException if there exist any dependent code station build lives
     */
    @Override
    public void delete() throws UnableToDeleteException {
        try {
            try {
                // Deleting needs PROJECT_EDIT on this project.
                Authority.getInstance().assertPermission(this, UBuildAction.PROJECT_EDIT);
            } 
            catch (AuthorizationRuntimeException e) {
                // An authorization failure becomes UnableToDeleteException, with the translated
                // message followed by the original message.
                throw new UnableToDeleteException(TranslateMessage.translate("CodestationProjectDeleteException") + " - " + e.getMessage(), e);
            }
            
            // Each build life of the project is deleted before dependents are checked; the first
            // failing life stops the loop.
            for (CodestationBuildLife life : CodestationBuildLifeFactory.getInstance().restoreAllForProject(this)) {
                try {
                    life.delete();
                }
                catch (UnableToDeleteException e) {
                    // The failing life's message is appended to the translated prefix, and the
                    // original exception is kept as the cause.
                    throw new UnableToDeleteException (TranslateMessage.translate("CodestationProjectDeleteBuildLifeException") + " " + e.getMessage(), e);
                }
            }
            
            // Refuses the delete while any dependency still references this project.
            if (DependencyFactory.getInstance().restoreDependentsForCodestationProject(this).length > 0) {
                throw new UnableToDeleteException(TranslateMessage.translate("CodestationProjectDeleteDependencyException"));
            }
        }
        catch (PersistenceException e) {
            // Covers persistence failures from both factory lookups above.
            throw new PersistenceRuntimeException("An Unexpected Error occured when checking for the existence of build lives for this project");
        }
        // Reached only after the permission check, the build-life deletes and the dependency check
        // all pass.
        super.delete();
    }


    public boolean isAnthillProject() {
        return false;
    }


    public boolean isCodestationProject() {
        return true;
    }


    @Override
    public int compareTo(CodestationCompatibleProject o) {
        CodestationCompatibleProject project = o;
        
        // Orders projects by name ignoring case, so "alpha" sorts before "Beta".
        return getName().compareToIgnoreCase(project.getName());
    }


    /**
     * Lifecycle Implementation stubs.
     */
    @Override
    public void postRestore() {
    }
    
    
    @Override
    public void postStore() {
        // Indexing is skipped entirely when the service is disabled; it runs after the store, so
        // the index sees the stored state.
        if (CodestationIndexService.isEnabled()) {
            CodestationIndexService indexService = CodestationIndexService.getInstance();
            indexService.indexCodestationProject(this);
        }
    }
    
    
    @Override
    public void preStore() {
    }
    
    
    @Override
    public void postDelete() {
        // Removes the project from the index after deletion, again only while the service is
        // enabled.
        if (CodestationIndexService.isEnabled()) {
            CodestationIndexService indexService = CodestationIndexService.getInstance();
            indexService.deleteCodestationProject(this);
        }
    }
    
    
    @Override
    public void preDelete() {
    }
    


    @Override
    public SecurityResourceType getResourceType() {
        // Every project reports the Codestation resource type, regardless of its state.
        SecurityResourceType resourceType = 
            UBuildResourceType.TYPE_CODESTATION.getResourceType();
        
        return resourceType;
    }
}
