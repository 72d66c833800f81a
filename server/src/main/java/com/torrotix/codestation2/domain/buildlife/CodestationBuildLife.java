/*
 * A persistent build-life record that ties a project and a user, stored as handles and resolved
 * lazily, to a stamp, a description, a start date, a sorted list of uniquely named properties and
 * a lazily loaded list of statuses. The public constructor creates a new VFS repository for the
 * build life's artifacts and records its UUID in the "codestation.repo.id" property, which every
 * later repository lookup reads back. duplicate builds a new build life and commits the source's
 * latest change set into the new repository inside a file-store transaction. Deletion runs in
 * order: delete refuses while parent build lives reference this one, preDelete captures the
 * repository id, and postDelete removes the repository and the index entries. The setters call
 * setDirty only when a value actually changes.
 */
package com.torrotix.codestation2.domain.buildlife;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.codestation2.domain.project.CodestationProject;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.integration.origami.commons.util.Check;
import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.persistence.collections.PersistentArrayList;
import com.torrotix.persistence.collections.PersistentList;
import com.torrotix.ubuild.codestation.CodestationCompatibleBuildLife;
import com.torrotix.ubuild.codestation.CodestationCompatibleProject;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeFactory;
import com.torrotix.ubuild.domain.persistent.AbstractPersistent;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.LifecycleDelete;
import com.torrotix.ubuild.domain.persistent.MaterializedReferenceHelper;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.persistent.UnableToDeleteException;
import com.torrotix.ubuild.domain.property.Property;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.domain.status.Status;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.services.csindex.CodestationIndexService;
import com.torrotix.vfs.ChangeSet;
import com.torrotix.vfs.Repository;
import com.torrotix.vfs.RepositoryFactory;
import com.torrotix.vfs.store.FileStore;
import com.torrotix.vfs.store.FileStoreTransaction;
import com.torrotix.vfs.store.TransactionException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

