/*
 * Exports an assign-status step config together with its status and imports it back, finding the
 * status by whichever reference the XML carries. On export, the status is queued for export in the
 * same context and referenced by a named handle. On import, a named handle is resolved through
 * persistents the context has already mapped. Without one, the text of the status element is tried
 * as a name, first against stored statuses and then against objects imported earlier in this run.
 * A warning is recorded when no status matches.
 */
package com.torrotix.ubuild.domain.status;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.NamedHandle;
import com.torrotix.ubuild.domain.step.StepConfigXMLImporterExporter;
import com.torrotix.ubuild.domain.xml.XMLExportContext;
import com.torrotix.ubuild.domain.xml.XMLImportContext;
import com.torrotix.ubuild.exception.Severity;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;

public class AssignStatusStepConfigXMLImporterExporter extends
        StepConfigXMLImporterExporter {

    /**
     * @see com.torrotix.ubuild.domain.step.StepConfigXMLImporterExporter#doExport(java.lang.Object,
     *      java.lang.String, com.torrotix.ubuild.domain.xml.XMLExportContext)
     */
    public Element doExport(Object obj, String name, XMLExportContext context) {
        AssignStatusStepConfig stepConfig = (AssignStatusStepConfig) obj;

        Element e = super.doExport(stepConfig, name, context);

        Status status = stepConfig.getStatus();
        if (status != null) {
            // Queuing the status in the same export lets the importer resolve the handle written
            // below through lookupPersistent.
            context.addToExport(status, "status");
            e.appendChild(createNamedHandleElement(context, "status", status));
        }
        
        return e;
    }

    /**
     * @see com.torrotix.ubuild.domain.xml.XMLImporterExporter#doImport(org.w3c.dom.Element,
     *      com.torrotix.ubuild.domain.xml.XMLImportContext)
     */
    public AssignStatusStepConfig doImport(Element n, XMLImportContext context) {

        AssignStatusStepConfig stepConfig = 
            (AssignStatusStepConfig) super.doImport(n, context);

        try {
            Status status = null;
            String statusName = null;
            
            NamedHandle statusNamedHandle = 
                super.readNamedHandle(DOMUtils.getFirstChild(n, "status"));
            // A null named handle sends import down the name path, which reads the status
            // element's text as a plain name.
            if (statusNamedHandle != null) {
                Handle statusHandle = statusNamedHandle.toHandle();
                status = (Status) context.lookupPersistent(statusHandle);
            } 
            else {
                statusName = DOMUtils.getFirstChildText(n, "status");
                // Blank names skip both lookups, since StatusFactory.restoreForName rejects blank
                // names through Validate.
                if (StringUtils.isNotBlank(statusName)) {
                    status = StatusFactory.getInstance()
                                          .restoreForName(statusName);
                    
                    if (status == null) {
                        // This scan covers statuses imported earlier in the same run that
                        // restoreForName did not return; the first Status whose name equals the
                        // text exactly is used.
                        for (Object importedObject : context.getImportedObjects()) {
                            if (importedObject instanceof Status) {
                                Status importedStatus = (Status) importedObject;
                                if (statusName.equals(importedStatus.getName())) {
                                    status = importedStatus;
                                    break;
                                }
                            }                            
                        }
                    }
                } 
                
                // Only the name path records a warning; on the handle path, a lookup that returns
                // null sets the null status without one.
                if (status == null) {
                    context.addProcessResult(
                        "Assign status step could not find the status to be assigned: " + statusName,
                        Severity.WARN);
                }
            }
          
            // This runs even when no status was found, so the import still completes with whatever
            // setStatus keeps for null.
            stepConfig.setStatus(status);
        } 
        catch (Exception ex) {
            // doImport declares no checked exceptions, so lookup failures are wrapped in a
            // RuntimeException.
            throw new RuntimeException(ex);
        }

        return stepConfig;
    }
}
