/*
 * Persistent record of a request to run one component process on a resource through an agent,
 * either on its own or as a child of an application process request. Only the process id and
 * relative version are stored; getComponentProcess resolves the process from the versioned store,
 * first under the component and then under its component template, and caches it. The builder
 * constructor copies the builder's objects and then maps a property context for the finished
 * request. The permission checks combine the base class result with an application action and
 * execute rights on the resource and agent named in the property sheet.
 */
package com.torrotix.ds.subsys.deploy.runtime;

import com.torrotix.air.workflow.Continuation;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.persistence.versioned.VCPathHelper;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcessFactory;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.task.domain.Approval;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.hibernate.criterion.Restrictions;

/**
 * Class representing a request to execute a particular ComponentProcess for a particular Application + Resource.
 */
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE, region="deployServerCache")
@Entity
@Table(name = "rt_comp_process_request")
public class ComponentProcessRequest extends ProcessRequestBase {

    private static final long serialVersionUID = 1L;

    @NotNull
    @ManyToOne
    @JoinColumn(name = "component_id")
    private Component component;

    /**
     * Together with componentProcessVersion this identifies the exact process snapshot to reload,
     * because the process object itself is never persisted.
     */
    @NotNull
    @Column(name = "component_process_id")
    @Type(type = "uuid-char")
    private UUID componentProcessId;

    @NotNull
    @Column(name = "component_process_version")
    private Integer componentProcessVersion;

    /**
     * Not stored, so it is null on an instance loaded from the database until getComponentProcess
     * fills it from componentProcessId and componentProcessVersion.
     */
    @Transient
    private transient ComponentProcess componentProcess;

    /**
     * Nullable, unlike the neighbouring associations, because a request may carry no component
     * version.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "version_id")
    private Version componentVersion;

    @NotNull
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "resource_id")
    private Resource resource;

    @NotNull
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "agent_id")
    private Agent agent;

    /**
     * A null parent marks a standalone request, and userCanExecute applies its action, resource
     * and agent checks only in that case.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "parent_request_id")
    private ApplicationProcessRequest parentRequest;

    /**
     * Kept as the continuation's string form; getContinuation builds a new Continuation from it on
     * each call and returns null when none was set.
     */
    @Column(name = "continuation")
    private String continuation;

    /**
     * Constructor
     */
    ComponentProcessRequest(Component comp, UUID compProcId, Integer compProcVersion, ComponentProcess compProc,
            Version compVersion, Resource res, Agent agn, ApplicationProcessRequest appProcReq, String continuation) {
        // Assigns every field directly, with no builder or approval passed to the base class and
        // no property context mapped, unlike the public constructor.
        this.component = comp;
        this.componentProcessId = compProcId;
        this.componentProcessVersion = compProcVersion;
        this.componentProcess = compProc;
        this.componentVersion = compVersion;
        this.resource = res;
        this.agent = agn;
        this.parentRequest = appProcReq;
        this.continuation = continuation;
    }

    /**
     * No-argument constructor for the persistence provider, which fills the fields itself when
     * loading.
     */
    private ComponentProcessRequest() {
    }

    /**
     * Constructor
     */
    public ComponentProcessRequest(ComponentProcessRequestBuilder builder, Approval approval) {
        super(builder, approval);
        component = builder.getComponent();
        agent = builder.getAgent();
        resource = builder.getResource();
        componentVersion = builder.getVersion();
        componentProcess = builder.getComponentProcess();
        if (builder.getContinuation() != null) {
            // The continuation is optional; when the builder has none the column stays null.
            continuation = builder.getContinuation().toString();
        }
        parentRequest = builder.getApplicationProcessRequest();
        // The builder must yield a non-null process, because its id and relative version are read
        // here to let later loads find the same snapshot.
        componentProcessId = componentProcess.getId();
        componentProcessVersion = componentProcess.getPersistenceData().getRelativeVersion();

        // Runs after every field is assigned, so the helper is handed a fully populated request.
        PropertyContextHelper.getInstance().mapPropertyContext(this);
    }

    /**
     * @return component
     */
    public Component getComponent() {
        return component;
    }

    public Version getComponentVersion() {
        return componentVersion;
    }

