/*
 * Serves a lazily loaded tree of projects, workflows and their dependencies, and edits those
 * dependencies from the tree. Each node is identified by a "type_id" string built in toJSONBase.
 * getTreeNodesAjax returns the root references, and getTreeNodeAjax splits such an id to load one
 * node with its child references. The move, copy and create endpoints validate their inputs, call
 * deepDependsUpon to detect a link that would close a dependency cycle, then change the dependency
 * and commit the current UnitOfWork. deleteDependencyAjax removes a comma-separated list of
 * dependencies with a single commit.
 */
package com.torrotix.ubuild.web.restlet.workflow.massdependencytree;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.codestation2.domain.project.AnthillProject;
import com.torrotix.codestation2.domain.project.CodestationProject;
import com.torrotix.codestation2.domain.project.CodestationProjectFactory;
import com.torrotix.ubuild.codestation.CodestationCompatibleProject;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.profile.Dependency;
import com.torrotix.ubuild.domain.profile.DependencyFactory;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.project.ProjectFactory;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowFactory;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.web.WebApplicationExceptionFactory;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.Validate;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("/workflow/massdependencytree")
public class MassDependencyResource {

    private final static Logger log = Logger.getLogger(MassDependencyResource.class);
    
    /**
     * Constant names are used verbatim as node id prefixes, so renaming one changes the ids the
     * client sends back; canHaveChildren decides which references toJSONRef flags as expandable.
     */
    private static enum NodeType {
        folder, project, csproject, originating, workflow, dependency;
        
        public boolean canHaveChildren() {
            return this == folder || this == project || this == originating;
        }
    }
    
    /**
     * Roots are all active projects followed by every Codestation project, each sent as a
     * reference rather than a full node.
     */
    @GET
    @Path("nodes")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getTreeNodesAjax() throws Exception {
        
        JSONArray array = new JSONArray();
        
        for (Project child : ProjectFactory.getInstance().restoreAll()) {
            if (child.isActive()) {
                JSONObject jsonRef = toJSONRef(NodeType.project, child.getId(), child.getName());
                array.put(jsonRef);
            }
        }
        
        for (CodestationCompatibleProject child : CodestationProjectFactory.getInstance().restoreAll()) {
            JSONObject jsonRef = toJSONRef(NodeType.csproject, child.getId(), child.getName());
            array.put(jsonRef);
        }
        
        return Response.ok().entity(array).build();
    }

