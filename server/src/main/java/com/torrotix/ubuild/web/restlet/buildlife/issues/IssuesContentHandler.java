/*
 * Collects issue rows from a SAX parse of an issues document for one build life. startElement
 * checks each issue's id, issue-tracker and change-id attributes, then builds one row per
 * comma-separated change id, filled with that change set's values. endElement copies the text
 * gathered by characters into the current issue's fields; when an issue closes, it completes its
 * rows and fans out property rows. Rows from all issues accumulate in the same two lists. The
 * caller parses, reads both lists through the getters, then may call clearState.
 */
package com.torrotix.ubuild.web.restlet.buildlife.issues;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.reporting.ReportingValuesHelper;
import com.torrotix.ubuild.reporting.sourcechange.ChangeSet;
import com.torrotix.ubuild.reporting.sourcechange.SourceChangeReportingFactory;
import com.torrotix.ubuild.web.restlet.AbstractDefaultHandler;
import com.torrotix.ureport.Values;
import com.torrotix.ureport.ValuesList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SAX handler that turns an uploaded issues document into two row lists. One list has a row per
 * issue and change id. The other has a row per issue property and change id, holding that
 * property's name and value plus all of its issue's values.
 */
public class IssuesContentHandler extends AbstractDefaultHandler {
    private static final Logger log = Logger.getLogger(IssuesContentHandler.class);

    private final BuildLife buildLife;
    /**
     * Replaced at every element start, so on a closing leaf element it holds just that element's
     * text.
     */
    private StringBuilder sb;

    private String name;
    private String type;
    private String url;
    private String description;
    private String owner;
    private String status;

    /**
     * Created only when an issues element opens, so getIssuesList returns null for a document
     * without one.
     */
    private ValuesList issuesList;
    /**
     * Reused as the row under construction in startElement; endElement iterates with its own
     * variable.
     */
    private Values issueValues;
    /**
     * One row per change id of the current issue, held until the issue closes so the text fields
     * read later can be added.
     */
    private List<Values> changeValuesList;

    private String propName;
    private String propValue;
    private Properties issueProperties;

    /**
     * Created once with the handler; unlike issuesList, an issues element does not replace it.
     */
    private ValuesList propertyValuesList = new ValuesList();

    /**
     * Tells endElement whether a name or value element belongs to a property or to the issue
     * itself.
     */
    private boolean property = false; //if in the process of an issue property
    
    public IssuesContentHandler(BuildLife buildLife) {
        this.buildLife = buildLife;
    }
    
    @Override
    public void startElement(String ns, String localName, String qName, Attributes attributes) 
            throws SAXException {
        if ("issues".equals(qName)) {
            issuesList = new ValuesList();
        }
        else if ("issue".equals(qName)) {
            // Resetting the text fields keeps a previous issue's values from leaking in: an issue
            // with no owner element gets a null owner, not the prior issue's.
            issueValues = new Values();
            issueProperties = new Properties();
            changeValuesList = new ArrayList<Values>();
            name = null;
            type = null;
            url = null;
            description = null;
            owner = null;
            status = null;

            //get id
            String issueId = attributes.getValue("id");
            if (StringUtils.isBlank(issueId)) {
                throw new SAXException(TranslateMessage.translate("IssueIdRequiredException"));
            }

            //get issue tracker 
            String issueTrackerName = attributes.getValue("issue-tracker");
            if (StringUtils.isBlank(issueTrackerName)) {
                throw new SAXException(TranslateMessage.translate("IssueTrackerRequiredException"));
            }

            //get the change set IDs
            String changeSetId = attributes.getValue("change-id");
            if (StringUtils.isBlank(changeSetId)) {
                throw new SAXException(TranslateMessage.translate("IssueChangeIdRequiredException"));
            }

            //add the issue and change set values for each change ID
            for (String id : changeSetId.split(",")) {
                // A fresh map per change id keeps rows for different change sets independent.
                issueValues = new Values();
                issueValues.put("ISSUE.ISSUE_ID", issueId);
                issueValues.put("ISSUE.ISSUE_TRACKER.NAME", issueTrackerName);

                //add last date and last time
                Calendar lastDateTime = Calendar.getInstance();
                ReportingValuesHelper helper = new ReportingValuesHelper();
                
                helper.addDateToValues(issueValues, lastDateTime, "ISSUE.LAST_DATE");
                helper.addTimeToValues(issueValues, lastDateTime, "ISSUE.LAST_TIME");
                
                //change set
                ChangeSet changeSet = SourceChangeReportingFactory.getInstance()
                        .getBuildLifeChangeSetForId(buildLife.getId().toString(), id);
                // A change id with no change set in this build life aborts the whole parse with a
                // RuntimeException rather than a SAXException.
                if (changeSet == null) {
                    throw new RuntimeException(TranslateMessage.translate("ChangeSetNotFoundForException", id));
                }
                Values changeSetValues = helper.getChangeSetValues(changeSet, "CHANGE_SET");
                issueValues.putAll(changeSetValues);                
                // Rows wait here and enter issuesList only when the issue element closes.
                changeValuesList.add(issueValues);
            }
        }
        else if ("properties".equals(qName)) {
            property = true;
        }
        else if ("property".equals(qName)) {
            // Reset so a property lacking a name or value element does not reuse the previous
            // property's.
            propName = null;
            propValue = null;
        }
        
        // Runs for every element, handled or not, so text is never carried across tags.
        sb = new StringBuilder();
    }