    /**
     * @return componentProcess
     */
    public ComponentProcess getComponentProcess() {
        // Each lookup runs only while the cached process is null, so once either lookup succeeds
        // later calls return the cache without touching the store.
        if (componentProcess == null) {
            String path = VCPathHelper.getInstance().getPathForComponentProcess(getComponent(), componentProcessId);
            componentProcess = getComponentProcessFactory().getComponentProcessForPath(path, componentProcessVersion);
        }

        // Look on component template if it wasn't on this component.
        if (componentProcess == null) {
            // Same id and version, but under the component template's path; if this also finds
            // nothing, null is returned and nothing is cached, so the next call searches again.
            String path = VCPathHelper.getInstance().getPathForComponentProcess(getComponent().getComponentTemplate(),
                    componentProcessId);
            componentProcess = getComponentProcessFactory().getComponentProcessForPath(path, componentProcessVersion);
        }

        return componentProcess;
    }

    public int getComponentProcessVersion() {
        return componentProcessVersion;
    }

    /**
     * @return resource
     */
    public Resource getResource() {
        // A resource no longer attached to the current session is fetched again by id and replaces
        // the field, so callers always get an instance from the active session.
        if (!UDTxManagerLookup.get().getSession().contains(resource)) {
            resource = getResourceFactory().getResourceForId(resource.getId());
        }

        return resource;
    }

    /**
     * @return agent
     */
    public Agent getAgent() {
        return agent;
    }

    /**
     * @return parentRequest
     */
    public ApplicationProcessRequest getParentRequest() {
        return parentRequest;
    }

    /**
     * @return continuation
     */
    public Continuation getContinuation() {
        Continuation result = null;
        if (continuation != null) {
            result = new Continuation(continuation);
        }
        return result;
    }

    public ComponentProcessRequest getParentComponentProcessRequest() {
        // Finds the request whose workflow trace id equals the continuation's workflow id; with no
        // continuation it returns null without querying.
        ComponentProcessRequest result = null;

        Continuation continuation = getContinuation();
        if (continuation != null) {
            Criteria criteria = UDTxManagerLookup.get().getSession().createCriteria(ComponentProcessRequest.class);
            criteria.add(Restrictions.eq("metadata.workflowTraceId", getContinuation().getWorkflowId()));

            // Hibernate's uniqueResult gives null when no row matches and throws when more than
            // one does.
            result = (ComponentProcessRequest) criteria.uniqueResult();
        }

        return result;
    }

    @Override
    public boolean userCanExecute() {
        // The extra checks below run only when the base class already allows execution and the
        // request has no parent, so child requests depend on the base check alone.
        boolean result = super.userCanExecute();
        if (result == true) {
            if (parentRequest == null) {
                // need the "Run Component Processes" action to allow a normal component process.
                Application application = getEnvironment().getApplication();
                result = application.hasAction("Run Component Processes");

                // now, if you have Run Component Processes, but don't have Execute on the particular resource, deny.
                String resourceId = getPropSheet().getPropValue("resource.id");
                // An empty or missing resource.id skips the resource check and leaves the action
                // result as it is.
                if (result && !StringUtils.isEmpty(resourceId)) {
                    UUID id = UUID.fromString(resourceId);
                    try {
                        Resource resource = getResourceFactory().getResourceForId(id);
                        result = resource.hasExecute();
                    }
                    catch (SecurityException e) {
                        result = false;
                    }
                }

                // also check the agent
                if (result) {
                    // The agent is checked only while the result is still true, and an empty
                    // agent.id leaves it unchanged.
                    String agentId = getPropSheet().getPropValue("agent.id");
                    if (!StringUtils.isEmpty(agentId)) {
                        UUID id = UUID.fromString(agentId);
                        try {
                            Agent agent = getAgentFactory().getAgentForId(id);
                            result = agent.hasExecute();
                        }
                        catch (SecurityException e) {
                            result = false;
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void assertRead() {
        // Read access needs read on the component plus either read or execute on the resource.
        assertReadComponent();
        assertReadOrExecuteResource();
    }

    public void assertReadComponent() {
        component.assertRead();
    }

    public void assertReadAgent() {
        agent.assertRead();
    }

    public void assertReadResource() {
        resource.assertRead();
    }

    public void assertReadOrExecuteResource() {
        // allow if user has execute access on the resource, but not read access
        if (!(resource.hasExecute())) {
            assertReadResource();
        }
    }

    public boolean hasRead() {
        // Unlike assertRead, this accepts only read on the resource, not execute, and it ignores
        // the agent.
        Boolean hasRead = true;
        if (!component.hasRead()) {
            hasRead = false;
        }
        else if (!resource.hasRead()) {
            hasRead = false;
        }
        return hasRead;
    }

    /**
     * Each helper fetches its factory from FactoryLookup on every call rather than holding it in
     * the entity.
     */
    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }

    private AgentFactory getAgentFactory() {
        return FactoryLookup.getAgentFactory();
    }

    private ComponentProcessFactory getComponentProcessFactory() {
        return FactoryLookup.getComponentProcessFactory();
    }
}
