/*
 * Converts a workflow definition to and from XML, including its job entries and the directed arcs
 * between them. Export writes the name and description, then each job entry inline through its own
 * importer/exporter, then each arc as a pair of handles. Import matches on name. If a definition
 * with that name already exists, the existing definition is mapped and returned unchanged.
 * Otherwise a new one is built: job entries are imported first so that their exported handles
 * resolve when the arcs are rebuilt into the graph, and the definition is stored.
 */
package com.torrotix.ubuild.domain.workflow;

import com.torrotix.commons.graph.Graph;
import com.torrotix.commons.graph.Vertex;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.xml.XMLExportContext;
import com.torrotix.ubuild.domain.xml.XMLImportContext;
import com.torrotix.ubuild.domain.xml.XMLImporterExporter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WorkflowDefinitionXMLImporterExporter extends XMLImporterExporter {

    private static final int CURRENT_VERSION = 4;

    /**
     * @see com.torrotix.ubuild.domain.xml.XMLImporterExporter
     *      #doExport(java.lang.Object, java.lang.String,
     *      com.torrotix.ubuild.domain.xml.XMLExportContext)
     */
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        Document doc = context.getDocument();
        WorkflowDefinition workflowDef = (WorkflowDefinition) obj;

        // The element is tagged with CURRENT_VERSION (4).
        Element element = createPersistentElement(workflowDef, context, name,
                CURRENT_VERSION);
        context.markAsExported(workflowDef);

        element.appendChild(createTextElement(context, "name",
                workflowDef.getName()));

        element.appendChild(createTextElement(context, "description",
                workflowDef.getDescription()));

        Element wdJobConfigsElement = doc
                .createElement("workflow-definition-job-configs");
        // Entries are exported in array order, and each one registers itself so the arc handles
        // below can refer to it.
        for (WorkflowDefinitionJobConfig wfDefJobConfig : workflowDef.getWorkflowJobConfigArray()) {
            wdJobConfigsElement.appendChild(exportXML(wfDefJobConfig,
                    "workflow-definition-job-config", context));
        }
        element.appendChild(wdJobConfigsElement);

        Element arcsElement = doc.createElement("arcs");
        // Each arc becomes an arc element holding only "to" and "from" handles. Import reads them
        // by name, so their order inside the element does not matter.
        for (Graph.Arc<WorkflowDefinitionJobConfig> arc : workflowDef.getWorkflowJobConfigGraph()
                .getArcSet()) {
            Vertex<WorkflowDefinitionJobConfig> fromVertex = arc.getFrom();
            WorkflowDefinitionJobConfig fromJob = fromVertex.getData();
            Vertex<WorkflowDefinitionJobConfig> toVertex = arc.getTo();
            WorkflowDefinitionJobConfig toJob = toVertex.getData();

            Element arcElement = doc.createElement("arc");
            arcElement.appendChild(createHandleElement(context, "to", toJob));
            arcElement.appendChild(createHandleElement(context, "from",
                    fromJob));

            arcsElement.appendChild(arcElement);
        }
        element.appendChild(arcsElement);

        return element;
    }

    /**
     * @see com.torrotix.ubuild.domain.xml.XMLImporterExporter
     *      #doImport(org.w3c.dom.Element,
     *      com.torrotix.ubuild.domain.xml.XMLImportContext)
     */
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        getPersistentVersion(element);

        WorkflowDefinition workflowDef = null;
        try {
            String name = DOMUtils.getFirstChildText(element, "name");
            // The name is the identity key: any existing definition with the same name takes
            // priority over the XML content.
            workflowDef = WorkflowDefinitionFactory.getInstance().restoreForName(name);

            Long id = this.getPersistentId(element);

            // workflow definition exists
            if (workflowDef != null) {

                Handle newWorkflowDefHandle = new Handle(workflowDef);
                Handle oldWorkflowDefHandle = new Handle(WorkflowDefinition.class, id);
                context.mapHandle(oldWorkflowDefHandle, newWorkflowDefHandle);
                context.mapPersistent(oldWorkflowDefHandle, workflowDef);

                return workflowDef;

            }

            // workflow definition does not exist 
            workflowDef = new WorkflowDefinition(name);

            // The new definition is mapped before any children are imported, so lookups of its
            // exported handle during child imports find it.
            Handle newWorkflowDefHandle = new Handle(workflowDef);
            Handle oldWorkflowDefHandle = new Handle(WorkflowDefinition.class, id);
            context.mapHandle(oldWorkflowDefHandle, newWorkflowDefHandle);
            context.mapPersistent(oldWorkflowDefHandle, workflowDef);

            workflowDef.setName(name);

            workflowDef.setDescription(DOMUtils.getFirstChildText(
                    element, "description"));

            // The export code never writes a "job-configs" section, but when one is present each
            // job-config is imported for its side effects. Results are discarded, and later handle
            // lookups find them.
            Element jobConfigsElement = DOMUtils.getFirstChild(element,
                    "job-configs");
            if (jobConfigsElement != null) {
                Element[] jobConfigElements = DOMUtils.
                        getChildElementArray(jobConfigsElement, "job-config");
                for (Element jobConfigElement : jobConfigElements) {
                    importXML(jobConfigElement, context);
                }
            }

            Element wfDefJobConfigsElement = DOMUtils.getFirstChild(element,
                    "workflow-definition-job-configs");
            if (wfDefJobConfigsElement != null) {
                Element[] wfDefJobConfigElements = DOMUtils.getChildElementArray(
                        wfDefJobConfigsElement, "workflow-definition-job-config");
                for (Element wfDefJobConfigElement : wfDefJobConfigElements) {
                    // The job-config importer maps each entry's exported id, which the arc loop
                    // below depends on.
                    WorkflowDefinitionJobConfig wfDefJobConfig = (WorkflowDefinitionJobConfig) importXML(wfDefJobConfigElement, context);
                    wfDefJobConfig.setWorkflowDefinition(workflowDef);

                    // rebuild graph
                    workflowDef.getWorkflowJobConfigGraph().createVertex(wfDefJobConfig);
                }
            }

            Element arcsElement = DOMUtils.getFirstChild(element, "arcs");
            if (arcsElement != null) {
                Element[] arcElements = DOMUtils.getChildElementArray(
                        arcsElement, "arc");

                // Arcs must be processed after all entries are imported, because each endpoint is
                // found by looking up its exported handle in the context.
                for (int i = 0; i < arcElements.length; i++) {
                    Element fromJobElement = DOMUtils.getFirstChild(
                            arcElements[i], "from");
                    Handle oldFromJobHandle = readHandle(fromJobElement);
                    WorkflowDefinitionJobConfig fromWfDefJobConfig = null;

                    Element toJobElement = DOMUtils.getFirstChild(
                            arcElements[i], "to");
                    Handle oldToJobHandle = readHandle(toJobElement);
                    WorkflowDefinitionJobConfig toWfDefJobConfig = null;

                    // what if these come back null?
                    fromWfDefJobConfig = (WorkflowDefinitionJobConfig) context
                            .lookupPersistent(oldFromJobHandle);
                    toWfDefJobConfig = (WorkflowDefinitionJobConfig) context
                            .lookupPersistent(oldToJobHandle);

                    // The arc runs from the "from" entry to the "to" entry, keeping the direction
                    // that export recorded.
                    workflowDef.getWorkflowJobConfigGraph().addArc(
                            fromWfDefJobConfig, toWfDefJobConfig);
                }
            }
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }

        // Reached only for a newly created definition; the existing-name branch returned earlier
        // without storing.
        workflowDef.store();
        return workflowDef;
    }
}