    @Override
    public void endElement(String ns, String localName, String qName) throws SAXException {
        if ("name".equals(qName)) {
            // The same name tag serves issue and property; the flag decides which field receives
            // it.
            if (property) {
                propName = sb.toString();
            }
            else {
                name = sb.toString();
            }
        }
        else if ("type".equals(qName)) {
            type = sb.toString();
        }
        else if ("status".equals(qName)) {
            status = sb.toString();
        }
        else if ("owner".equals(qName)) {
            owner = sb.toString();
        }
        else if ("description".equals(qName)) {
            description = sb.toString();
        }
        else if ("url".equals(qName)) {
            url = sb.toString();
        }
        else if ("issue".equals(qName)) {
            // All six text fields are put on every row of the issue, null ones included for absent
            // elements.
            for (Values issueValues : changeValuesList) {
                //enter the issue values
                issueValues.put("ISSUE.NAME", StringUtil.trimToLength(name, 512));
                issueValues.put("ISSUE.TYPE", type);
                issueValues.put("ISSUE.STATUS", status);
                issueValues.put("ISSUE.OWNER", owner);
                issueValues.put("ISSUE.DESCRIPTION", description);
                issueValues.put("ISSUE.URL", url);
                issuesList.add(issueValues);
            
                Values propVal = null;
            
                //enter the issue custom properties
                for (Enumeration<?> propNames = issueProperties.propertyNames(); propNames.hasMoreElements();) {
                    String propName = (String)propNames.nextElement();
                    String propValue = (String)issueProperties.get(propName);
                
                    propVal = new Values();
                    propVal.put("PROP_NAME", propName);
                    propVal.put("PROP_VALUE", propValue);
                    // Copied in after the property pair, so each property row repeats every column
                    // of its issue row.
                    propVal.putAll(issueValues);
                
                    propertyValuesList.add(propVal);
                }
            }
        }
        else if ("value".equals(qName)) {
            // A value element outside properties is ignored.
            if (property) {
                propValue = sb.toString();
            }
        }
        else if ("properties".equals(qName)) {
            property = false;
        }
        else if ("property".equals(qName)) {
            // Properties rejects a null key or value with NullPointerException, and a repeated
            // name overwrites the earlier value, so only the last one yields rows.
            issueProperties.setProperty(propName, propValue);
        }
    }

    @Override
    public void characters(char[] chars, int start, int length) throws SAXException {
        // SAX may deliver one text node in several chunks, so text is appended rather than
        // assigned.
        sb.append(chars, start, length);
    }
    
    //
    // get Methods
    //
    
    public ValuesList getIssuesList() {
        return issuesList;
    }
    
    public ValuesList getPropertyValuesList() {
        // Never null, since the list is created with the handler.
        return propertyValuesList;
    }

    //
    // Miscellaneous Methods
    //

    @Override
    public void clearState() {
        // Empties both row lists in place, so lists obtained from the getters beforehand are
        // emptied too.
        sb = null;

        issuesList.clear();
        issueValues = null;

        this.name = null;
        this.type = null;
        this.url = null;
        this.description = null;
        this.owner = null;
        this.status = null;
        
        propName = null;
        propValue = null;
        issueProperties = null;
        property = false;
        
        propertyValuesList.clear();
    }
}
