/*
 * Restores project entities and merges two kinds of them into single name-sorted arrays. The two
 * kinds are Anthill projects, made by wrapping each BuildProfile from BuildProfileFactory in an
 * AnthillProject, and stored CodestationProject entities. Each combined method collects both
 * arrays, appends one to the other and sorts the result, while each single-kind method sorts its
 * own result. Name lookups, resource-id lookups and like-name searches are passed to
 * UnitOfWork.getCurrent() as delegate objects that carry a query name, parameter types and
 * arguments.
 */
package com.torrotix.codestation2.domain.project;

import com.torrotix.integration.origami.commons.util.query.QueryResult;
import com.torrotix.ubuild.codestation.CodestationCompatibleProject;
import com.torrotix.ubuild.domain.persistent.Factory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.persistent.RestoreForNameDelegate;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.profile.BuildProfileFactory;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.project.ProjectFactory;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.persistence.Delegate;
import com.torrotix.ubuild.persistence.GenericDelegate;
import com.torrotix.ubuild.persistence.GenericNonPersistentDelegate;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

public class CodestationProjectFactory extends Factory {

    /**
     * Created eagerly when the class loads and returned to every caller of getInstance; the
     * constructor is protected, so subclasses can still be made.
     */
    private static CodestationProjectFactory instance = new CodestationProjectFactory();
    
    public static CodestationProjectFactory getInstance() {
        return instance;
    }

    /**
     * Casts both projects to Persistent and defers to Persistent.NameComparator, so every element
     * sorted with it must also be a Persistent or the cast throws ClassCastException.
     */
    private static class CodestationCompatibleProjectNameComparator 
    implements Comparator<CodestationCompatibleProject> {
        @Override
        public int compare(CodestationCompatibleProject o1, CodestationCompatibleProject o2) {
            return new Persistent.NameComparator().compare((Persistent) o1, (Persistent) o2);
        }
    }

    /**
     * Uses String.compareTo, which is case-sensitive: "Zeta" sorts before "alpha" because
     * uppercase letters have lower char values.
     */
    private static class CodestationCompatibleProjectSummaryNameComparator 
    implements Comparator<CodestationCompatibleProjectSummary> {
        @Override
        public int compare(CodestationCompatibleProjectSummary o1, CodestationCompatibleProjectSummary o2) {
            return o1.getName().compareTo(o2.getName());
        }
    }
    
    protected CodestationProjectFactory() {
        // Do nothing.
    }
    