@SuppressWarnings("deprecation")
public class CodestationBuildLife 
extends AbstractPersistent
implements CodestationCompatibleBuildLife, LifecycleDelete {
    /**
     * log4j logger
     */
    private static final Logger log =
            Logger.getLogger(CodestationBuildLife.class);

    private static final long serialVersionUID = 4272406632845321197L;
    
    /**
     * The object reference is transient; projectHandle is the persisted link, and getProject
     * rebuilds this reference from it on first access after a restore.
     */
    private transient CodestationProject project = null;
    protected Handle projectHandle = null;
    /**
     * Transient cache of the user, resolved from userHandle by getUser in the same way as the
     * project.
     */
    private transient UBuildUser user = null;
    protected Handle userHandle = null;
    /**
     * Stamp and description start as empty strings rather than null; setStamp rejects null, but
     * setDescription accepts it.
     */
    protected String stamp = "";
    protected String description = "";
    /**
     * Holds a private copy: setStartDate and getStartDate both clone, so callers cannot change it
     * through a Date they hold.
     */
    protected Date startDate;
    
    /**
     * Null means not yet loaded; every status method calls initStatusArray first to fill it.
     */
    protected PersistentList<CodestationBuildLifeStatus> statusList = null;
    
    /**
     * Kept sorted by Property's natural order after each addProperty, with at most one property
     * per name.
     */
    protected PersistentList<Property> properties = 
        new PersistentArrayList<Property>();
    
    /**
     * Set by preDelete, read and then cleared by postDelete; transient, so it is never persisted.
     */
    transient UUID codestationRepositoryIDForDelete;

    /**
     * Create a copy of this build life with the given stamp, its artifacts and properties.
     */
    public CodestationBuildLife duplicate(String stamp) {
        // The constructor gives result its own new empty repository and its own
        // codestation.repo.id property before anything is copied.
        CodestationBuildLife result = new CodestationBuildLife(getProject(), getUser());
        result.setStamp(stamp);
        result.setDescription(description);

        // copy artifact dir
        Repository sourceRepository = getCodestationRepository();
        try {
            // When the source has no change set, no properties or artifacts are copied, and result
            // keeps only its stamp, description and new repository.
            ChangeSet origChangeSet = sourceRepository.getLatestChangeSet();
            if (origChangeSet != null) {
                Repository repository = result.getCodestationRepository();
                try {
                    // The committer is the user of the current unit of work, not the user stored
                    // on this build life.
                    String committer = UnitOfWork.getCurrent().getUser().getName();
                    String comment = "Creating Codestation build life from " + getStamp();
                    for (Property property : properties) {
                        // The repository id is skipped because result already has its own; adding
                        // a second property with that name would make addProperty throw
                        // IllegalArgumentException.
                        if (!"codestation.repo.id".equals(property.getName())) {
                            result.addProperty(property.duplicate());
                        }
                    }
                    
                    FileStore fileStore = 
                            ServiceRegistry.getInstance().getInstance(FileStore.class);
                    
                    // Starts as null so the catch block can tell whether beginTransaction itself
                    // failed before any transaction existed.
                    FileStoreTransaction transaction = null;
                    try {
                        transaction = fileStore.beginTransaction();
                        // Copies the entries of the source's latest change set into the new
                        // repository as one change set, with a comment naming the source stamp.
                        repository.commitChangeSet(committer, comment, 
                                origChangeSet.getEntries(), transaction);
                    }
                    catch (Exception e) {
                        // A failure while cancelling is only logged, so the RuntimeException
                        // thrown below carries the original commit failure as its cause.
                        if (transaction != null) {
                            try {
                                transaction.cancel();
                            }
                            catch (TransactionException te) {
                                log.warn("Error cancelling Codestation VFS transaction on failed creation of build life.", te);
                            }
                        }
                        throw new RuntimeException("Error creating Codestation build life from existing build life.", e);
                    }
                }
                finally {
                    // The inner finally closes the new repository and the outer one closes the
                    // source, so both are released even when the commit throws.
                    repository.close();
                }
            }
        }
        finally {
            sourceRepository.close();
        }
        
        return result;
    }
    
    /**
     * Constructor.
     */
    public CodestationBuildLife(CodestationProject project, UBuildUser user) {
        super();
        
        // setProject and setUser reject null through Check, so a build life made with this
        // constructor always has both.
        setProject(project);
        setUser(user);
        // The start date is the creation time; compareTo orders build lives by it.
        setStartDate(new Date());
        
        // Create an empty codestation repo
        generateCodestationRepositoryId();
    }
    
    /**
     * Constructor.
     */
    protected CodestationBuildLife(boolean isNew) {
        // Sets no project, user or start date and creates no repository; a restorer is left to
        // fill these fields.
        super(isNew);
    }
    
    /**
     * Set the user used for the build life
     * 
     * @param user the user
     */
    protected void setUser(UBuildUser user) {
        Check.nonNull(user, "user");
        
        // Comparing against getUser may dereference the handle first; passing the same user again
        // leaves the object clean.
        if (!ObjectUtil.isEqual(getUser(), user)) {
            setDirty();
            this.userHandle = Handle.valueOf(user);
            this.user = user;
        }
    }
    
    /**
     * @return the user of the build life
     */
    public UBuildUser getUser() {
        // Dereferenced at most once while the cache stays set; with no handle the result is null.
        if (user == null && userHandle != null) {
            user = (UBuildUser) userHandle.dereference();
        }
        
        return user;
    }

    /**
     * Set the Project for this Build Life.
     * 
     * @param project the project
     */
    protected void setProject(CodestationProject project) {
        Check.nonNull(project, "project");
        
        // Like setUser, the handle and the cached reference are updated together so they never
        // point at different projects.
        if (!ObjectUtil.isEqual(getProject(), project)) {
            setDirty();
            this.projectHandle = Handle.valueOf(project);
            this.project = project;
        }
    }
    
    /**
     * Get the Project for this Build Life.
     * 
     * @return Project
     */
    public CodestationProject getProject() {
        if (project == null && projectHandle != null) {
            project = (CodestationProject) projectHandle.dereference();
        }
        
        return project;
    }
    
    /**
     * Retrieve the properties as an array.
     * 
     * @return Property[]
     */
    public synchronized Property[] getPropertyArray() {
        // Returns a snapshot copy, so later adds or removes do not affect an array a caller
        // already holds.
        Property[] result = new Property[properties.size()];
        properties.toArray(result);
        return result;
    }
    
    /**
     * Retrieve the property with the given name, or null if there is none.
     */
    public synchronized Property getProperty(String name) {
        Property[] propertyArray = getPropertyArray();
        Property result = null;
        for (Property element : propertyArray) {
            // Linear scan that stops at the first match; because addProperty refuses duplicate
            // names, there is at most one match.
            if (name.equals(element.getName())) {
                result = element;
                break;
            }
        }
        
        return result;
    }
    
    /**
     * Retrieve the properties.
     * 
     * @return List
     */
    public synchronized Collection<Property> getProperties() {
        // A read-only view backed by the live list, so it reflects later changes but cannot be
        // used to modify them.
        return Collections.unmodifiableCollection(properties);
    }

    /**
     * Retrieve the value of the property with the given name, or null if there is none.
     */
    public synchronized String getPropertyValue(String name) {
        String result = null;
        Property property = getProperty(name);
        if (property != null) {
            result = property.getValue();
        }

        return result;
    }
    
    /**
     * Add a Property to this Project.
     * 
     * @param property Property
     */
    public synchronized void addProperty(Property property) {
        // Names that are null, empty or only whitespace are rejected before anything changes.
        if (property.getName() == null || property.getName().trim().length() == 0) {
            throw new IllegalArgumentException("A Build Life Property without a name can not be added.");
        }
        
        // Adding a property that is already present, per its equals, does nothing; a different
        // property with the same name throws.
        if (!properties.contains(property)) {
            if (getProperty(property.getName()) != null) {
                throw new IllegalArgumentException("A property with that name already exists in this project.");
            }
            
            setDirty();
            
            // The owner is set before the property joins the list, so each stored property points
            // back at this build life.
            property.setOwner(this);
            properties.add(property);
            
            // Re-sorting after each add keeps getPropertyArray and getProperties in sorted order.
            Collections.sort(properties);
        }
    }
    
    /**
     * Remove a Property from this Project.
     * 
     * @param property Property
     */
    public synchronized void removeProperty(Property property) {
        for (int i = 0; i < properties.size(); i++) {
            Property prop = properties.get(i);
            
            // Matches by name rather than identity, removes only the first hit, and when no name
            // matches it neither removes anything nor marks the object dirty.
            if (property.getName().equals(prop.getName())) {
                setDirty();
                
                properties.remove(i);
                
                break;
            }
        }
    }
    
    /**
     * New build lives start with an empty list; restored ones load their statuses from the factory
     * once, with persistence failures rethrown unchecked.
     */
    protected void initStatusArray() {
        if (statusList == null) {
            if (isNew()) {
                statusList = new PersistentArrayList<CodestationBuildLifeStatus>();
            }
            else {
                try {
                    CodestationBuildLifeStatus[] array = null;
                    
                    array = CodestationBuildLifeFactory.getInstance().lazyRestoreStatusArrayForBuildLife(this);
                    statusList = new PersistentArrayList<CodestationBuildLifeStatus>(Arrays.asList(array));
                }
                catch (PersistenceException e) {
                    throw new PersistenceRuntimeException(e);
                }
            }
        }
    }
    
    public void addStatus(Status status, UBuildUser user) {
        initStatusArray();
        
        setDirty();
        
        // Wraps the given status and user in a new CodestationBuildLifeStatus record.
        CodestationBuildLifeStatus result = new CodestationBuildLifeStatus(status, user);
        statusList.add(result);
    }
    
    public void addStatus(CodestationBuildLifeStatus status) {
        initStatusArray();
        
        setDirty();
        
        statusList.add(status);
    }
    
    public void removeStatus(CodestationBuildLifeStatus status) {
        initStatusArray();
        
        // The object is marked dirty only when the status was actually in the list.
        if (statusList.remove(status)) {
            setDirty();
        }
    }
    
    public CodestationBuildLifeStatus[] getStatusArray() {
        initStatusArray();
        
        CodestationBuildLifeStatus[] result = new CodestationBuildLifeStatus[statusList.size()];
        statusList.toArray(result);
        return result;
    }
    
    public CodestationBuildLifeStatus getLatestStatus() {
        CodestationBuildLifeStatus[] statusArray = getStatusArray();
        CodestationBuildLifeStatus latest = null;
        
        for (CodestationBuildLifeStatus element : statusArray) {
            // Uses strictly after, so when two statuses share a date the one earlier in the list
            // wins; with no statuses the result is null.
            if (latest == null || element.getDateAssigned().after(latest.getDateAssigned())) {
                latest = element;
            }
        }
        
        return latest;
    }
    
    /**
     * Get the statuses assigned after the given date.
     */
    public CodestationBuildLifeStatus[] getLatestStatuses(Date startDate) {
        CodestationBuildLifeStatus[] statusArray = getStatusArray();
        
        List<CodestationBuildLifeStatus> resultList = new ArrayList<CodestationBuildLifeStatus>();
        
        // The parameter hides the startDate field, so this compares against the argument; null
        // entries are skipped, and a status exactly at that date is excluded.
        for (CodestationBuildLifeStatus element : statusArray) {
            if (element != null) {
                if (element.getDateAssigned().after(startDate)) {
                    resultList.add(element);
                }
            }
        }
        
        CodestationBuildLifeStatus[] resultArray = 
            new CodestationBuildLifeStatus[resultList.size()];
        resultList.toArray(resultArray);
        
        return resultArray;
    }
    
    /**
     * Set the label for the CodestationBuildLife.
     * 
     * @param stamp The label for the build life.
     */
    public void setStamp(String stamp) {
        // A null stamp is rejected; an unchanged stamp leaves the object clean.
        Check.nonNull(stamp, "stamp");
        
        if (!ObjectUtil.isEqual(this.stamp, stamp)) {
            setDirty();
            this.stamp = stamp;
        }
    }
    
    /**
     * Gets the label (name) of the Codestation build life.
     * 
     * @return The label.
     */
    public String getStamp() {
        return stamp;
    }
    
    /**
     * Set the description.
     * 
     * @param desc the description
     */
    public void setDescription(String desc) {
        if (!ObjectUtil.isEqual(description, desc)) {
            setDirty();
            description = desc;
        }
    }
    
    /**
     * Get the description.
     * 
     * @return desc the description
     */
    public String getDescription() {
        return description;
    }
    
    /**
     * @see com.torrotix.ubuild.domain.persistent.LifecycleDelete#delete()
     */
    public void delete() 
    throws UnableToDeleteException {
        try {
            // Looks up every build life that uses this one as a parent; deletion goes ahead only
            // when there are none.
            Handle[] usedIn = BuildLifeFactory.getInstance().restoreAllParentsForBuildLife(Handle.valueOf(this));
            if (usedIn.length > 0) {
                // The message is the translated text, an "s" when there is more than one user,
                // then a list of ids; for 12 parents it shows the first ten ids followed by "...".
                StringBuilder message = new StringBuilder(TranslateMessage.translate("BuildLifeDeleteException", 
                        String.valueOf(this.getId()))).append(usedIn.length > 1 ? "s" : "").append(": ");
                
                for (int i = 0; i < Math.min(usedIn.length, 10); i++) {
                    if (i != 0) {
                        message.append(", ");
                    }
                    
                    message.append(String.valueOf(usedIn[i].getId()));
                }
                
                if (usedIn.length > 10) {
                    message.append("...");
                }
                
                throw new UnableToDeleteException(message.toString());
            }
            
            // If we get this far then we're good.
            super.delete();
        }
        catch (UnableToDeleteException e) {
            // Rethrown as is so the next catch does not wrap the expected refusal into a
            // PersistenceRuntimeException.
            throw e;
        }
        catch (Exception e) {
            throw new PersistenceRuntimeException(e);
        }
    }
    
    /**
     * @see com.torrotix.ubuild.domain.persistent.LifecycleDelete#preDelete()
     */
    public void preDelete() {
        // The repository id is read from the properties while they are still available, so
        // postDelete has it after the record itself is removed.
        codestationRepositoryIDForDelete = getCodestationRepositoryId();
    }
    
    /**
     * @see com.torrotix.ubuild.domain.persistent.LifecycleDelete#postDelete()
     */
    public void postDelete() {
        // Null when preDelete was not run or the build life has no repository id, in which case no
        // repository is deleted.
        if (codestationRepositoryIDForDelete != null) {
            try {
                RepositoryFactory repositoryFactory = 
                    ServiceRegistry.getInstance().getInstance(RepositoryFactory.class);
                repositoryFactory.deleteRepository(codestationRepositoryIDForDelete);
            }
            catch (Exception e) {
                // A failure to delete the repository is logged, not thrown, so the index cleanup
                // below still runs.
                log.error("An error was encountered while deleting build life artifacts.", e);
                // its a managable error, continue on
            }
            finally {
                // Cleared in any case, so a second postDelete does not try to delete the same
                // repository again.
                codestationRepositoryIDForDelete = null;
            }
        }

        // The index entries are removed only when the index service is enabled.
        if (CodestationIndexService.isEnabled()) {
            // Delete all entries from the UCI Codestation index
            CodestationIndexService indexService = 
                    CodestationIndexService.getInstance();
            indexService.deleteBuildLife(this);
        }
    }
    
    /**
     * @see com.torrotix.ubuild.domain.persistent.LifecycleDelete#getPreCommitPersistentArray()
     */
    public Persistent[] getPreCommitPersistentArray() {
        // The project, when set, is the only persistent object returned for the pre-commit step.
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();
        helper.addIfNotNull(getProject());
        return helper.getArray();
    }
    
    /**
     * @see com.torrotix.ubuild.codestation.CodestationCompatibleBuildLife#getCodestationProject()
     */
    public CodestationCompatibleProject getCodestationProject() {
        return getProject();
    }
    
    /**
     * @see com.torrotix.ubuild.codestation.CodestationCompatibleBuildLife#getStartDate()
     */
    public Date getStartDate() {
        // Returns a copy, or null when no start date is set, as with a build life made by the
        // protected constructor.
        return startDate == null ? null : (Date) startDate.clone();
    }
    
    /**
     * @param date the start date
     */
    private void setStartDate(Date date) {
        this.startDate = date == null ? null : (Date) date.clone();
    }
    
    /**
     * Get the name of the latest status, or null if there is none.
     */
    public String getLatestStatusName() {
        String latestStatusName = null; 
        if (getLatestStatus() != null) {
            // Takes the name from the status that getLatestStatus chooses, so ties resolve the
            // same way.
            latestStatusName = getLatestStatus().getStatus().getName();
        }
        return latestStatusName;
    }
    
    /**
     * @see com.torrotix.ubuild.codestation.CodestationCompatibleBuildLife#getLatestStampValue()
     */
    public String getLatestStampValue() {
        return getStamp();
    }
    
    /**
     * @see com.torrotix.ubuild.codestation.CodestationCompatibleBuildLife#getDependencyBuildLifeArray()
     */
    public CodestationCompatibleBuildLife[] getDependencyBuildLifeArray() {
        // TODO: we need to get this working
        return new CodestationCompatibleBuildLife[0];
    }
    
    /**
     * Get the previous build life of the project.
     */
    public CodestationCompatibleBuildLife getPrevBuildLife() {
        try {
            // Ordering between build lives is left to the factory; persistence failures are
            // rethrown unchecked, as in getNextBuildLife.
            return CodestationBuildLifeFactory.getInstance().restorePreviousBuildLifeForProject(this);
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }
    
    /**
     * Get the next build life of the project.
     */
    public CodestationCompatibleBuildLife getNextBuildLife() {
        try {
            return CodestationBuildLifeFactory.getInstance().restoreNextBuildLifeForProject(this);
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }
    
    /**
     * Compare this build life to another build life, by start date.
     * 
     * EXTENSIONS: we always return 0 if the argument is not a build life.
     * We may need to replace this with an exception.
     * 
     * @return results (see general contract of Comparable)
     */
    public int compareTo(CodestationCompatibleBuildLife obj) {
        int result = 0;
        // Any BuildLife argument makes this one compare as greater; arguments that are neither
        // type compare as equal.
        if (obj instanceof BuildLife) {
            result = 1;
        }
        else if (obj instanceof CodestationBuildLife) {
            // Orders two Codestation build lives chronologically by their start dates.
            result = getStartDate().compareTo(((CodestationBuildLife) obj).getStartDate());
        }
        
        return result;
    }
    
    /**
     * @see com.torrotix.ubuild.codestation.CodestationCompatibleBuildLife#getCodestationRepositoryId()
     */
    public UUID getCodestationRepositoryId() {
        String property = getPropertyValue("codestation.repo.id");
        // Null when the property is missing; a value that is not a valid UUID makes
        // UUID.fromString throw IllegalArgumentException.
        return property == null ? null : UUID.fromString(property);
    }
    
    /**
     * @see com.torrotix.ubuild.codestation.CodestationCompatibleBuildLife#getCodestationRepository()
     */
    public Repository getCodestationRepository() {
        Repository repository = null;
        
        RepositoryFactory repositoryFactory = 
            ServiceRegistry.getInstance().getInstance(RepositoryFactory.class);
        UUID repositoryId = getCodestationRepositoryId();

        // Returns null when no repository id is stored; otherwise it opens the repository, which
        // duplicate closes after use.
        if (repositoryId != null) {
            // now it must exist, so fetch a reference to it
            try {
                repository = repositoryFactory.getRepository(repositoryId);
            }
            catch (IOException e) {
                throw new RuntimeException("Error getting the Codestation repository for the build life.", e);
            }
        }

        return repository;
    }
    
    /**
     * Creates and stores a codestation repository id on this build life.
     * 
     * @return The id of the repository.
     */
    private UUID generateCodestationRepositoryId() {
        // Doesn't exist yet, so create a new repository
        RepositoryFactory repositoryFactory = ServiceRegistry
                .getInstance().getInstance(RepositoryFactory.class);
        Repository repository;
        try {
            // Any failure to create the repository is rethrown unchecked, so the public
            // constructor fails as well.
            repository = repositoryFactory.createRepository();
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        UUID repositoryId = repository.getId();

        // Store the id in the properties...
        Property property = new Property("codestation.repo.id");
        property.setValue(repositoryId.toString());
        // Goes through addProperty, which marks the object dirty and sets the owner; a second call
        // on the same build life would throw because the name is already taken.
        addProperty(property);

        return repositoryId;
    }

    /**
     * Get whether this Codestation build life is used by another domain object
     * @return whether this Codestation build life is used by another domain object
     */
    public boolean isInUse() {
        try {
            // Uses the same parent lookup on this build life's handle as delete, but returns a
            // flag instead of refusing.
            return BuildLifeFactory.getInstance().isBuildLifeInUse(Handle.valueOf(this));
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }
}
