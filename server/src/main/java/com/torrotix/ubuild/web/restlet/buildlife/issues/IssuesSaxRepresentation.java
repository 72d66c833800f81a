/*
 * Writes a list of issues as text/xml. The issues element carries the supplied date; each issue
 * becomes an element with id and issue-tracker attributes, holding name, type, status, owner and
 * description, a properties list of name/value pairs, and a url. Any failure while writing is
 * rethrown as an IOException with a translated message.
 */
package com.torrotix.ubuild.web.restlet.buildlife.issues;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.reporting.issue.Issue;
import com.torrotix.ubuild.reporting.issue.IssueProperty;

import java.io.IOException;
import java.util.Date;

import org.restlet.data.MediaType;
import org.restlet.ext.xml.SaxRepresentation;
import org.restlet.ext.xml.XmlWriter;
import org.xml.sax.helpers.AttributesImpl;

public class IssuesSaxRepresentation extends SaxRepresentation {
    private final Date date;
    private final Issue[] issues;

    public IssuesSaxRepresentation(Issue[] issues, Date date) {
        super(MediaType.TEXT_XML);
        // The array is stored as given, not copied.
        this.issues = issues;
        this.date = date;
    }

    @Override
    public void write(XmlWriter writer) throws IOException {
        try {
            writer.startDocument();

            //writes the issues information
            AttributesImpl issuesAttribs = new AttributesImpl();
            // Uses Date.toString output, not an ISO timestamp.
            addAttribute(issuesAttribs, "date", getDate().toString());
            writer.startElement(null, "issues", null, issuesAttribs);

            for (Issue issue : getIssues()) {
                AttributesImpl issueAttribs = new AttributesImpl();
                addAttribute(issueAttribs, "id", issue.getIssueId());
                addAttribute(issueAttribs, "issue-tracker", issue.getIssueTracker().getName());

                writer.startElement(null, "issue", null, issueAttribs);
                writer.dataElement("name", issue.getName());
                writer.dataElement("type", issue.getType());
                writer.dataElement("status", issue.getStatus());
                writer.dataElement("owner", issue.getOwner());
                writer.dataElement("description", issue.getDescription());

                // The properties element is written even for an issue with no properties.
                writer.startElement("properties");
                for (IssueProperty property : issue.getPropertiesList()) {
                    writer.startElement("property");
                    writer.dataElement("name", property.getPropertyName());
                    writer.dataElement("value", property.getPropertyValue());
                    writer.endElement("property");
                }
                writer.endElement("properties");

                // The url comes after properties; element order here is independent of the order
                // IssuesContentHandler accepts.
                writer.dataElement("url", issue.getUrl());
                writer.endElement("issue");
            }
            writer.endElement("issues");
            writer.endDocument();
        }
        catch (Exception e) {
            // Unlike the artifact listing, nothing is printed; only e.toString() survives in the
            // message.
            throw new IOException(TranslateMessage.translate("IssuesMarshalToXMLException", e.toString()));
        }
    }

    protected void addAttribute(AttributesImpl attribs, String name, String value) {
        // Null becomes an empty string, e.g. an issue with a null id is written as id="".
        if (value == null) {
            value = "";
        }
        attribs.addAttribute(null, name, null, null, value);
    }
    
    protected Issue[] getIssues() {
        return this.issues;
    }

    protected Date getDate() {
        return this.date;
    }
}
