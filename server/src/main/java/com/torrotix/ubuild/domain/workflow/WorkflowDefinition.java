package com.torrotix.ubuild.domain.workflow;

import com.torrotix.commons.graph.Graph;
import com.torrotix.commons.graph.TableDisplayableGraph;
import com.torrotix.commons.graph.Vertex;
import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.ubuild.domain.jobconfig.JobConfig;
import com.torrotix.ubuild.domain.jobconfig.JobConfigFactory;
import com.torrotix.ubuild.domain.persistent.AbstractPersistent;
import com.torrotix.ubuild.domain.persistent.MaterializedReferenceHelper;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.persistent.UnableToDeleteException;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.workflow.template.WorkflowTemplate;
import com.torrotix.ubuild.domain.workflow.template.WorkflowTemplateFactory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.log4j.Logger;

/******************************************************************************
 * 
 */
public class WorkflowDefinition 
extends AbstractPersistent {

    private static final long serialVersionUID = 2L;
    
    //**************************************************************************
    // Constants
    //**************************************************************************
    public static final int MAX_NAME_LENGTH = 255;
    public static final int MAX_DESCRIPTION_LENGTH = 4000;
    
    private static final Logger log = Logger.getLogger(WorkflowDefinition.class);
    
    /**************************************************************************
     * Checks to see if a user has write permission to the Workflow Definition.
     * This is a convenience wrapper and actually checks if the user has 
     * edit permission to the related Process Template
     *  
     * @param workflowDef
     * @return
     */
    public static boolean hasWritePermission(WorkflowDefinition workflowDef) {
        boolean result = false;
        try {
            WorkflowTemplate processTemplate = 
                WorkflowTemplateFactory.getInstance()
                                       .restoreForWorkflowDefinition(workflowDef);
        
            result = Authority.getInstance().hasPermission(
                processTemplate, UBuildAction.PROCESS_TEMPLATE_EDIT);
        }
        catch (PersistenceException e) {
            log.error("Unable to restore process template using workflow "
                + "definition '" + workflowDef.getName() + "'.", e);
        }
        
        return result;
    }
    
    /**************************************************************************
     * Asserts that the current user has write permission to the Workflow 
     * Definition. This is a convenience wrapper and actually asserts that the
     * user has write permission to the related Process Template
     *  
     * @param workflowDef
     */
    public static void assertWritePermission(WorkflowDefinition workflowDef) {
        WorkflowTemplate processTemplate = null;
        try {
            processTemplate = 
                WorkflowTemplateFactory.getInstance()
                                       .restoreForWorkflowDefinition(workflowDef);
        }
        catch (PersistenceException e) {
            log.error("Unable to restore process template using workflow "
                + "definition '" + workflowDef.getName() + "'.", e);
        }
        
        // Without a stored template, as for a new definition, creating templates must be allowed.
        if (processTemplate != null) {
            Authority.getInstance().assertPermission(
                processTemplate, UBuildAction.PROCESS_TEMPLATE_EDIT);
        }
        else {
            Authority.getInstance().assertPermission(
                UBuildAction.PROCESS_TEMPLATE_CREATE);
        }
    }

    //**************************************************************************
    // Instance Variables
    //**************************************************************************
    /** The name of the workflow */
    String name = null;

    /** The description of the workflow definition */
    String description = null;

    /** The graph of the workflow's job configs */
    protected TableDisplayableGraph<WorkflowDefinitionJobConfig> workflowJobConfigGraph = null;
    
    /**************************************************************************
     * Creates a new workflow definition after checking create permission.
     *  
     */
    public WorkflowDefinition(String name) {
        super(true);
        
        Authority.getInstance().assertPermission(
            UBuildAction.PROCESS_TEMPLATE_CREATE);
        
        this.setName(name);
    }
    
    //**************************************************************************
    // Methods
    //**************************************************************************
    protected WorkflowDefinition() {
        super(false);
    }

    /***********************************************
     * Set the name. Return if not dirty.
     * @param name
     */
    public void setName(String name) {
        Validate.isTrue(StringUtils.isNotBlank(name), 
            "Blank name not allowed");
        String trimmedName = name.trim();
        
        if (!ObjectUtil.isEqual(this.name, trimmedName)) {
            setDirty();
            this.name = trimmedName;
        }
    }

    /***********************************************
     * Get the name.
     * @return String
     */
    @Override
    public String getName() {
        return name;
    }

    /***********************************************
     * Set the description. Return if not dirty.
     * @param description
     */
    public void setDescription(String description) {
        if (!ObjectUtil.isEqual(this.description, description)) {
            setDirty();
            this.description = description;
        }
    }

    /***********************************************
     * Get the description.
     * @return String
     */
    public String getDescription() {
        return description;
    }

    /**************************************************************************
     * Lazy restore. Only call this method if the job list is needed.
     *
     */
    private synchronized void initWorkflowJobConfigGraph() {
        if (workflowJobConfigGraph == null) {
            try {
                workflowJobConfigGraph = 
                    WorkflowDefinitionFactory.getInstance().lazyRestoreWorkflowDefinitionJobConfigGraph(this);
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
        }
    }
    
    /**************************************************************************
     * @return a Graph of all jobs belonging to the workflow definition.
     */
    public TableDisplayableGraph<WorkflowDefinitionJobConfig> getWorkflowJobConfigGraph() {
        initWorkflowJobConfigGraph();
        return workflowJobConfigGraph;
    }
    
    /**************************************************************************
     * Set the graph of jobs.
     * @param newGraph
     */
    public void setWorkflowJobConfigGraph(Graph<WorkflowDefinitionJobConfig> newGraph) {
        initWorkflowJobConfigGraph();
        
        // first, break all arcs in the current graph
        for (Graph.Arc<WorkflowDefinitionJobConfig> arc : workflowJobConfigGraph.getArcSet()) {
            workflowJobConfigGraph.removeArc(arc.getFrom(), arc.getTo());
        }
        
        // delete vertex in the table graph not in the new graph
        for (Vertex<WorkflowDefinitionJobConfig> vertex : workflowJobConfigGraph.getVertexArray()) {
            WorkflowDefinitionJobConfig config = vertex.getData();
            if (newGraph.getVertex(config) == null) {
                workflowJobConfigGraph.removeVertex(config, false);
                config.delete();
            }
        }
        
        // create vertex in the table graph for each vertex of the new graph
        for (Vertex<WorkflowDefinitionJobConfig> vertex : newGraph.getVertexArray()) {
            WorkflowDefinitionJobConfig config = vertex.getData();
            workflowJobConfigGraph.createVertex(config);
        }
        
        // add all arcs in the new graph
        for (Graph.Arc<WorkflowDefinitionJobConfig> arc : newGraph.getArcSet()) {
            workflowJobConfigGraph.addArc(arc.getFrom().getData(), arc.getTo().getData());
        }
    }

    /**************************************************************************
     * @return the workflow job config array
     */
    public WorkflowDefinitionJobConfig[] getWorkflowJobConfigArray() {
        initWorkflowJobConfigGraph();
        return Arrays.asList(workflowJobConfigGraph.getDataArray())
                     .toArray(new WorkflowDefinitionJobConfig[0]);
    }
    /**************************************************************************
     * Checks whether any workflow job config of this workflow definition
     * uses the given job config.
     *  
     * @param jobConfig
     * @return
     */
    public boolean containsJob(JobConfig jobConfig) {
        boolean result = false;
        initWorkflowJobConfigGraph();
        for (WorkflowDefinitionJobConfig workflowJobConfig : 
                this.getWorkflowJobConfigArray()) {
            if (ObjectUtils.equals(workflowJobConfig.getJobConfig(), 
                    jobConfig)) {
                
                result = true;
                break;
            }
        }
    
        return result;
    }
    
    /***********************************************
     * Add a workflow job config as a new vertex without arcs.
     * @param workflowJobConfig 
     */
    public void addRootWorkflowJob(WorkflowDefinitionJobConfig workflowJobConfig) {
        assertWritePermission(this);
        
        initWorkflowJobConfigGraph();
        workflowJobConfigGraph.createVertex(workflowJobConfig);
    }

    /**************************************************************************
     * Add a workflow job config as a new vertex without arcs.
     *  
     * @param workflowJobConfig
     */
    @SuppressWarnings("unchecked")
    public void addRootWorkflowDefinitionJobConfig(
            WorkflowDefinitionJobConfig workflowJobConfig) {
        assertWritePermission(this);
        
        initWorkflowJobConfigGraph();
        workflowJobConfigGraph.createVertex(workflowJobConfig);
    }
    
    /**************************************************************************
     * Insert a job as a root to current set of roots
     * 
     * @param workflowJobConfig
     */
    @SuppressWarnings({ "unchecked" })
    public void insertRootWorkflowDefinitionJobConfig(WorkflowDefinitionJobConfig workflowJobConfig) {
        assertWritePermission(this);
        
        initWorkflowJobConfigGraph();
        
        Vertex<WorkflowDefinitionJobConfig>[] displacedArray = 
            workflowJobConfigGraph.getSourceVertexArray();
        
        Vertex<WorkflowDefinitionJobConfig> rootVertex = 
            workflowJobConfigGraph.createVertex(workflowJobConfig);
        
        for (Vertex<WorkflowDefinitionJobConfig> element : displacedArray) {
            workflowJobConfigGraph.addArc(rootVertex, element);
        }

    }
    
    /**************************************************************************
     * Insert a job as an end
     *
     * @param workflowJobConfig
     */
    @SuppressWarnings({ "unchecked" })
    public void insertEndWorkflowDefinitionJobConfig(WorkflowDefinitionJobConfig workflowJobConfig) {
        assertWritePermission(this);

        initWorkflowJobConfigGraph();
        
        Vertex<WorkflowDefinitionJobConfig>[] displacedArray = 
            workflowJobConfigGraph.getSinkVertexArray();
        
        Vertex<WorkflowDefinitionJobConfig> endVertex = 
            workflowJobConfigGraph.createVertex(workflowJobConfig);
        
        for (Vertex<WorkflowDefinitionJobConfig> element : displacedArray) {
            workflowJobConfigGraph.addArc(element, endVertex);
        }
    }
    
    /***********************************************
     * Remove a workflow job config from the graph.
     * @param workflowJobConfig 
     */
    public void removeWorkflowDefinitionJobConfig(
            WorkflowDefinitionJobConfig workflowJobConfig) {
        assertWritePermission(this);
        initWorkflowJobConfigGraph();
        
        workflowJobConfigGraph.removeVertex(workflowJobConfig, false);
    }
    
    /**************************************************************************
     * Insert a workflow job config after the job configuration with all outgoing
     * arcs relocated to the new node.
     * 
     * @param workflowJobConfig
     * @param parentWorkflowJobConfig
     */
    @SuppressWarnings("unchecked")
    public void insertWorkflowDefinitionJobConfigAfter(WorkflowDefinitionJobConfig workflowJobConfig, 
                                                       WorkflowDefinitionJobConfig parentWorkflowJobConfig) {
        assertWritePermission(this);
        
        initWorkflowJobConfigGraph();
        
        Vertex<WorkflowDefinitionJobConfig> vertex = 
            workflowJobConfigGraph.createVertex(workflowJobConfig);
        Vertex<WorkflowDefinitionJobConfig> parentVertex = 
            workflowJobConfigGraph.getVertex(parentWorkflowJobConfig);
        
        Vertex<WorkflowDefinitionJobConfig>[] displacedArray = 
            parentVertex.getOutgoingArcsVertexArray();
        
        for (Vertex<WorkflowDefinitionJobConfig> element : displacedArray) {
            workflowJobConfigGraph.removeArc(parentVertex, element);
            workflowJobConfigGraph.addArc(vertex, element);
        }
        
        workflowJobConfigGraph.addArc(parentVertex, vertex);
    }
    
    /**************************************************************************
     * Insert a workflow definition job configuration before the specified
     * Job Configuration, with all incoming arcs relocated to the new node.
     *
     * @param jobConfig
     * @param targetJob
     */
    @SuppressWarnings("unchecked")
    public void insertWorkflowDefinitionJobConfigBefore(
        WorkflowDefinitionJobConfig jobConfig, 
        WorkflowDefinitionJobConfig targetJob) {
        
        assertWritePermission(this);
        
        initWorkflowJobConfigGraph();
        
        Vertex<WorkflowDefinitionJobConfig> vertex = 
            workflowJobConfigGraph.createVertex(jobConfig);
        
        Vertex<WorkflowDefinitionJobConfig> targetVertex = 
            workflowJobConfigGraph.getVertex(targetJob);
        
        Vertex<WorkflowDefinitionJobConfig>[] displacedArray = 
            targetVertex.getIncomingArcsVertexArray();
        
        for (Vertex<WorkflowDefinitionJobConfig> element : displacedArray) {
            workflowJobConfigGraph.removeArc(element, targetVertex);
            workflowJobConfigGraph.addArc(element, vertex);
        }
        
        workflowJobConfigGraph.addArc(vertex, targetVertex);
    }
    
    /**************************************************************************
     * Adds a new Workflow Job Config with the same incoming and outgoing arcs
     * as the split Workflow Job Config, so that both run in parallel.
     *  
     * @param newWorkflowJobConfig
     * @param splitWorkflowJobConfig
     */
    @SuppressWarnings("unchecked")
    public void splitWorkflowDefinitionJobConfig(WorkflowDefinitionJobConfig newWorkflowJobConfig, WorkflowDefinitionJobConfig splitWorkflowJobConfig) {
        
        assertWritePermission(this);

        initWorkflowJobConfigGraph();
        
        Vertex<WorkflowDefinitionJobConfig> newVertex = 
            workflowJobConfigGraph.createVertex(newWorkflowJobConfig);
        Vertex<WorkflowDefinitionJobConfig> splitVertex = 
            workflowJobConfigGraph.getVertex(splitWorkflowJobConfig);

        Vertex<WorkflowDefinitionJobConfig>[] outgoingArray = 
            splitVertex.getOutgoingArcsVertexArray();
        for (Vertex<WorkflowDefinitionJobConfig> element : outgoingArray) {
            workflowJobConfigGraph.addArc(newVertex, element);
        }
        
        Vertex<WorkflowDefinitionJobConfig>[] incomingArray = 
            splitVertex.getIncomingArcsVertexArray();
        for (Vertex<WorkflowDefinitionJobConfig> element : incomingArray) {
            workflowJobConfigGraph.addArc(element, newVertex);
        }
    }

    /**************************************************************************
     * @param isDirty
     */
    @Override
    public void setDirty(boolean isDirty) {
        super.setDirty(isDirty);
    }

    /***********************************************
     * Delete the workflow
     */
    @Override
    public void delete() throws UnableToDeleteException {
        assertWritePermission(this);

        initWorkflowJobConfigGraph();
        
        for (Graph.Arc<WorkflowDefinitionJobConfig> arc : workflowJobConfigGraph.getArcSet()) {
            workflowJobConfigGraph.removeArc(arc.getFrom(), arc.getTo());
        }

        for (WorkflowDefinitionJobConfig wdJobConfig : getWorkflowJobConfigArray()) {
            wdJobConfig.delete();
        }

        // delete self
        super.delete();
    }

    /***********************************************
     * Overrides the method to include workflowJobs
     */
    @Override
    public Persistent[] getPostCommitPersistentArray() {
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();

        helper.addIfNotNull(super.getPostCommitPersistentArray());

        if (workflowJobConfigGraph != null) {
            helper.addIfNotNull(workflowJobConfigGraph.getDataSet());
        }

        return helper.getArray();
    }

    //**************************************************************************
    // GRAPH Miscellaneous Methods
    //**************************************************************************
    /***********************************************
     * Get the data set from all vertices.
     * @return Object[]
     */
    public Object[] getDataArray() {
        initWorkflowJobConfigGraph();
        return workflowJobConfigGraph.getDataArray();
    }

    /***********************************************
     * Create a vertex.
     * @param data
     * @return Vertex
     */
    public Vertex<WorkflowDefinitionJobConfig> createVertex(WorkflowDefinitionJobConfig data) {
        initWorkflowJobConfigGraph();
        return workflowJobConfigGraph.createVertex(data);
    }

    /***********************************************
     * Remove a vertex and optionally remove its adjacent
     * vertices.
     * @param data
     * @param cascade
     */
    public boolean removeVertex(WorkflowDefinitionJobConfig data, boolean cascade) {
        initWorkflowJobConfigGraph();
        return workflowJobConfigGraph.removeVertex(data, cascade);
    }

    /***********************************************
     * Remove a vertex and its associated arcs.
     * @param vertex
     * @return boolean.
     */
    public boolean removeVertex(Vertex<WorkflowDefinitionJobConfig> vertex,
    				                    boolean                          cascade) {
        initWorkflowJobConfigGraph();
        return workflowJobConfigGraph.removeVertex(vertex, cascade);
    }

    /***********************************************
     * Get an array of all vertices.
     * @return Vertex[]
     */
    public Vertex<WorkflowDefinitionJobConfig>[] getVertexArray() {
        initWorkflowJobConfigGraph();
        return workflowJobConfigGraph.getVertexArray();
    }

    /***********************************************
     * Get an array of all vertex data.
     * @return Object[]
     */
    public Object[] getVertexDataArray() {
        initWorkflowJobConfigGraph();
        return workflowJobConfigGraph.getVertexDataArray();
    }

    /***********************************************
     * Get an array of all source vertices.
     * @return Vertex[]
     */
    public Vertex<WorkflowDefinitionJobConfig>[] getSourceVertexArray() {
        initWorkflowJobConfigGraph();
        return workflowJobConfigGraph.getSourceVertexArray();
    }

    /***********************************************
     * Get an array of all sink vertices.
     * @return Vertex[]
     */
    public Vertex<WorkflowDefinitionJobConfig>[] getSinkVertexArray() {
        initWorkflowJobConfigGraph();
        return workflowJobConfigGraph.getSinkVertexArray();
    }

    /***********************************************
     * Add an arc using vertex data.
     * @param fromData
     * @param toData
     */
    public void addArc(WorkflowDefinitionJobConfig fromData, WorkflowDefinitionJobConfig toData) {
        initWorkflowJobConfigGraph();
        workflowJobConfigGraph.addArc(fromData, toData);
    }

    /***********************************************
     * Add an arc using vertex objects.
     * @param from
     * @param to
     */
    public void addArc(Vertex<WorkflowDefinitionJobConfig> from, Vertex<WorkflowDefinitionJobConfig> to) {
        initWorkflowJobConfigGraph();
        workflowJobConfigGraph.addArc(from, to);
    }

    /***********************************************
     * Remove an arc using vertex data.
     * @param fromData
     * @param toData
     */
    public void removeArc(WorkflowDefinitionJobConfig fromData, WorkflowDefinitionJobConfig toData) {
        initWorkflowJobConfigGraph();
        workflowJobConfigGraph.removeArc(fromData, toData);
    }

    /***********************************************
     * Remove an arc using vertex objects.
     * @param from
     * @param to
     */
    public void removeArc(Vertex<WorkflowDefinitionJobConfig> from, Vertex<WorkflowDefinitionJobConfig> to) {
        initWorkflowJobConfigGraph();
        workflowJobConfigGraph.removeArc(from, to);
    }

    /***********************************************
     * Get a specific vertex.
     * @param data
     * @return Vertex
     */
    public Vertex<WorkflowDefinitionJobConfig> getVertex(WorkflowDefinitionJobConfig data) {
        initWorkflowJobConfigGraph();
        return workflowJobConfigGraph.getVertex(data);
    }

    /***********************************************
     * Does the data exist in the process graph.
     * @param data
     * @return boolean
     */
    public boolean contains(Object data) {
        initWorkflowJobConfigGraph();
        return workflowJobConfigGraph.contains(data);
    }

    /***********************************************
     * Calculate each vertices spacing.
     */
    public void calculateVertexSpacing() {
        initWorkflowJobConfigGraph();
        workflowJobConfigGraph.calculateVertexSpacing();
    }
    //**************************************************************************
    // Convenience Methods
    //**************************************************************************
    /**
     * Checks to see if the JobConfig can be added to the Workflow Definition
     * 
     * @param jobConfig
     * @return
     */
    public boolean isJobConfigAcceptable(JobConfig jobConfig) {
        return true;
    }
    
    /**************************************************************************
     * Return a list of job configs that can be added to the workflow
     * 
     * @return
     */
    public JobConfig[] getAcceptableJobConfigs() {
        try {
            return JobConfigFactory.getInstance().restoreAll();
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }
    
    //**************************************************************************
    // Duplication
    //**************************************************************************
    /**************************************************************************
     * Create a duplicate of the specified workflow definition
     * 
     * @return the duplicated workflow definition
     */
    public WorkflowDefinition duplicate() {
        WorkflowDefinition result = null;
        try {
            result = new WorkflowDefinition(this.getName());
            result.setDescription(this.getDescription());
            
            Map<Long, WorkflowDefinitionJobConfig> oldIdToNewJobConfig = 
                new HashMap<Long, WorkflowDefinitionJobConfig>();

            TableDisplayableGraph<WorkflowDefinitionJobConfig> graphToDuplicate = 
                this.getWorkflowJobConfigGraph();
            
            for (Vertex<WorkflowDefinitionJobConfig> vertex : graphToDuplicate.getVertexArray()) {
                WorkflowDefinitionJobConfig old = vertex.getData();
                WorkflowDefinitionJobConfig copy = new WorkflowDefinitionJobConfig(old);
                copy.setWorkflowDefinition(result);
                oldIdToNewJobConfig.put(old.getId(), copy);
                result.createVertex(copy);
            }
            
            for (Graph.Arc<WorkflowDefinitionJobConfig> arc : graphToDuplicate.getArcSet()) {
                WorkflowDefinitionJobConfig from = arc.getFrom().getData();
                WorkflowDefinitionJobConfig to = arc.getTo().getData();

                WorkflowDefinitionJobConfig newFrom = 
                    oldIdToNewJobConfig.get(from.getId());
                if (newFrom == null) {
                    newFrom = new WorkflowDefinitionJobConfig(from);
                    newFrom.setWorkflowDefinition(result);
                    oldIdToNewJobConfig.put(from.getId(), newFrom);
                }
                
                WorkflowDefinitionJobConfig newTo = 
                    oldIdToNewJobConfig.get(to.getId());
                if (newTo == null) {
                    newTo = new WorkflowDefinitionJobConfig(to);
                    newTo.setWorkflowDefinition(result);
                    oldIdToNewJobConfig.put(to.getId(), newTo);
                }
                
                Vertex<WorkflowDefinitionJobConfig> fromVertex = 
                    result.getVertex(newFrom);
                if (fromVertex == null) {
                    fromVertex = result.createVertex(newFrom);
                }
                
                Vertex<WorkflowDefinitionJobConfig> toVertex = 
                    result.getVertex(newTo);
                if (toVertex == null) {
                    toVertex = result.createVertex(newTo);
                }
                
                result.addArc(fromVertex, toVertex);
            }
        }
        finally {
            if (log.isTraceEnabled()) {
                log.trace("End duplicate");
            }
        }
        return result;
    }
}
