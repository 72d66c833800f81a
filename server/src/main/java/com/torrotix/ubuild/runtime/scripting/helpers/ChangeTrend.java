package com.torrotix.ubuild.runtime.scripting.helpers;

import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.reporting.sourcechange.ChangeSet;
import com.torrotix.ubuild.reporting.sourcechange.ChangeSetComparator;
import com.torrotix.ubuild.reporting.sourcechange.SourceChange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * A trend of change sets from first back to since for one build profile, with one nested trend per
 * dependency profile when dependencies are included. The lazy fields below are each loaded once,
 * under this instance's lock.
 */
public class ChangeTrend {
    private static final Logger log = Logger.getLogger(ChangeTrend.class);
    
    /**
     * The default {@link BuildLife} to begin the trend.
     */
    private BuildLife first;
    
    /**
     * The cut-off {@link BuildLife} of this trend. Trend results will be from
     * <u>first</u> back to before <u>since</u>.
     */
    private BuildLife since;
    
    /**
     * <code>True</code> indicates that dependency trends should be included.
     */
    private boolean includeDependencies;
    
    /**
     * The {@link ChangeSet}s included in the trend. This member must be
     * accessed via {@link #initChangeSets()}.
     */
    private List<ChangeSet> changeSets;
    
    /**
     * The list of dependency {@link ChangeTrend}s that are included in the
     * trend. This member must be accessed via
     * {@link #initDependencyTrends()}.
     */
    private List<ChangeTrend> dependencyTrends;
    
    /**
     * Build lives returned by first.getBuildLivesSince(since, true), loaded once by
     * initTrendBuildLives and shared by change set extraction and the dependency search.
     */
    private Set<BuildLife> trendBuildlives;
    
    /**
     * The maximum amount of time to spend pre-initializing the trend along with
     * the flag indicating if the last pre-initialization attempt did time-out.
     */
    private long preInitializeTimeout = -1;
    private boolean preInitializeTimedOut;

    /**
     * Use {@link #ChangeTrend(BuildLife, BuildLife, boolean)} instead.
     */
    protected ChangeTrend() {
    }

    public ChangeTrend(BuildLife first, BuildLife since,
            boolean includeDependencies) {
        // The setters run before the profile check, so a null argument fails with the setter's
        // NullPointerException, not in getProfile(). While since is still null, setFirst skips the
        // ordering check; setSince performs it.
        setFirst(first);
        setSince(since);
        setIncludeDependencies(includeDependencies);
        
        // Profiles are compared with equals; a trend may only span build lives of a single
        // profile.
        if (!first.getProfile().equals(since.getProfile())) {
            throw new IllegalArgumentException(
                    String.format("first and " +
                            "since have different build profiles: first bl %s, " +
                            "bp %s; since bl %s, bp %s",
                            first.getId(), first.getProfile().getId(),
                            since.getId(), since.getProfile().getId()));
        }
    }

    public BuildLife getFirst() {
        return first;
    }
    protected void setFirst(BuildLife first) {
        if (first == null) {
            throw new NullPointerException("first");
        }
        // The ordering check applies only once both ends are set; equal build lives (compareTo of
        // 0) are accepted.
        if (getSince() != null && first.compareTo(getSince()) < 0) {
            throw new IllegalArgumentException("first is before since");
        }
        this.first = first;
    }
    
    public BuildLife getSince() {
        return since;
    }
    protected void setSince(BuildLife since) {
        if (since == null) {
            throw new NullPointerException("since");
        }
        if (getFirst() != null && getFirst().compareTo(since) < 0) {
            throw new IllegalArgumentException("first is before since");
        }
        this.since = since;
    }
    
    public boolean isIncludeDependencies() {
        return includeDependencies;
    }
    protected void setIncludeDependencies(boolean includeDependencies) {
        this.includeDependencies = includeDependencies;
    }

    /**
     * Pre-initializes the trend (querying data required by {@link #getChangeSets()}
     * and {@link #getDependencyTrends()}).
     *
     * @param timeout the amount of time (ms) to wait for pre-initialization
     * before force-quitting the operation.  A timeout of 0 causes the
     * operation to wait indefinitely.
     * @return <code>true</code> if the operation timed out and had to be
     * force-quit.
     * @throws Exception if an error occurs during pre-initialization.
     * @throws InterruptedException if pre-initialization is interrupted.
     */
    public boolean preInitialize(long timeout)
            throws Exception, InterruptedException {
        // Zero is accepted and means wait without limit, as with Thread.join(0).
        if (timeout < 0) {
            throw new IllegalArgumentException("timeout");
        }
        
        // The timeout is recorded before the worker starts, so a second call fails with
        // IllegalStateException even if the first one timed out or threw.
        setPreInitializeTimeout(timeout);
        // The user is read here, on the calling thread, because the worker thread binds its own
        // UnitOfWork for that user.
        ChangeTrendPreInitializer preInitializer =
            newPreInitializer(currentUser());
        boolean result = preInitializer.execute(timeout);
        setPreInitializeTimedOut(result);

        return result;
    }

