package com.torrotix.ubuild.runtime.scripting.helpers;

import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.reporting.issue.Issue;
import com.torrotix.ubuild.reporting.issue.IssueIdComparator;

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
 * Issues found between a newest build life ('first') and an older one ('since') of the same build
 * profile. The issue list, dependency trends and build lives are each loaded lazily on first use,
 * or ahead of time on a separate thread through preInitialize().
 */
public class IssueTrend {

    private static final Logger log = Logger.getLogger(IssueTrend.class);
    
    /**
     * The first (newest) build life of the trend.
     */
    private BuildLife first;
    
    /**
     * The "since" build life; the start of the trend window.
     */
    private BuildLife since;
    
    /**
     * True if this trend includes dependencies.
     */
    private boolean includeDependencies;
    /**
     * The list of issues between first and since, regardless of dependencies.
     */
    private List<Issue> issueList;
    
    /**
     * A list of instances of dependency trends between first and since.
     */
    private List<IssueTrend> dependencyTrends;
    
    /**
     * The combined build lives between first and since.
     */
    private Set<BuildLife> trendBuildLives;

    /**
     * True if pre-initialization timed out.
     */
    private boolean preInitializeTimedOut;

    /**
     * Timeout used, in milliseconds; -1 until pre-initialization is invoked.
     */
    private long preInitializeTimeout = -1;

    protected IssueTrend() {
    }

    public IssueTrend(BuildLife first, BuildLife since, boolean includeDependencies) {
        setFirst(first);
        setSince(since);
        setIncludeDependencies(includeDependencies);

        // This runs after both setters, so the order check has already passed. Build lives of
        // different profiles are rejected even when their order is valid.
        if (!first.getProfile().equals(since.getProfile())) {
            throw new IllegalArgumentException(String.format(
                "first and since have different build profiles: first bl %s, bp %s; since bl %s, bp %s",
                first.getId(), first.getProfile().getId(), 
                since.getId(),  since.getProfile().getId()));
        }
    }

    public BuildLife getFirst() {
        return first;
    }