    @GET
    @Path("nodes/{nodeId}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getTreeNodeAjax(@PathParam("nodeId")String nodeId) throws Exception {
        
        // Ids look like "originating_17": part 0 names the NodeType and part 1 the numeric id. An
        // id without an underscore fails at index 1, and an unknown prefix makes valueOf throw.
        String[] nodeIdParts = nodeId.split("_");
        NodeType type = NodeType.valueOf(nodeIdParts[0]);
        Long id = Long.valueOf(nodeIdParts[1]);
        
        JSONObject result;
        
        // The originating and workflow cases both use toJSON(Workflow), which takes the node type
        // from the workflow itself; folder and csproject reach the default and throw.
        switch (type) {
        case project:
            result = toJSON(ProjectFactory.getInstance().restore(id));
            break;
        case originating:
            result = toJSON(WorkflowFactory.getInstance().restore(id));
            break;
        case workflow:
            result = toJSON(WorkflowFactory.getInstance().restore(id));
            break;
        case dependency:
            result = toJSON(DependencyFactory.getInstance().restore(id));
            break;
        default:
            throw new IllegalArgumentException(TranslateMessage.translate("UnknownNodeTypeError", type.name()));
        }
        
        return Response.ok(result).build();
    }
    
    
    @POST
    @Path("moveDependencyAjax")
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
    @Produces({MediaType.APPLICATION_JSON})
    public Response moveDependencyAjax(@FormParam("dependencyId")Long dependencyId,
                                           @FormParam("workflowId") Long workflowId) throws WebApplicationException, PersistenceException {
        
        Dependency dependency = DependencyFactory.getInstance().restore(dependencyId);
        // A null lookup result for either id is answered through badRequestException. The target
        // workflow must also be originating, matching the tree, where only originating workflows
        // list dependencies.
        if (dependency == null) {
            throw badRequestException(TranslateMessage.translate("DependencyNotFoundError"));
        }
        
        Workflow workflow = WorkflowFactory.getInstance().restore(workflowId);
        if (workflow == null) {
            throw badRequestException(TranslateMessage.translate("ProcessNotFoundError"));
        }

        if (!workflow.isOriginating()) {
            throw badRequestException(TranslateMessage.translate("ProcessNotOriginatingError"));
        }

        AnthillProject project = new AnthillProject(workflow.getBuildProfile());
        
        // Cycle guard: true when the dependency's target is the new owner's project or already
        // depends on it through any chain. For example, if target A depends on B, moving this
        // dependency onto B would make B depend on A.
        if (deepDependsUpon(dependency.getDependency(), project)) {
            String message = TranslateMessage.translate(
                    "MovingDependencyCreatesCircularDependencyError",
                                                         (dependency.getDependencyName() + "|" + project.getName()));
            WebApplicationExceptionFactory.throwTextException(
                    Response.Status.BAD_REQUEST, message);
        }
        
        // Moving reassigns the owner of the existing record; no new dependency is created.
        dependency.setDependent(project);
        
        UnitOfWork.getCurrent().commit();
        
        return Response.noContent().build();
    }
    
    
    @POST
    @Path("copyDependencyAjax")
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
    @Produces({MediaType.APPLICATION_JSON})
    public Response copyDependencyAjax(@FormParam("dependencyId")Long dependencyId,
                                           @FormParam("workflowId") Long workflowId) throws WebApplicationException, PersistenceException, JSONException  {
        
        Dependency dependency = DependencyFactory.getInstance().restore(dependencyId);
        if (dependency == null) {
            throw badRequestException(TranslateMessage.translate("DependencyNotFoundError"));
        }
        
        Workflow workflow = WorkflowFactory.getInstance().restore(workflowId);
        if (workflow == null) {
            throw badRequestException(TranslateMessage.translate("ProcessNotFoundError"));
        }
        
        if (!workflow.isOriginating()) {
            throw badRequestException(TranslateMessage.translate("ProcessNotOriginatingError"));
        }
        
        AnthillProject project = new AnthillProject(workflow.getBuildProfile());
        
        if (deepDependsUpon(dependency.getDependency(), project)) {
            String message = TranslateMessage.translate(
                    "CreatingDependencyCreatesCircularDependencyError",
                                                         (dependency.getDependencyName() + "|" + project.getName()));
            WebApplicationExceptionFactory.throwTextException(
                    Response.Status.BAD_REQUEST, message);
        }
        
        // The duplicate gets the new owner and is stored as its own record, so the original stays
        // on its first workflow.
        dependency = dependency.duplicate();
        
        dependency.setDependent(project);
        
        dependency.store();
        
        UnitOfWork.getCurrent().commit();
        
        JSONObject jsonDep = toJSON(dependency);
        
        // The copy's node JSON is returned as a string entity, while workflow creation below
        // returns the JSONObject itself.
        return Response.ok().entity(jsonDep.toString()).build();
    }
    
    @POST
    @Path("createWorkflowDependencyAjax")
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
    @Produces({MediaType.APPLICATION_JSON})
    public Response createWorkflowDependencyAjax(@FormParam("dependencyWorkflowId")Long dependencyId,
                                           @FormParam("workflowId") Long workflowId) throws WebApplicationException, PersistenceException, JSONException  {
        
        // Both workflows must exist and be originating, because the dependency links their build
        // profiles wrapped as AnthillProjects.
        Workflow dependencyWorkflow = WorkflowFactory.getInstance().restore(dependencyId);
        if (dependencyWorkflow == null) {
            throw badRequestException(TranslateMessage.translate("DependencyProcessNotFoundError"));
        }
        
        if (!dependencyWorkflow.isOriginating()) {
            throw badRequestException(TranslateMessage.translate("DependencyProcessNotOriginatingError"));
        }
        
        Workflow workflow = WorkflowFactory.getInstance().restore(workflowId);
        if (workflow == null) {
            throw badRequestException(TranslateMessage.translate("ProcessNotFoundError"));
        }

        if (!workflow.isOriginating()) {
            throw badRequestException(TranslateMessage.translate("ProcessNotOriginatingError"));
        }

        AnthillProject project = new AnthillProject(workflow.getBuildProfile());
        
        AnthillProject depProject = new AnthillProject(dependencyWorkflow.getBuildProfile());
        
        // Same cycle check as for move, with the dependency workflow's project as the target.
        if (deepDependsUpon(depProject, project)) {
            String msg = TranslateMessage.translate(
                    "CreatingDependencyCreatesCircularDependencyError",
                                                    (depProject.getName() + "|" + project.getName()));
            throw badRequestException(msg);
        }
        
        // Created and stored only after every check has passed, then committed.
        Dependency dependency = Dependency.createDependency(project, depProject);
        dependency.store();
        
        UnitOfWork.getCurrent().commit();
        
        JSONObject jsonDep = toJSON(dependency);
        
        return Response.ok().entity(jsonDep).build();
    }

