/*
 * Writes and reads a small "workflow" element holding only the quiet-period flag and the
 * success-report time type and count, with unmarshal also accepting a max-user-preflight-builds
 * value. marshal returns null for a null workflow; unmarshal returns null for a null element and
 * otherwise builds a fresh Workflow, assigning fields directly only for the child elements that
 * are present. Any parse failure during unmarshal is rethrown as a MarshallingException.
 */
package com.torrotix.ubuild.domain.workflow;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.ubuild.domain.persistent.MarshallingException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WorkflowXMLMarshaller extends AbstractXMLMarshaller<Workflow> {
    /**
     * Tag name of the root element that marshal creates.
     */
    protected static final String ME = "workflow";
    
    protected static final String AGENT_POOLS = "server-groups";
    protected static final String SKIP_QUIET_PERIOD = "skip-quiet-period";
    protected static final String MAX_USER_PREFLIGHT_BUILDS = "max-user-preflight-builds";
    protected static final String SUCCESS_REPORT_TIME_TYPE = "success-report-time-type";
    protected static final String SUCCESS_REPORT_TIME_NUM = "success-report-time-num";
    

    @Override
    public Element marshal(Workflow workflow, Document doc) throws MarshallingException {
        Element result = null;
        
        //these are the specific parts of the workflow we are persisting
        if (workflow != null) {
            result = doc.createElement(ME);
            
            Element skipQuietPeriodElement = doc.createElement(SKIP_QUIET_PERIOD);
            // String.valueOf writes "true" or "false", which Boolean.valueOf reads back in
            // unmarshal.
            skipQuietPeriodElement.appendChild(doc.createTextNode(String.valueOf(workflow.isSkippingQuietPeriod())));
            result.appendChild(skipQuietPeriodElement);
            
            Element successReportTimeTypeElement = doc.createElement(SUCCESS_REPORT_TIME_TYPE);
            // Written as the enum constant's text so that ProcessSuccessReportTimeTypeEnum.valueOf
            // can parse it in unmarshal.
            successReportTimeTypeElement.appendChild(doc.createTextNode(String.valueOf(workflow.getSuccessReportTimeType())));
            result.appendChild(successReportTimeTypeElement);
            
            Element successReportTimeNumElement = doc.createElement(SUCCESS_REPORT_TIME_NUM);
            successReportTimeNumElement.appendChild(doc.createTextNode(String.valueOf(workflow.getSuccessReportTimeNum())));
            result.appendChild(successReportTimeNumElement);
        }
        
        return result;
    }

    @Override
    public Workflow unmarshal(Element element) throws MarshallingException {
        Workflow result = null;
        
        try {
            if (element != null) {
                // Built with the no-argument constructor, so only the fields assigned below come
                // from the XML and all others keep their defaults.
                result = new Workflow();
            
                Element skipQuietPeriodElement = DOMUtils.getFirstChild(element, SKIP_QUIET_PERIOD);
                if (skipQuietPeriodElement != null) {
                    // Boolean.valueOf gives true only for "true" in any letter case; any other
                    // text, such as "yes", gives false.
                    result.skippingQuietPeriod = Boolean.valueOf(DOMUtils.getChildText(skipQuietPeriodElement));
                }
                
                Element maxUserPreflightBuilds = DOMUtils.getFirstChild(element, MAX_USER_PREFLIGHT_BUILDS);
                if (maxUserPreflightBuilds != null) {
                    // Non-numeric text makes Integer.valueOf throw; the catch below turns that
                    // into a MarshallingException.
                    result.maxUserPreflightBuilds = Integer.valueOf(DOMUtils.getChildText(maxUserPreflightBuilds));
                }
                
                Element successReportTimeTypeElement = DOMUtils.getFirstChild(element, SUCCESS_REPORT_TIME_TYPE);
                if (successReportTimeTypeElement != null) {
                    // valueOf throws IllegalArgumentException when the text matches no constant
                    // name, so an unknown type fails the whole unmarshal.
                    result.successReportTimeType = ProcessSuccessReportTimeTypeEnum.valueOf(
                            DOMUtils.getChildText(successReportTimeTypeElement));
                }
                
                Element successReportTimeNumElement = DOMUtils.getFirstChild(element, SUCCESS_REPORT_TIME_NUM);
                if (successReportTimeNumElement != null) {
                    result.successReportTimeNum = Integer.valueOf(
                            DOMUtils.getChildText(successReportTimeNumElement));
                }
            }
        }
        catch (Exception e) {
            // Every failure is wrapped with its cause kept, so callers only need to handle
            // MarshallingException.
            throw new MarshallingException(e);
        }
        
        return result;
    }

}