    protected ChangeTrendPreInitializer newPreInitializer(UBuildUser user) {
        return new ChangeTrendPreInitializer(this, user);
    }

    /**
     * Requires a UnitOfWork bound to the calling thread.
     */
    protected UBuildUser currentUser() {
        UnitOfWork uow = UnitOfWork.getCurrent();
        return uow.getUser();
    }

	public synchronized long getPreInitializeTimeout() {
        return preInitializeTimeout;
    }
    protected synchronized void setPreInitializeTimeout(
            long preInitializeTimeout) {
        if (preInitializeTimeout < 0) {
            throw new IllegalArgumentException("preInitializeTimeout");
        }
        // -1 means preInitialize has not run yet; this makes it one-shot per instance.
        if (this.preInitializeTimeout != -1) {
            throw new IllegalStateException("preInitialize() already invoked");
        }

        this.preInitializeTimeout = preInitializeTimeout;
    }
    
    /**
     * @return a boolean indicating if <u>this</u> trend has completed
     * initialization.
     */
    public synchronized boolean isInitialized() {
        // A pre-initialization that timed out or threw can leave either field null; the public
        // getters then load it on the caller's thread.
        return changeSets != null && dependencyTrends != null;
    }
    
    /**
     * @return <code>true</code> if {@link #preInitialize(long)} timed out.
     */
	public boolean isPreInitializeTimedOut() {
        return preInitializeTimedOut;
    }

	protected void setPreInitializeTimedOut(boolean preInitializeTimedOut) {
		this.preInitializeTimedOut = preInitializeTimedOut;
	}

	/**
	 * Runs on the pre-initializer's worker thread. Each step is lazy, so work already done is
	 * skipped.
	 */
	protected void doPreInitialize() throws Exception, InterruptedException {
        initChangeSets();
        initDependencyTrends();
	}

    /**
     * The list of {@link ChangeSet}s included by this trend. This list is
     * unmodifiable and is returned in <u>reverse</u> chronological order. This
     * operation is thread-safe and lazy-initializing.
     *
     * @return a {@link List} containing {@link ChangeSet}s
     * that are included by <u>this</u> trend.
     * @throws Exception if an error occurs initializing the change sets.
     * @throws InterruptedException if initialization is interrupted.
     */
    public List<ChangeSet> getChangeSets()
            throws Exception, InterruptedException {
        initChangeSets();
        return Collections.unmodifiableList(changeSets);
    }

    protected synchronized void initChangeSets()
            throws Exception, InterruptedException {
        // Null means not loaded; if extraction throws, the field stays null and the next call
        // retries. The lock is held during the load, so concurrent callers wait for it.
        if (changeSets == null) {
            // load each set
            changeSets = extractRepositoryChangeSets(getTrendBuildLives());
            
            // sort newest to oldest
            Collections.sort(changeSets,
                    Collections.reverseOrder(new ChangeSetComparator()));
        }
    }
    
    /**
     * Read outside the lock after a synchronized init; once set, the field is never reassigned.
     */
    protected Set<BuildLife> getTrendBuildLives() throws Exception {
        initTrendBuildLives();
        return Collections.unmodifiableSet(trendBuildlives);
    }

    
    protected synchronized void initTrendBuildLives()
            throws PersistenceException {
        if (trendBuildlives == null) {
            trendBuildlives = getFirst().getBuildLivesSince(getSince(), true);
        }
    }

    protected List<ChangeSet> extractRepositoryChangeSets(
            Collection<BuildLife> buildLives) throws InterruptedException {
        // A HashSet keeps a single entry for a change set reached from several build lives. Its
        // order is arbitrary, which is why initChangeSets sorts afterwards. Source changes without
        // a change set are skipped.
        Set<ChangeSet> set = new HashSet<ChangeSet>();
        
        for (BuildLife buildLife :  buildLives) {
            for (SourceChange buildLifeChangeSet :
                    buildLife.getChangeSets()) {
                // Checked for every source change so that an interrupted worker stops promptly
                // once pre-initialization times out.
                assertNotInterrupted();
                
                ChangeSet changeSet = buildLifeChangeSet.getChangeSet();
                if (changeSet != null) {
                    set.add(changeSet);
                }
            }
        }
        
        return new ArrayList<ChangeSet>(set);
    }
    
