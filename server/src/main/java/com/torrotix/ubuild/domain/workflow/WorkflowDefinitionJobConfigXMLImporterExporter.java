/*
 * Converts one workflow job entry, a job config placed inside a workflow definition, to and from
 * an XML element. Export writes the entry's own settings inline, and writes only handles for the
 * job config, the pre-condition script and any work dir script after queuing those objects on the
 * export context. Import resolves those handles through the import context, so the referenced
 * objects must already be imported. It then registers the entry under its exported id and stores
 * it. The workflow definition importer relies on that registration to rebuild arcs between
 * entries.
 */
package com.torrotix.ubuild.domain.workflow;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.agentfilter.AgentFilter;
import com.torrotix.ubuild.domain.jobconfig.JobConfig;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.script.job.JobPreConditionScript;
import com.torrotix.ubuild.domain.script.job.JobPreConditionScriptFactory;
import com.torrotix.ubuild.domain.workdir.WorkDirScript;
import com.torrotix.ubuild.domain.xml.XMLExportContext;
import com.torrotix.ubuild.domain.xml.XMLImportContext;
import com.torrotix.ubuild.domain.xml.XMLImporterExporter;

import org.w3c.dom.Element;

public class WorkflowDefinitionJobConfigXMLImporterExporter extends XMLImporterExporter {

    private static final int CURRENT_VERSION = 1;

    /*
     * (non-Javadoc)
     * @see com.torrotix.ubuild.domain.xml.XMLImporterExporter#doExport(java.lang.Object, java.lang.String,
     * com.torrotix.ubuild.domain.xml.XMLExportContext)
     */
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        context.getDocument();
        WorkflowDefinitionJobConfig wfDefJobConfig = (WorkflowDefinitionJobConfig) obj;

        // The element is tagged with CURRENT_VERSION (1) and the entry is marked exported before
        // its references are queued.
        Element element = createPersistentElement(wfDefJobConfig, context, name, CURRENT_VERSION);
        context.markAsExported(wfDefJobConfig);

        JobConfig jobConfig = wfDefJobConfig.getJobConfig();
        // The job config itself is written elsewhere by the context; only its handle goes inside
        // this element.
        context.addToExport(jobConfig, "job-config");
        element.appendChild(createHandleElement(context, "job-config", jobConfig));

        JobPreConditionScript preCondition = wfDefJobConfig.getJobPreConditionScript();
        context.addToExport(preCondition, "pre-condition");
        element.appendChild(createHandleElement(context, "pre-condition", preCondition));

        // This flag is written only when true, so on import an absent element leaves the
        // constructor's default.
        if (wfDefJobConfig.isAgentless()) {
            element.appendChild(createTextElement(context, "no-agent", "true"));
        }

        AgentFilter filter = wfDefJobConfig.getJobAgentFilter();
        if (filter != null) {
            element.appendChild(exportXML(filter, "agent-filter", context));
        }

        String agentProp = wfDefJobConfig.getAgentProp();
        if (agentProp != null) {
            element.appendChild(createTextElement(context, "agent-prop", agentProp));
        }

        // The three work dir and lock flags are always written, as the text "true" or "false".
        element.appendChild(createTextElement(context, "lock-for-workflow",
            String.valueOf(wfDefJobConfig.isJobLockForWorkflow())));

        element.appendChild(createTextElement(context, "use-parent-work-dir",
            String.valueOf(wfDefJobConfig.isJobUsingParentWorkDir())));

        element.appendChild(createTextElement(context, "use-source-work-dir",
            String.valueOf(wfDefJobConfig.isJobUsingSourceWorkDirScript())));

        // Written only when present; import leaves the script unset if this element is missing.
        WorkDirScript workDirScript = wfDefJobConfig.getJobWorkDirScript();
        if (workDirScript != null) {
            context.addToExport(workDirScript, "work-dir-script");
            element.appendChild(createHandleElement(context, "work-dir-script", workDirScript));
        }

        JobIterationPlan itrPlan = wfDefJobConfig.getJobIterationPlan();
        if (itrPlan != null) {
            // Agent filter and iteration plan are nested inline via exportXML, unlike the
            // handle-only references above.
            element.appendChild(exportXML(itrPlan, "iteration-plan", context));
        }
        
        element.appendChild(createTextElement(context, "inactive", String.valueOf(wfDefJobConfig.isInactive())));