    /**
     * Looks the project up by primary key in the unit of work that is current when the call is
     * made.
     */
    public CodestationProject restore(Long id) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        return scope.restore(CodestationProject.class, id);
    }
    
    /**
     * Restores all CodestationCompatibleProject entities, sorted by name
     * 
     * @return a sorted array of CodestationCompatibleProject entities
     * @throws PersistenceException on error
     */
    public CodestationCompatibleProject[] restoreAll() throws PersistenceException {
        ArrayList<CodestationCompatibleProject> resultList 
            = new ArrayList<CodestationCompatibleProject>();

        // the anthill projects
        resultList.addAll(Arrays.asList(restoreAllAnthill()));
        
        // the codestation projects
        resultList.addAll(Arrays.asList(restoreAllCodestation()));
        
        CodestationCompatibleProject[] result = 
            new CodestationCompatibleProject[resultList.size()];
        resultList.toArray(result);
        
        // Each part arrives already sorted, but one sorted array appended to another is not sorted
        // overall, so the merged array is sorted again; [alpha, delta] plus [beta] must become
        // [alpha, beta, delta].
        Arrays.sort(result, new CodestationCompatibleProjectNameComparator());
        return result;
    }
    
    /**
     * Retrieves a sorted list of CodestationCompatibleProject objects; all anthill 
     * projects shall be "active".
     * @return a sorted array of CodestationCompatibleProject entities
     * @throws PersistenceException on error
     */
    public CodestationCompatibleProject[] restoreAllActive() throws PersistenceException {
        ArrayList<CodestationCompatibleProject> resultList 
            = new ArrayList<CodestationCompatibleProject>();

        // the active anthill projects 
        resultList.addAll(Arrays.asList(restoreAllActiveAnthill()));
        
        // all codestation projects
        resultList.addAll(Arrays.asList(restoreAllCodestation()));
        
        CodestationCompatibleProject[] result = 
            new CodestationCompatibleProject[resultList.size()];
        resultList.toArray(result);
        
        // Same merge-and-resort as restoreAll; only the Anthill half is narrowed to active
        // profiles, and every Codestation project is still included.
        Arrays.sort(result, new CodestationCompatibleProjectNameComparator());
        return result;
    }
    
    /**
     * @param name to match against
     * @return array of restored CodestationCompatibleProjectSummary objects, empty if no matches
     * @throws PersistenceException on error
     */
    public CodestationCompatibleProjectSummary[] restoreAllLikeName(String name) throws PersistenceException {
    	ArrayList<CodestationCompatibleProjectSummary> resultList = 
    	        new ArrayList<CodestationCompatibleProjectSummary>();
    	
        // A null, empty or whitespace-only name throws IllegalArgumentException here, before
        // either search runs.
        Validate.isTrue(StringUtils.isNotBlank(name), "Blank name not allowed");

        // Both searches receive the trimmed name and check and trim it again; trimming twice
        // changes nothing, so "  core " reaches both as "core".
        resultList.addAll(Arrays.asList(restoreAllAnthillLikeName(name.trim())));
        resultList.addAll(Arrays.asList(restoreAllCodestationLikeName(name.trim())));
        
        CodestationCompatibleProjectSummary[] result = 
            new CodestationCompatibleProjectSummary[resultList.size()];
        resultList.toArray(result);
        
    	// Summaries are a separate type from the projects, so they are sorted by their own name
    	// comparator rather than the Persistent one.
    	Arrays.sort(result, new CodestationCompatibleProjectSummaryNameComparator());
    	return result;
    }
    
    public AnthillProject[] restoreAllAnthill() throws PersistenceException {
        // Each profile yields exactly one AnthillProject, and the result is then sorted by name;
        // an empty profile array gives an empty result.
        BuildProfile [] profileArray = BuildProfileFactory.getInstance().restoreAll(); 
        ArrayList<AnthillProject> resultList 
            = new ArrayList<AnthillProject>(profileArray.length);
        for (BuildProfile element : profileArray) {
            resultList.add(new AnthillProject(element));
        }
        AnthillProject[] result = new AnthillProject[resultList.size()];
        resultList.toArray(result);
        
        Arrays.sort(result, new CodestationCompatibleProjectNameComparator());
        return result;
    }
    
    public AnthillProject[] restoreAllActiveAnthill() throws PersistenceException {
        // Same as restoreAllAnthill, but starts from the active profiles only.
        BuildProfile [] profileArray = BuildProfileFactory.getInstance().restoreAllActive(); 
        ArrayList<AnthillProject> resultList 
            = new ArrayList<AnthillProject>(profileArray.length);
        for (BuildProfile element : profileArray) {
            resultList.add(new AnthillProject(element));
        }
        AnthillProject[] result = new AnthillProject[resultList.size()];
        resultList.toArray(result);
        
        Arrays.sort(result, new CodestationCompatibleProjectNameComparator());
        return result;
    }
    
    /**
     * Returns null when no project has projectName, when the project has no workflow named
     * workflowName, or when that workflow has no build profile; a known project whose workflow
     * "build" has no profile still yields null.
     */
    public CodestationCompatibleProject restoreAnthillForName(String projectName, String workflowName)  
    throws PersistenceException {
        CodestationCompatibleProject result = null;
        Project project = ProjectFactory.getInstance().restoreForName(projectName);

        if (project != null) {
            Workflow workflow = project.getWorkflow(workflowName);
            if (workflow != null && workflow.getBuildProfile() != null) {
                result = new AnthillProject(workflow.getBuildProfile());
            }
        }
        
        return result;
    }
    
    public CodestationProject[] restoreAllCodestation() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        // System.arraycopy gives the result the declared CodestationProject[] runtime type, and it
        // throws ArrayStoreException if any restored element is not a CodestationProject.
        Persistent[] temp = scope.restoreAll(CodestationProject.class);
        CodestationProject[] result = new CodestationProject[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);
        Arrays.sort(result, new CodestationCompatibleProjectNameComparator());
        return result;
    }
    
    
    /**
     * The delegate carries CodestationProject, the query name, its one parameter type and the
     * filter; the unit of work runs it, and its untyped result is cast, hence the unchecked
     * suppression.
     */
    @SuppressWarnings("unchecked")
    public QueryResult<CodestationProject> restoreCodestationWithFilter(
            CodestationProjectQueryFilter filter) throws PersistenceException {
        @SuppressWarnings("unused")
        UnitOfWork uow = UnitOfWork.getCurrent();
        // Validate.notNull throws NullPointerException for a null filter before any delegate is
        // built.
        Validate.notNull(filter, "Filter can not be null");
        
        Delegate delegate = new GenericDelegate(
                CodestationProject.class, 
                "restoreCodestationWithFilter", 
                new Class[]{CodestationProjectQueryFilter.class}, 
                filter);

        QueryResult<CodestationProject> result =
                (QueryResult<CodestationProject>) UnitOfWork.getCurrent().executeDelegate(delegate);
        return result;
    }
    
    /**
     * Restore a project based on name.
     * 
     * @param name  the project name.
     * 
     * @return  a restored project; null if no project is found with the name.
     * 
     * @throws PersistenceException on error
     */
    public CodestationProject restoreForName(String name) 
            throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // The blank check comes before the trim below, so a null name is rejected here instead of
        // failing inside trim(); " app " is looked up as "app".
        Validate.isTrue(StringUtils.isNotBlank(name), "Blank name not allowed");
        
        Delegate del = new RestoreForNameDelegate(CodestationProject.class, name.trim());
        return (CodestationProject) scope.executeDelegate(del);
    }
    
    /**
     * Restore a project based on a resource id.
     * 
     * @param resourceId  the resourceId.
     * 
     * @return  a restored project; null if no project is found with the resourceId.
     * 
     * @throws PersistenceException on error
     */
    public CodestationProject restoreForResourceId(String resourceId) 
            throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        // Unlike the name lookups, resourceId is neither checked for blankness nor trimmed; it
        // reaches the delegate exactly as given.
        Delegate delegate = new GenericDelegate(
                CodestationProject.class, 
                "restoreForResourceId", 
                new Class[]{String.class}, 
                resourceId);
        return (CodestationProject) scope.executeDelegate(delegate);
    }
        
    /**
     * @param name to match against
     * @return array of restored CodestationCompatibleProjectSummary objects, empty if no matches
     * @throws PersistenceException on error
     */
    public CodestationCompatibleProjectSummary[] restoreAllCodestationLikeName(String name) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
  
        Validate.isTrue(StringUtils.isNotBlank(name), "Blank name not allowed");
        
        // The delegate carries CodestationProject, this query name and the trimmed name, and the
        // unit of work's result is cast to a summary array.
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                CodestationProject.class,
                "restoreAllCodestationLikeName",
                new Class[] { String.class }, 
                name.trim());
        
        return (CodestationCompatibleProjectSummary[]) scope.executeDelegate(delegate);
    }
    
    public CodestationCompatibleProjectSummary[] restoreAllAnthillLikeName(String name) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        Validate.isTrue(StringUtils.isNotBlank(name), "Blank name not allowed");
        
        // This search is also keyed on CodestationProject.class; only the query name sets it apart
        // from the Codestation like-name search.
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                CodestationProject.class,
                "restoreAllAnthillLikeName",
                new Class[] { String.class }, 
                name.trim());
        
        return (CodestationCompatibleProjectSummary[]) scope.executeDelegate(delegate);
    }
}
