/*
 * Extends the base step-config XML mapping with the changelog start-point settings. Export writes
 * only the first start option present, checked in this order: date, date script, status handle,
 * status script. It then writes the stamp pattern if one is set. Import reads the elements back,
 * applies the first one present in the same order and then sets the stamp pattern. Dates use the
 * pattern "MM/dd/yyyy HH:mm:ss" in the JVM's default time zone on both sides.
 */
package com.torrotix.ubuild.domain.source.plugin;

import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.status.Status;
import com.torrotix.ubuild.domain.step.StepConfigXMLImporterExporter;
import com.torrotix.ubuild.domain.xml.XMLExportContext;
import com.torrotix.ubuild.domain.xml.XMLImportContext;

import java.text.SimpleDateFormat;

import org.w3c.dom.Element;

public class GetChangelogSourcePluginMetaStepConfigXMLImporterExporter
    extends StepConfigXMLImporterExporter {

    /**
     * @see com.torrotix.ubuild.domain.step.StepConfigXMLImporterExporter#doExport(java.lang.Object, java.lang.String, com.torrotix.ubuild.domain.xml.XMLExportContext)
     */
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        GetChangelogSourcePluginMetaStepConfig stepConfig = 
            (GetChangelogSourcePluginMetaStepConfig)obj;
        context.getDocument();
        
        // The base exporter builds the element and writes the common step attributes; this method
        // only appends children to it.
        Element element =
            super.doExport(stepConfig, name, context);

        // Only one start option is written, matching the setters' rule that at most one is set.
        if (stepConfig.getStartDate() != null) {
            SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            element.appendChild(createTextElement(context, "start-date",
                    df.format(stepConfig.getStartDate())));
        }
        else if (!StringUtil.isEmpty(stepConfig.getStartDateScript())) {
            element.appendChild(createTextElement(context, "start-date-script",
                    stepConfig.getStartDateScript()));
        }
        else if (stepConfig.getStartStatus() != null) {
            element.appendChild(createHandleElement(context, "start-status",
                    stepConfig.getStartStatus()));
        }
        else if (!StringUtil.isEmpty(stepConfig.getStartStatusScript())) {
            element.appendChild(createTextElement(context, "start-status-script",
                    stepConfig.getStartStatusScript()));
        }
        
        // A null pattern writes no element; on import its absence yields a null pattern.
        if (stepConfig.getStartStampPattern() != null) {
            element.appendChild(createTextElement(context, "start-stamp-pattern",
                    stepConfig.getStartStampPattern()));
        }
        
        return element;
    }
    
    /**
     * @see com.torrotix.ubuild.domain.step.StepConfigXMLImporterExporter#doImport(org.w3c.dom.Element, com.torrotix.ubuild.domain.xml.XMLImportContext)
     */
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        @SuppressWarnings("unused")
        String clazz = getPersistentClass(element);
        @SuppressWarnings("unused")
        int version = getPersistentVersion(element);
        
        // The base importer creates the config and fills its common attributes; it is cast to this
        // type here.
        GetChangelogSourcePluginMetaStepConfig stepConfig =
            (GetChangelogSourcePluginMetaStepConfig)super.doImport(element, context);
        
        try {
            String startDate = 
                DOMUtils.getFirstChildText(element, "start-date");
            String startDateScript = 
                DOMUtils.getFirstChildText(element, "start-date-script");
            Element startStatusElement = 
                DOMUtils.getFirstChild(element, "start-status");
            String startStatusScript =  
                DOMUtils.getFirstChildText(element, "start-status-script");
            String startStampPattern = 
                DOMUtils.getFirstChildText(element, "start-stamp-pattern");

            // The checks follow export order, so at most one start option is applied and the
            // setters' exclusivity checks are not triggered on the new config.
            if (!StringUtil.isEmpty(startDate)) {
                SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                // Parsing uses the same pattern as export; text that does not match throws a
                // ParseException, which the catch below wraps.
                stepConfig.setStartDate(df.parse(startDate));
            }
            else if (!StringUtil.isEmpty(startDateScript)) {
                stepConfig.setStartDateScript(startDateScript);
            }
            else if (startStatusElement != null) {
                Handle oldStartStatusHandle = readHandle(startStatusElement);
                Status status = 
                    (Status) context.lookupPersistent(oldStartStatusHandle);
                stepConfig.setStartStatus(status);
            }
            else if (!StringUtil.isEmpty(startStatusScript)) {
                stepConfig.setStartStatusScript(startStatusScript);
            }
            
            // Called even when the element is missing, which passes null; the setter marks the
            // config dirty only if the value differs.
            stepConfig.setStartStampPattern(startStampPattern);
            
        }
        catch (Exception e) {
            // All failures, including date parse errors, are rethrown as RuntimeException.
            throw new RuntimeException(e);
        }
        
        return stepConfig;
    }
}