    @POST
    @Path("createCodestationDependencyAjax")
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
    @Produces({MediaType.APPLICATION_JSON})
    public Response createCodestationDependencyAjax(@FormParam("dependencyCsProjectId")Long dependencyId,
                                           @FormParam("workflowId") Long workflowId) throws WebApplicationException, PersistenceException, JSONException {
        
        CodestationProject dependencyCsProject = CodestationProjectFactory.getInstance().restore(dependencyId);
        if (dependencyCsProject == null) {
            throw badRequestException(TranslateMessage.translate("DependencyProjectNotFoundError"));
        }
        
        Workflow workflow = WorkflowFactory.getInstance().restore(workflowId);
        if (workflow == null) {
            throw badRequestException(TranslateMessage.translate("ProcessNotFoundError"));
        }

        if (!workflow.isOriginating()) {
            throw badRequestException(TranslateMessage.translate("ProcessNotOriginatingError"));
        }

        AnthillProject project = new AnthillProject(workflow.getBuildProfile());
        
        CodestationProject depCsProject = dependencyCsProject;
        
        // A Codestation target has no dependencies that deepDependsUpon follows, so this is true
        // only when it equals the workflow's project.
        if (deepDependsUpon(depCsProject, project)) {
            String message = TranslateMessage.translate(
                    "CreatingDependencyCreatesCircularDependencyError",
                                                         (depCsProject.getName() + "|" + project.getName()));
            WebApplicationExceptionFactory.throwTextException(
                    Response.Status.BAD_REQUEST, message);
        }
        
        Dependency dependency = Dependency.createDependency(project, depCsProject);
        dependency.store();
        
        UnitOfWork.getCurrent().commit();
        
        JSONObject jsonDep = toJSON(dependency);
        
        return Response.ok(jsonDep.toString()).build();
    }
    
    @POST
    @Path("deleteDependencyAjax")
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
    @Produces({MediaType.APPLICATION_JSON})
    public Response deleteDependencyAjax(@FormParam("dependencyIds")String dependencyIdsString) throws Exception {

        // Splitting on runs of commas turns "3,,4" into 3 and 4, while a leading comma leaves an
        // empty first part that Long.valueOf rejects.
        String[] dependencyIdsStringArray = dependencyIdsString.split(",+");

        for (String dependencyIdString : dependencyIdsStringArray) {
            
            Long dependencyId = Long.valueOf(dependencyIdString);
            
            Dependency dependency = DependencyFactory.getInstance().restore(dependencyId);
            // A missing id throws inside the loop, so the commit below is not reached.
            if (dependency == null) {
                throw badRequestException(TranslateMessage.translate("DependencyNotFoundError"));
            }
            dependency.delete();
        }
        UnitOfWork.getCurrent().commit();
        
        return Response.noContent().build();
    }
    
    /**
     * Validate.notEmpty throws for a null or empty message, so callers must pass the translated
     * text.
     */
    protected WebApplicationException badRequestException(String message) {
        Validate.notEmpty(message, "Bad Request error message can not be empty");
        return WebApplicationExceptionFactory.createTextException(Response.Status.BAD_REQUEST, message);
    }