        return element;
    }

    /*
     * (non-Javadoc)
     * @see com.torrotix.ubuild.domain.xml.XMLImporterExporter#doImport(org.w3c.dom.Element,
     * com.torrotix.ubuild.domain.xml.XMLImportContext)
     */
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        // Fields whose elements are absent keep whatever this constructor sets.
        WorkflowDefinitionJobConfig wfDefJobConfig = new WorkflowDefinitionJobConfig(true);
        try {
            Element jobConfigElement = DOMUtils.getFirstChild(element, "job-config");
            Handle jobConfigHandle = readHandle(jobConfigElement);
            // The handle holds the exported id and is resolved through the context, so the job
            // config must have been imported before this entry.
            JobConfig jobConfig = (JobConfig) context.lookupPersistent(jobConfigHandle);
            // A job config is required: a missing or unresolved reference aborts the whole import.
            if (jobConfig == null) {
                throw new RuntimeException("Job config not found during import of workflow. Missing job "
                        + jobConfigHandle.getId());
            }
            wfDefJobConfig.setJobConfig(jobConfig);

            // Pre-condition (optional)
            Element preConditionElement = DOMUtils.getFirstChild(element, "pre-condition");
            if (preConditionElement != null) {
                Handle oldPreConditionHandle = super.readHandle(preConditionElement);
                JobPreConditionScript preCondition =
                        (JobPreConditionScript) context.lookupPersistent(oldPreConditionHandle);
                wfDefJobConfig.setJobPreConditionScript(preCondition);
            }
            else {
                // With no pre-condition element, the factory's default script is used instead of
                // leaving the field unset.
                wfDefJobConfig.setJobPreConditionScript(JobPreConditionScriptFactory.getInstance().restoreDefault());
            }

            // Agent filter (optional)
            Element agentFilterElement = DOMUtils.getFirstChild(element, "agent-filter");
            if (agentFilterElement != null) {
                // The nested element carries its own type, so the generic importXML dispatches it
                // to the matching importer.
                AgentFilter filter = (AgentFilter) importXML(agentFilterElement, context);
                wfDefJobConfig.setJobAgentFilter(filter);
            }

            // Agent prop (optional)
            Element agentPropElement = DOMUtils.getFirstChild(element, "agent-prop");
            if (agentPropElement != null) {
                String agentProp = DOMUtils.getChildText(agentPropElement);
                wfDefJobConfig.setAgentProp(agentProp);
            }

            // Is job a lock job?
            Element lockForWorkflowElement = DOMUtils.getFirstChild(element, "lock-for-workflow");
            if (lockForWorkflowElement != null) {
                // Boolean.valueOf gives true only for the text "true" in any case; anything else,
                // including missing text, gives false.
                boolean lockForWorkflow = Boolean.valueOf(DOMUtils.getChildText(lockForWorkflowElement));
                wfDefJobConfig.setJobLockForWorkflow(lockForWorkflow);
            }

            // Use parent work dir
            Element useParentWorkDirElement = DOMUtils.getFirstChild(element, "use-parent-work-dir");
            if (useParentWorkDirElement != null) {
                boolean useParentWorkDir = Boolean.valueOf(DOMUtils.getChildText(useParentWorkDirElement));
                wfDefJobConfig.setJobUsingParentWorkDir(useParentWorkDir);
            }

            // Use source work dir
            Element useSourceWorkDirElement = DOMUtils.getFirstChild(element, "use-source-work-dir");
            if (useSourceWorkDirElement != null) {
                boolean useSourceWorkDir = Boolean.valueOf(DOMUtils.getChildText(useSourceWorkDirElement));
                wfDefJobConfig.setJobUsingSourceWorkDirScript(useSourceWorkDir);
            }

            // Work dir script
            Element workDirScriptElement = DOMUtils.getFirstChild(element, "work-dir-script");
            if (workDirScriptElement != null) {
                Handle oldWorkDirScriptHandle = readHandle(workDirScriptElement);
                // Unlike the job config, an unresolved work dir script is not checked and is set
                // as returned.
                WorkDirScript workDirScript = (WorkDirScript) context.lookupPersistent(oldWorkDirScriptHandle);
                wfDefJobConfig.setJobWorkDirScript(workDirScript);
            }

            // Iteration plan
            Element itrPlanElement = DOMUtils.getFirstChild(element, "iteration-plan");
            if (itrPlanElement != null) {
                JobIterationPlan itrPlan = (JobIterationPlan) importXML(itrPlanElement, context);
                wfDefJobConfig.setJobIterationPlan(itrPlan);
            }

            // Is job not tied to agent
            Element noAgentElement = DOMUtils.getFirstChild(element, "no-agent");
            if (noAgentElement != null) {
                boolean noAgent = Boolean.valueOf(DOMUtils.getChildText(noAgentElement));
                wfDefJobConfig.setAgentless(noAgent);
            }
            
            Element inactiveElement = DOMUtils.getFirstChild(element, "inactive");
            if (inactiveElement != null) {
            	boolean inactive = Boolean.valueOf(DOMUtils.getChildText(inactiveElement));
            	wfDefJobConfig.setInactive(inactive);
            }

            // The old handle is built from the exported id, and the new handle from the freshly
            // created object. Mapping both lets later lookups in the same import, such as arc
            // endpoints, resolve to this instance.
            Long id = this.getPersistentId(element);
            Handle newWfDefJobConfigHandle = new Handle(wfDefJobConfig);
            Handle oldWfDefJobConfigHandle = new Handle(WorkflowDefinitionJobConfig.class, id);
            context.mapHandle(oldWfDefJobConfigHandle, newWfDefJobConfigHandle);
            context.mapPersistent(oldWfDefJobConfigHandle, wfDefJobConfig);
        }
        catch (RuntimeException e) {
            // Runtime exceptions pass through unchanged, while checked exceptions are wrapped so
            // the method signature needs no throws clause.
            throw e;
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }

        // Stored only after every field is set and the handle mapping is registered.
        wfDefJobConfig.store();

        return wfDefJobConfig;
    }

}
