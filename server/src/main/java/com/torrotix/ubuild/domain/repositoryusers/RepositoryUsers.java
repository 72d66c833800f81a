/*
 * Keeps the persistent record of everyone who has committed to known repositories. It also holds
 * the ids of tracked source configurations, the server install date, the date the user limit was
 * exceeded and a tampered-with flag. addCommitters feeds each username and commit date from a
 * repository through addCommitter, which resolves it to one RepositoryCommitter and returns that
 * committer's name. Committer state is guarded by this object's monitor, while the source config
 * ids use the set's own monitor, so the two groups do not block each other. Mutators call setDirty
 * from AbstractPersistent.
 */
package com.torrotix.ubuild.domain.repositoryusers;

import com.torrotix.ubuild.domain.persistent.AbstractPersistent;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistentRegistrarProvider;
import com.torrotix.ubuild.domain.repository.Repository;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.domain.security.UBuildUserFactory;
import com.torrotix.ubuild.domain.source.SourceConfig;
import com.torrotix.ubuild.domain.source.SourceConfigFactory;
import com.torrotix.ubuild.persistence.UnitOfWorkPersistentRegistrarProvider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class RepositoryUsers extends AbstractPersistent {

	private static final long serialVersionUID = 317989802694566438L;

    private static final Logger log = Logger.getLogger(RepositoryUsers.class);
    
    protected Date serverInstallDate;
    protected Date userLimitExceeded;
	/**
	 * Committers are held by identity, since RepositoryCommitter does not override equals.
	 * Duplicates are avoided only by the searches in addCommitter.
	 */
	protected Set<RepositoryCommitter> committerSet = new HashSet<RepositoryCommitter>();
	
	/**
	 * No method here changes it after construction. The DAO and the factory pass true when they
	 * must build a fresh instance after a failed read.
	 */
	protected boolean tamperedWith = false;
    protected Set<Long> sourceConfigIdSet = new HashSet<Long>();

    /**
     * Transient. readObject restores it to the UBuildUserFactory singleton, because addCommitter's
     * third lookup calls it.
     */
    protected transient UBuildUserFactory userFactory;

    public RepositoryUsers() {
        this(true);
    }

    public RepositoryUsers(boolean isNew) {
        this(isNew, false);
    }

    /**
     * Uses a UnitOfWorkPersistentRegistrarProvider and the UBuildUserFactory singleton; the
     * protected constructor below takes both as arguments instead.
     */
    public RepositoryUsers(boolean isNew, boolean tamperedWith) {
        this(new UnitOfWorkPersistentRegistrarProvider(),
            UBuildUserFactory.getInstance(), isNew, tamperedWith);
    }
    
    protected RepositoryUsers(PersistentRegistrarProvider
            persistentRegistrarProvider, UBuildUserFactory userFactory, 
            boolean isNew, boolean tamperedWith) {
        
        super(persistentRegistrarProvider, isNew);
        this.userFactory = userFactory;
        this.tamperedWith = tamperedWith;
    }

	/**
	 * Resolves a raw changelog username to a committer, trying five lookups in order. First an
	 * alias with that name on this repository, then a committer with that name, then a known
	 * UBuildUser whose changelog name matches on this repository, then an alias with that name on
	 * any repository, and finally a new committer. It returns the committer's name, or null for a
	 * null or blank username. Example: ' Bob ' on repository 7, where committer 'Bob' has no alias
	 * there, becomes alias 'bob' on 7 and returns 'Bob'.
	 */
	synchronized String addCommitter(Repository repo, String username,
			Date commitDate) throws PersistenceException {
	    if (username != null && username.trim().length() > 0) {
            // The later equalsIgnoreCase checks and every new alias use this trimmed, lowercased
            // form.
            username = username.trim().toLowerCase();
	        
	        // if already exists using this repo, update the commit date
	        for (RepositoryCommitter committer : getCommitterArray()) {
	            for (RepositoryCommitterAlias alias : committer.getAliasArray()) {
	                if (repo.getId().equals(alias.getRepositoryId()) &&
	                    username.equalsIgnoreCase(alias.getName())) {
	                    // Only a later date changes anything, so replaying older commits does not
	                    // call setDirty.
	                    if (commitDate.after(committer.getLastCommitDate())) {
	                        committer.setLastCommitDate(commitDate);
	                        setDirty();
	                    }
	                    return committer.getName();
	                }
	            }
	        }
	        
	        // a committer with this name already exists, so add an alias on this repo
	        for (RepositoryCommitter committer : getCommitterArray()) {
                if (committer.getName().equalsIgnoreCase(username)) {
                    committer.addAlias(new RepositoryCommitterAlias(username, repo));
                    // setDirty runs unconditionally here, because the alias set changed even when
                    // the date did not.
                    setDirty();
                    if (commitDate.after(committer.getLastCommitDate())) {
                        committer.setLastCommitDate(commitDate);
                    }
                    return committer.getName();
                }
            }

	        // a user is already known with matching changelog aliases, so add an alias on this repo
	        UBuildUser[] aliasMatchingUsers =
	            userFactory.restoreAllForChangelogNameAndRepository(username, repo.getId());
	        if (aliasMatchingUsers.length > 0) {
	            for (UBuildUser matchingUser : aliasMatchingUsers) {
	                for (RepositoryCommitter committer : getCommitterArray()) {
	                    // User names are compared case-sensitively with committer names. The first
	                    // user with a matching committer wins.
	                    if (matchingUser.getName().equals(committer.getName())) {
	                        committer.addAlias(new RepositoryCommitterAlias(username, repo));
	                        setDirty();
	                        if (commitDate.after(committer.getLastCommitDate())) {
	                            committer.setLastCommitDate(commitDate);
	                        }
	                        return committer.getName();
	                    }
	                }
	            }
	            
	            // No committer matched any returned user, so the new committer is named after the
	            // first user rather than after the username.
	            UBuildUser matchingUser = aliasMatchingUsers[0];
	            RepositoryCommitter committer =
	                new RepositoryCommitter(matchingUser.getName(), commitDate);
	            committer.addAlias(new RepositoryCommitterAlias(username, repo));
	            committerSet.add(committer);
	            setDirty();

	            return committer.getName();
	        }

	        // another committer is already known with aliases matching the input, so add an alias on this repo
	        for (RepositoryCommitter committer : getCommitterArray()) {
	            for (RepositoryCommitterAlias alias : committer.getAliasArray()) {
	                // Matches an alias of the same name from any repository, so a name already
	                // seen on another repository joins that committer.
	                if (username.equalsIgnoreCase(alias.getName())) {
	                    committer.addAlias(new RepositoryCommitterAlias(username, repo));
	                    setDirty();
	                    if (commitDate.after(committer.getLastCommitDate())) {
	                        committer.setLastCommitDate(commitDate);
	                    }
	                    return committer.getName();
	                }
	            }
	        }

	        // if nothing else catches, add a new committer
	        RepositoryCommitter committer =
	            new RepositoryCommitter(username, commitDate);
	        committer.addAlias(new RepositoryCommitterAlias(username, repo));
	        committerSet.add(committer);
	        setDirty();

	        return committer.getName();
	    }
	    
	    return null;
	}

	/**
	 * Sends each entry through addCommitter and collects the resolved names. The list may repeat a
	 * name when several usernames map to one committer. Entries with a null key or date are
	 * skipped, and setDirty is called once for any non-empty map.
	 */
	public synchronized List<String> addCommitters(Repository repo, Map<String, Date> userCommitDateMap)
			throws PersistenceException {

	    List<String> committers = new ArrayList<String>();
	    
		if (userCommitDateMap != null && !userCommitDateMap.isEmpty()) {
			Iterator<Map.Entry<String, Date>> usernameItr = userCommitDateMap.entrySet().iterator();
			
			setDirty();
			
			while (usernameItr.hasNext()) {
				Map.Entry<String, Date> entry = usernameItr.next();
				if (entry.getKey() != null && entry.getValue() != null) {
					String committer = addCommitter(repo, entry.getKey(), entry.getValue());
					if (committer != null) {
						committers.add(committer);
					}
				}
			}
		}
		
		return committers;
	}

    public void addSourceConfig(SourceConfig config) {
        if (config != null) {
            // The id set has its own lock, separate from the monitor that addCommitter holds, so
            // these calls do not wait on it.
            synchronized (sourceConfigIdSet) {
                setDirty();
                this.sourceConfigIdSet.add(config.getId());
                sourceConfigIdSet.notifyAll();
            }
        }
    }

    public void removeSourceConfig(SourceConfig config) {
        if (config != null) {
            synchronized (sourceConfigIdSet) {
                setDirty();
                this.sourceConfigIdSet.remove(config.getId());
                sourceConfigIdSet.notifyAll();
            }
        }
    }

    public boolean containsSourceConfig(SourceConfig config) {
        boolean result = false;
        if (config != null) {
            synchronized (sourceConfigIdSet) {
                result = this.sourceConfigIdSet.contains(config.getId());
                sourceConfigIdSet.notifyAll();
            }
        }
        return result;
    }

    public boolean isSourceConfigSetEmpty() {
        boolean result = false;
        synchronized (sourceConfigIdSet) {
            result = this.sourceConfigIdSet.isEmpty();
            sourceConfigIdSet.notifyAll();
        }
        return result;
    }
    
    public Long[] getSourceConfigIdArray() {
        Long[] result = null;
        synchronized (sourceConfigIdSet) {
            result = new Long[this.sourceConfigIdSet.size()];
            this.sourceConfigIdSet.toArray(result);
            sourceConfigIdSet.notifyAll();
        }
        return result;
    }

    /**
     * Drops every id for which SourceConfigFactory.restore returns null or throws, and calls
     * setDirty only when at least one id is removed. Example: ids {3, 8}, where config 8 no longer
     * restores, leave {3}.
     */
    public void verifySourceConfigIdSet() {
        boolean isDirty = false;
        SourceConfigFactory factory = SourceConfigFactory.getInstance();
        synchronized (sourceConfigIdSet) {
            // Calling getSourceConfigIdArray inside the block works because the monitor is
            // reentrant. Looping over that copy lets ids be removed from the set during the loop.
            Long[] idArray = getSourceConfigIdArray();
            for (int i = 0; i < idArray.length; i++) {
                Long id = idArray[i];
                try {
                    if (factory.restore(id) == null) {
                        isDirty = true;
                        sourceConfigIdSet.remove(id);
                    }
                }
                catch (Exception e) {
                    sourceConfigIdSet.remove(id);
                    isDirty = true;
                }
            }
            if (isDirty) {
                setDirty();
            }
            sourceConfigIdSet.notifyAll();
        }
    }

	/**
	 * Returns a new array on each call, and addCommitter loops over such copies.
	 */
	public synchronized RepositoryCommitter[] getCommitterArray() {
		return committerSet.toArray(new RepositoryCommitter[0]);
	}

	public Date getServerInstallDate() {
        // Dates are copied on the way in and out, so callers cannot change the stored value
        // through a shared Date.
        return serverInstallDate == null ? null : (Date) this.serverInstallDate.clone();
    }

	public void setServerInstallDate(Date serverInstallDate) {
	    setDirty();
		this.serverInstallDate = serverInstallDate == null ? null : (Date) serverInstallDate.clone();
	}

	
	public Date getUserLimitExceeded() {
		return userLimitExceeded == null ? null : (Date) this.userLimitExceeded.clone();
	}

	public void setUserLimitExceeded(Date userLimitExceeded) {
	    // Like setServerInstallDate, this calls setDirty even when the value is unchanged.
	    setDirty();
		this.userLimitExceeded = userLimitExceeded == null ? null : (Date) userLimitExceeded.clone();
	}

	@Override
    public String toString() {
        return "Repository Users";
    }

    public boolean getTamperedWith() {
        return tamperedWith;
    }
    
    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException {
        
        in.defaultReadObject();
        // Reinstates the transient factory after default deserialization; without it, userFactory
        // would be null.
        userFactory = UBuildUserFactory.getInstance();
    }
}