    /** proj1 depends deep upon proj2?
     *  returns true if proj1 is proj2 or has a dependency (or a dependency of a dependency ...) on proj2
     */
    protected boolean deepDependsUpon(
                
            CodestationCompatibleProject proj1, 
            CodestationCompatibleProject proj2) {
        
        // Equality counts as dependence, so linking a workflow's project to itself is detected as
        // a cycle.
        if (ObjectUtils.equals(proj1, proj2)) {
            return true;
        }
        
        // Only AnthillProjects expose dependencies to follow; any other project that is not proj2
        // ends the search with false.
        if (AnthillProject.class.isInstance(proj1) == false) {
            return false;
        }
        
        /* toCheck starts with the direct dependencies of proj1.
         * each round compares the pending items against proj2,
         * then adds their dependencies and drops the ones
         * already checked.
         */
        Set<CodestationCompatibleProject> checked = new HashSet<CodestationCompatibleProject>();
        Set<CodestationCompatibleProject> toCheck = new HashSet<CodestationCompatibleProject>();
        
        // Seeds the frontier with proj1's direct dependency targets; proj1 itself is never added
        // to checked.
        for (Dependency dep : ((AnthillProject)proj1).getDependencyArray()) {
            toCheck.add(dep.getDependency());
        }
        
        /* loop until nothing is left to check or proj2 is found
         */
        boolean foundAsDep = false;
        
        // Breadth-first: each round tests the whole frontier, adds the dependencies of its Anthill
        // members, then removes everything already tested, so existing cycles elsewhere cannot
        // loop forever. Example: with A depending on B, B on C, and proj2 being C, round one tests
        // {B} and round two finds C.
        do {
            /* check each pending item against proj2
             */
            for (CodestationCompatibleProject test : toCheck) {
                    
                /* we have a dependency on proj2 (perhaps after
                 * a chain of dependencies).
                 */
                if (ObjectUtils.equals(test, proj2)) {
                    foundAsDep = true;
                    break; // break out of for
                }
                // checked already
                checked.add(test);
            }
            
            // update to check with new entries
            for (CodestationCompatibleProject test : 
                            toCheck.toArray(new CodestationCompatibleProject[0])) {
                if (AnthillProject.class.isInstance(test)) {
                    for (Dependency dep : ((AnthillProject)test).getDependencyArray()) {
                        // ready to check
                        toCheck.add(dep.getDependency());
                    }
                }
            }
            // strip out the ones already checked
            toCheck.removeAll(checked);

        } while (!toCheck.isEmpty() && !foundAsDep);
        
        return foundAsDep;
    }
    
    
    /**
     * A reference carries "$ref" equal to its own node id, the value getTreeNodeAjax parses to
     * load the full node, plus children:true when the type's canHaveChildren is true.
     */
    private JSONObject toJSONRef(NodeType type, Long id, String name) throws JSONException {
        
        JSONObject jsonRef = toJSONBase(type, id, name);
        jsonRef.put("$ref", jsonRef.getString("id"));
        
        if (type.canHaveChildren()) {
            jsonRef.put("children", true);
        }
        
        return jsonRef;
    }
    
    private JSONObject toJSONBase(NodeType type, Long id, String name) throws JSONException {

        // This format must stay in step with the split in getTreeNodeAjax; the enum name becomes
        // the prefix, so project 5 gives "project_5".
        @SuppressWarnings("nls") String nodeid = type + "_" + id;
        
        JSONObject jsonRef = new JSONObject();
        jsonRef.put("id", nodeid);
        jsonRef.put("name", name);
        jsonRef.put("type", type);
        
        return jsonRef;
    }

    /**
     * Active build processes become originating references and active secondary processes become
     * workflow references; inactive ones are left out.
     */
    private JSONObject toJSON(Project project) throws JSONException {
        JSONObject jsonObject = toJSONBase(NodeType.project, project.getId(), project.getName());
        
        JSONArray childArray = new JSONArray();
        
        for (Workflow child : project.getBuildProcessArray()) {
            if (child.isActive()) {
                JSONObject jsonRef = toJSONRef(NodeType.originating, child.getId(), child.getName());
                childArray.put(jsonRef);
            }
        }
        for (Workflow child : project.getSecondaryProcessArray()) {
            if (child.isActive()) {
                JSONObject jsonRef = toJSONRef(NodeType.workflow, child.getId(), child.getName());
                childArray.put(jsonRef);
            }
        }
        jsonObject.put("children", childArray);
        return jsonObject;
    }
    
    /**
     * Codestation nodes carry only the base fields, with no children.
     */
    private JSONObject toJSON(CodestationProject project) throws JSONException {
        JSONObject jsonObject = toJSONBase(NodeType.csproject, project.getId(), project.getName());
        return jsonObject;
    }

    private JSONObject toJSON(Workflow workflow) throws JSONException {
        NodeType type = workflow.isOriginating() ? NodeType.originating : NodeType.workflow;
        JSONObject jsonObject = toJSONBase(type, workflow.getId(), workflow.getName());
        
        // Only originating workflows list children: their profile's dependencies, ordered by
        // Dependency.DependencyComparator before becoming references.
        if (workflow.isOriginating()) {
            JSONArray childArray = new JSONArray();
            
            Dependency[] dependencyArray = workflow.getBuildProfile().getDependencyArray();
            Arrays.sort(dependencyArray, new Dependency.DependencyComparator());
            for (Dependency child : dependencyArray) {
                JSONObject jsonChild = toJSONRef(NodeType.dependency, child.getId(), child.getDependencyName());
                childArray.put(jsonChild);
            }
            
            jsonObject.put("children", childArray);
        }
        
        return jsonObject;
    }

    @SuppressWarnings("nls")
    private JSONObject toJSON(Dependency dependency) throws JSONException {
        JSONObject jsonObject = toJSONBase(NodeType.dependency, dependency.getId(), dependency.getDependencyName());
        // Adds the trigger type's id on top of the base fields.
        jsonObject.put("trigger", dependency.getTriggerType().getId());
        return jsonObject;
    }
}