    /**
     * The list of dependency {@link ChangeTrend}s included by this trend. This
     * method is thread-safe and lazy-initializing. The returned list is
     * unmodifiable.
     * 
     * @return a {@link List} containing dependency {@link ChangeTrend}s
     *         included by <u>this</u> trend.
     * @throws Exception if an error occurs initializing the dependency trends.
     * @throws InterruptedException if initialization is interrupted.
     */
    public List<ChangeTrend> getDependencyTrends()
            throws Exception, InterruptedException {
        initDependencyTrends();
        return Collections.unmodifiableList(dependencyTrends);
    }
    
    protected synchronized void initDependencyTrends()
            throws Exception, InterruptedException {
        if (dependencyTrends == null) {
            // Nested trends are built with includeDependencies false, so dependency trends go only
            // one level deep.
            if (isIncludeDependencies()) {
                dependencyTrends = computeDependencyTrends();
            }
            else {
                // An empty list rather than null marks the work as done for isInitialized.
                dependencyTrends = Collections.emptyList();
            }
        }
    }
    
    protected List<ChangeTrend> computeDependencyTrends()
            throws Exception, InterruptedException {
        List<ChangeTrend> result = new ArrayList<ChangeTrend>();
        
        // compute the set of dependencies for each bl
        Set<BuildLife> firstDependencies = getFirst().getAllNonCsDependencyBuildLives();
        Set<BuildLife> sinceDependencies = getSince().getAllNonCsDependencyBuildLives();
        
        // map each set of dependency bls by profile
        Map<BuildProfile, BuildLife> firstDependenciesByProfile = mapBuildLivesByProfile(firstDependencies);
        // If two dependency build lives share a profile, the one met later in iteration replaces
        // the earlier.
        Map<BuildProfile, BuildLife> sinceDependenciesByProfile = mapBuildLivesByProfile(sinceDependencies);
        
        // determine each distinct dependency profile of <i>first</i>
        for (Map.Entry<BuildProfile, BuildLife> entry :
                 firstDependenciesByProfile.entrySet()) {
            assertNotInterrupted();
            
            BuildLife firstDependency = entry.getValue();
            
            // determine what dependency build life <i>since</i> triggered
            BuildLife sinceDependency =
                sinceDependenciesByProfile.get(entry.getKey());
            // Fallback order: the dependency since itself used, then one found among the trend's
            // build lives, then first's own dependency.
            if (sinceDependency == null) {
                // this dependency was not triggered in <i>since</i>.  attempt
                // to locate it from a previous workflow
                sinceDependency = findDependencyBuildLife(firstDependency
                        .getProfile());
                
                if (sinceDependency == null) {
                    // With first and since equal, isInteresting rejects this trend, so a
                    // dependency with no earlier counterpart is dropped rather than failing.
                    sinceDependency = firstDependency;
                }
            }
            
            // create the dependency trend
            ChangeTrend trend = newDependencyTrend(firstDependency,
                    sinceDependency);
            
            if (isInteresting(trend))
                result.add(trend);
        }
        
        // Sorted by project name, then by workflow name, ignoring case.
        Collections.sort(result, new FirstBuildLifeNameComparator());
        
        return result;
    }
    
    protected boolean isInteresting(ChangeTrend trend)
            throws Exception, InterruptedException {
        // The equality test comes first, so a trend with identical ends never loads its change
        // sets. Otherwise getChangeSets loads them here, synchronously, on the current thread.
        return
            // are the first and since bl object different
            !trend.getFirst().equals(trend.getSince()) &&
            // are there change sets between the start and end of trend system
            !trend.getChangeSets().isEmpty();
    }

    protected ChangeTrend newDependencyTrend(BuildLife firstDependency,
            BuildLife sinceDependency) {
        // false keeps dependency trends from recursing into their own dependencies.
        return new ChangeTrend(firstDependency, sinceDependency, false);
    }
    