    protected void setFirst(BuildLife first) {
        if (first == null) {
            throw new NullPointerException("first");
        }
        // The order is checked only once both ends are set. In the constructor that happens in
        // setSince. first equal to since (compareTo == 0) is allowed.
        if (getSince() != null) {
            if (first.compareTo(getSince()) < 0) {
                throw new IllegalArgumentException("first is before since");
            }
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
        if (getFirst() != null) {
            // This is the same rule as in setFirst, checked from the other side: since must not
            // compare after first.
            if (getFirst().compareTo(since) < 0) {
                throw new IllegalArgumentException("first is before since");
            }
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
     * Pre-initialize the trend by spawning a new thread, bound to a new UoW
     * for the current user, to query for data. This method will wait at most
     * <code>timeout</code> milliseconds for the pre-initialize to complete.
     * If the operation times out, the pre-initialize thread is interrupted.
     * This method may only be invoked once.
     * 
     * Callers may query the timeout with
     * {@link #getPreInitializeTimeout()}. A caller should expect an
     * {@link InterruptedException} if this thread is interrupted while
     * waiting.
     * 
     * @return
     *      <code>true</code> if the timeout was exceeded, otherwise
     *      <code>false</code>;
     * @throws IllegalArgumentException
     *      if the timeout is not >=0.
     * @throws IllegalStateException
     *      if this method is invoked more than once.
     * @throws java.util.concurrent.ExecutionException
     *      if an exception is thrown during pre-initialization.
     * @throws InterruptedException
     *      if this thread is interrupted while waiting for pre-initialization.
     *      The caller should assume that pre-initialization is incomplete.
     */
    public boolean preInitialize(long timeout) throws Exception, InterruptedException {
        if (timeout < 0) {
            throw new IllegalArgumentException("timeout");
        }

        // This also enforces the single call. A second preInitialize() throws
        // IllegalStateException here, before any thread is started.
        setPreInitializeTimeout(timeout);
        IssueTrendPreInitializer preInitializer =
            newPreInitializer(currentUser());
        // True means the worker was interrupted and the trend may be only partly initialized.
        // Later getters then finish the work lazily on the calling thread.
        boolean result = preInitializer.execute(timeout);
        setPreInitializeTimedOut(result);
        return result;
    }

    protected IssueTrendPreInitializer newPreInitializer(UBuildUser user) {
        return new IssueTrendPreInitializer(this, user);
    }

    protected UBuildUser currentUser() {
        return UnitOfWork.getCurrent().getUser();
    }

    /**
     * @return the preInitializeTimeout
     */
    public synchronized long getPreInitializeTimeout() {
        return preInitializeTimeout;
    }

    /**
     * @param preInitializeTimeout the preInitializeTimeout to set
     */
    protected synchronized void setPreInitializeTimeout(long preInitializeTimeout) {
        if (preInitializeTimeout < 0) {
            throw new IllegalArgumentException("preInitializeTimeout");
        }
        // -1 means "never invoked". Any accepted value is >= 0, so it can never be set back to -1.
        if (this.preInitializeTimeout != -1) {
            throw new IllegalStateException("preInitialize() already invoked");
        }
        this.preInitializeTimeout = preInitializeTimeout;
    }

    /**
     * @return true if this instance has been initialized.
     */
    public synchronized boolean isInitialized() {
        // Both lists must be loaded. Without dependencies, dependencyTrends becomes an empty list,
        // so this can still become true.
        return issueList != null && dependencyTrends != null;
    }

    /**
     * @return <code>true</code> if pre-initialization timed out, otherwise
     *      <code>false</code>.
     */
    public boolean isPreInitializeTimedOut() {
        return preInitializeTimedOut;
    }

    /**
     * @param preInitializeTimedOut the preInitializeTimedOut to set
     */
    protected void setPreInitializeTimedOut(boolean preInitializeTimedOut) {
        this.preInitializeTimedOut = preInitializeTimedOut;
    }

    /**
     * This method may be invoked in a separate thread from the thread which
     * instantiated this instance.
     * 
     * @throws Exception if an error occurs initializing this trend.
     * @throws InterruptedException if the initializing thread is interrupted.
     */
    protected void doPreInitialize() throws Exception, InterruptedException {
        // The issue list is loaded first because it fills trendBuildLives. findDependencyBuildLife
        // later reuses that set instead of querying again.
        initIssueList();
        initDependencyTrends();
    }

    /**
     * @return the list of issues between the first and since
     *      build lives.
     * @throws Exception if an error occurs initializing the issue list.
     * @throws InterruptedException if the initializing thread is interrupted.
     */
    public List<Issue> getIssueList() throws Exception, InterruptedException {
        initIssueList();
        return Collections.unmodifiableList(issueList);
    }

    /**
     * Initialize the issue list if necessary.
     * @throws Exception if an error occurs initializing the issue list.
     * @throws InterruptedException if the initializing thread is interrupted.
     */
    protected synchronized void initIssueList() throws Exception, InterruptedException {
        if (issueList == null) {
            // This runs under the instance lock, so concurrent callers wait for one computation
            // instead of running the query twice.
            issueList = extractIssues(getTrendBuildLives());
        }
    }

    /**
     * @return an unmodifiable set of build lives between first, and including
     *      since.
     * @throws Exception if an error occurs initializing trend build lives.
     */
    protected Set<BuildLife> getTrendBuildLives() throws Exception {
        initTrendBuildLives();
        return Collections.unmodifiableSet(trendBuildLives);
    }

    /**
     * Initialize the trend build lives if necessary.
     */
    protected synchronized void initTrendBuildLives() throws PersistenceException {
        if (trendBuildLives == null) {
            trendBuildLives = getFirst().getBuildLivesSince(getSince(), true);
        }
    }

    /**
     * @return an ordered list of issues in the union of the <code>buildLives</code>'
     *      issues.
     */
    protected List<Issue> extractIssues(Collection<BuildLife> buildLives) throws InterruptedException {
        // A HashSet removes issues that appear in several build lives. Sorting by
        // IssueIdComparator then gives a stable order regardless of hash order. No build lives
        // gives an empty list.
        Set<Issue> set = new HashSet<Issue>();
        for (BuildLife buildLife : buildLives) {
            set.addAll(buildLife.getIssueList());
        }

        List<Issue> issues = new ArrayList<Issue>(set);
        Collections.sort(issues, new IssueIdComparator());
        return issues;
    }

    /**
     * @return a list of instances of dependency trends between first and
     *      since.
     */
    public List<IssueTrend> getDependencyTrends() throws Exception, InterruptedException {
        initDependencyTrends();
        return Collections.unmodifiableList(dependencyTrends);
    }

    /**
     * Initialize dependency trends if necessary.
     */
    protected synchronized void initDependencyTrends() throws Exception, InterruptedException {
        if (dependencyTrends == null) {
            if (isIncludeDependencies()) {
                dependencyTrends = computeDependencyTrends();
            }
            else {
                dependencyTrends = Collections.emptyList();
            }
        }
    }

    /**
     * @return a list of dependency trends.
     */
    protected List<IssueTrend> computeDependencyTrends()
            throws Exception, InterruptedException {
        
        List<IssueTrend> result = new ArrayList<IssueTrend>();
        // Only dependencies of the two end points are compared, not those of the build lives in
        // between.
        Set<BuildLife> firstDependencies = getFirst().getAllNonCsDependencyBuildLives();
        Set<BuildLife> sinceDependencies = getSince().getAllNonCsDependencyBuildLives();
        
        // get a map of build profiles -> build lives so we can match dependencies up
        // without having to query every time (which we do for every since dependency).
        Map<BuildProfile, BuildLife> firstDependenciesByProfile =
            mapBuildLivesByProfile(firstDependencies);
        // If two build lives share a profile, the later one in iteration replaces the earlier.
        // LinkedHashMap keeps the order in which each profile was first added.
        Map<BuildProfile, BuildLife> sinceDependenciesByProfile =
            mapBuildLivesByProfile(sinceDependencies);
        
        for (Map.Entry<BuildProfile, BuildLife> entry : firstDependenciesByProfile.entrySet()) {
            // A check once per profile lets a timed-out pre-initialize thread stop between
            // dependencies.
            assertNotInterrupted();
            
            BuildLife firstDependency = entry.getValue();
            BuildLife sinceDependency = sinceDependenciesByProfile.get(entry.getKey());
            
            if (sinceDependency == null) {
                // no dependency for the profile in since, so try and retrieve one
                // from the trend's build lives
                sinceDependency = findDependencyBuildLife(firstDependency.getProfile());
                if (sinceDependency == null) {
                    // no build life in since, but (at least one) exists in first, so
                    // pass the firstDependency as since.
                    sinceDependency = firstDependency;
                }
            }

            // Dependency trends never include their own dependencies, so nesting stops at one
            // level. The constructor throws IllegalArgumentException if sinceDependency compares
            // after firstDependency.
            IssueTrend trend = newDependencyTrend(firstDependency, sinceDependency);
            // This loads the dependency trend's issue list on the current thread.
            if (isInteresting(trend)) {
                result.add(trend);
            }
        }

        // Order dependency trends by project name, then workflow name.
        Collections.sort(result, new FirstBuildLifeNameComparator());

        return result;
    }

    /**
     * @param trend computed trend.
     * @return <code>true</code> if the computed trend is interesting
     *      (i.e. <code>!trend.getFirst().equals(trend.getSince())</code> &&
     *      <code>!trend.getIssueList().isEmpty()</code>).
     */
    protected boolean isInteresting(IssueTrend trend)
            throws Exception, InterruptedException {

        // The && short-circuits, so the issue list is only queried when first differs from since.
        return !trend.getFirst().equals(trend.getSince()) &&
               !trend.getIssueList().isEmpty();
    }

    /**
     * @param firstDependency the first build life in the dependency trend.
     * @param sinceDependency the since build life in the dependency trend.
     * @return an IssueTrend.
     */
    protected IssueTrend newDependencyTrend(
            BuildLife firstDependency, BuildLife sinceDependency) {

        return new IssueTrend(firstDependency, sinceDependency, false);
    }

    /**
     * Locate a dependency build life for the given profile among this
     * trend's build lives, excluding the first one.
     * 
     * @param profile the profile to find.
     * @return the build life found by a {@link ChangeTrendDependencySearch}
     *      for the given profile.
     */
    protected BuildLife findDependencyBuildLife(BuildProfile profile)
            throws Exception, InterruptedException {
        
        List<BuildLife> buildLives = new ArrayList<BuildLife>(getTrendBuildLives());
        // This relies on the set's iteration order putting 'first' at index 0. If the set is
        // empty, this throws IndexOutOfBoundsException.
        buildLives.remove(0); // remove 'first'
        ChangeTrendDependencySearch search =
            new ChangeTrendDependencySearch(buildLives, profile);
        return search.execute();
    }

    /**
     * @param buildLives a list of build lives.
     * @return a map of build profile -> non-null build lives where the profile
     *      is also non-null.
     */
    protected Map<BuildProfile, BuildLife> mapBuildLivesByProfile(Collection<BuildLife> buildLives)
            throws InterruptedException {
        
        Map<BuildProfile, BuildLife> result = new LinkedHashMap<BuildProfile, BuildLife>();
        for (BuildLife buildLife : buildLives) {
            assertNotInterrupted();
            // Null build lives and build lives with no profile are skipped, not mapped.
            if (buildLife != null) {
                BuildProfile profile = buildLife.getProfile();
                if (profile != null) {
                    result.put(profile, buildLife);
                }
            }
        }
        return result;
    }

    /**
     * Assert that this instance has not been interrupted.
     * 
     * @throws InterruptedException if this instance has been interrupted.
     */
    protected void assertNotInterrupted() throws InterruptedException {
        // Thread.interrupted() clears the flag, so the interruption is reported once, as a checked
        // exception.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
    }
    
    /**
     * Sorts by the first build life's project name, then its workflow name. Both comparisons
     * ignore case. A name that cannot be reached compares as the empty string and sorts before all
     * others.
     */
    public static class FirstBuildLifeNameComparator implements Comparator<IssueTrend> {

        @Override
        public int compare(IssueTrend it1, IssueTrend it2) {
            int result = compareByProjectName(it1, it2);
            if (result == 0) {
                result = compareByWorkflowName(it1, it2);
            }
            return result;
        }

        /**
         * @return an integer greater than zero if the first IssueTrend's first
         *         build life's project name is greater than the second, less
         *         than zero if less, and zero if equal.  Note: the comparison
         *         is case insensitive.
         */
        protected int compareByProjectName(IssueTrend it1, IssueTrend it2) {
            // Used when any link from build life to name is null. For example, a missing project
            // makes this trend sort before "Alpha".
            String it1Name = "";
            String it2Name = "";

            try {
                it1Name = it1.getFirst().getOriginatingWorkflow().getProject().getName();
            } catch (java.lang.NullPointerException e) {
                displayNullValueFromIssueTrend(it1, "IssueTrend 1", e);
            }

            try {
                it2Name = it2.getFirst().getOriginatingWorkflow().getProject().getName();
            } catch (java.lang.NullPointerException e) {
                displayNullValueFromIssueTrend(it2, "IssueTrend 2", e);
            }

            return it1Name.compareToIgnoreCase(it2Name);
        }

        /**
         * @return an integer greater than zero if the first IssueTrend's first
         *         build life's workflow name is greater than the second, less
         *         than zero if less, and zero if equal.  Note: the comparison
         *         is case insensitive.
         */
        protected int compareByWorkflowName(IssueTrend it1, IssueTrend it2) {
            // Same empty-string fallback as for the project name.
            String it1Name = "";
            String it2Name = "";

            try {
                it1Name = it1.getFirst().getOriginatingWorkflow().getName();
            } catch (java.lang.NullPointerException e) {
                displayNullValueFromIssueTrend(it1, "IssueTrend 1", e);
            }

            try {
                it2Name = it2.getFirst().getOriginatingWorkflow().getName();
            } catch (java.lang.NullPointerException e) {
                displayNullValueFromIssueTrend(it2, "IssueTrend 2", e);
            }

            return it1Name.compareToIgnoreCase(it2Name);
        }

        /**
         * @param it an IssueTrend which caused a NullPointerException.
         * @param label a label for output logging.
         * @param e the NullPointerException.
         */
        protected void displayNullValueFromIssueTrend(IssueTrend it, String label, NullPointerException e){
            // This only logs at debug level. It walks the same chain again to report which link
            // was null.
            if (log.isDebugEnabled()) {
                if (it != null) {
                    BuildLife bl = it.getFirst();
                    if (bl != null) {
                        WorkflowCase workflowCase = bl.getOriginatingWorkflow();
                        if (workflowCase != null) {
                            Project project = workflowCase.getProject(); 
                            if (project != null) {
                                log.debug(e.getMessage(), e);
                            } else {
                                log.debug(label + " project is null using empty string for comparison: " + e.getMessage(), e);
                            }
                        } else {
                            log.debug(label + " workflowCase is null using empty string for comparison: " + e.getMessage(), e);
                        }
                    } else {
                        log.debug(label + " buildLife is null using empty string for comparison: " + e.getMessage(), e);
                    }
                } else {
                    log.debug(label + " is null using the empty string for comparison: " + e.getMessage(), e);
                }
            }
        }
    }
}