    /**
     * The list of {@link BuildLife}s to search is the list of the trend's
     * {@link BuildLife}s, exclusive of {@link #getFirst()}.
     */
    protected BuildLife findDependencyBuildLife(BuildProfile profile)
            throws Exception, InterruptedException {
        // construct the list of build lives to search
        List<BuildLife> buildLives = new ArrayList<BuildLife>(getTrendBuildLives());
        
        // remove the <i>first</i> build life from the list of searched
        // build lives.
        buildLives.remove(0);
        
        // Returns null when no searched build life has a dependency of this profile.
        ChangeTrendDependencySearch search = new ChangeTrendDependencySearch(
                buildLives, profile);
        return search.execute();
    }
    
    protected Map<BuildProfile, BuildLife> mapBuildLivesByProfile(
            Collection<BuildLife> buildLives) throws InterruptedException {
        // LinkedHashMap keeps the input's iteration order; for a repeated profile the last build
        // life wins.
        Map<BuildProfile, BuildLife> result =
            new LinkedHashMap<BuildProfile, BuildLife>();
        
        for (BuildLife buildLife : buildLives) {
            assertNotInterrupted();
            
            // don't fail if there is a missing build life
            if (buildLife != null) {
                BuildProfile profile = buildLife.getProfile();
                if (profile != null) {
                    // only add build lives that have a profile
                    result.put(profile, buildLife);
                }
            }
        }
        
        return result;
    }
    
    protected void assertNotInterrupted() throws InterruptedException {
        // Thread.interrupted clears the flag, and the thrown exception carries the signal instead.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
    }

    /**
     * Compares ChangeTrend objects by project name and workflow name
     */
    public static class FirstBuildLifeNameComparator
            implements Comparator<ChangeTrend> {
        /**
         * Returns 0 only when both the project and workflow names are equal, ignoring case.
         */
        public int compare(ChangeTrend ct1, ChangeTrend ct2) {
            int result = compareByProjectName(ct1, ct2);
            if (result == 0) {
                result =  compareByWorkflowName(ct1, ct2);
            }

            return result;
        }

        protected int compareByProjectName(ChangeTrend ct1, ChangeTrend ct2)
        {
            // A name that cannot be reached stays "", which sorts before any non-empty name.
            String ct1Name = "";
            String ct2Name = "";

            try {
                ct1Name = ct1.getFirst().getOriginatingWorkflow().getProject().getName();
            } catch (NullPointerException e) {
                displayNullValueFromChangeTrend(ct1, "ChangeTrend 1", e);
            }
            try {
                ct2Name = ct2.getFirst().getOriginatingWorkflow().getProject().getName();
            } catch (NullPointerException e) {
                displayNullValueFromChangeTrend(ct2, "ChangeTrend 2", e);
            }

            return ct1Name.compareToIgnoreCase(ct2Name);            
        }

        protected int compareByWorkflowName(ChangeTrend ct1, ChangeTrend ct2)
        {
            String ct1Name = "";
            String ct2Name = "";

            try {
                ct1Name = ct1.getFirst().getOriginatingWorkflow().getName();
            } catch (NullPointerException e) {
                displayNullValueFromChangeTrend(ct1, "ChangeTrend 1", e);
            }
            try {
                ct2Name = ct2.getFirst().getOriginatingWorkflow().getName();
            } catch (NullPointerException e) {
                displayNullValueFromChangeTrend(ct2, "ChangeTrend 2", e);
            }

            return ct1Name.compareToIgnoreCase(ct2Name);
        }

        /**
         * Logging only; at debug level it walks first, workflow and project to report which link
         * was null.
         */
        protected void displayNullValueFromChangeTrend(ChangeTrend ct, String label, NullPointerException e)
        {
            if (log.isDebugEnabled()) {
                if (ct != null) {
                    BuildLife buildLife = ct.getFirst();
                    if (buildLife != null) {
                        WorkflowCase workflowCase = buildLife.getOriginatingWorkflow();
                        if (workflowCase != null) {
                            Project project = workflowCase.getProject();
                            if (project != null) {
                                // this state should never be reached, the NullPointerException
                                // should not be thrown
                                log.debug(e.getMessage(), e);
                            }
                            else {
                                log.debug(label + " project is null using empty " +
                                        "string for comparison: " + e.getMessage(), e);
                            }
                        }
                        else {
                            log.debug(label + " workflowCase is null using " +
                                    "empty string for comparison: " + e.getMessage(), e);
                        }
                    }
                    else {
                        log.debug(label + " buildLife is null using empty " +
                                "string for comparison: " + e.getMessage(), e);
                    }
                }
                else {
                    log.debug(label + " is null using the empty string for " +
                            "comparison: " + e.getMessage(), e);
                }
            }
        }
    }
}
