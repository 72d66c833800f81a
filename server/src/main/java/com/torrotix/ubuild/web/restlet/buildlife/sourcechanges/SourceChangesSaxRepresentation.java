/*
 * Streams the change sets recorded for one build life as an XML change log, written as SAX-style
 * events through the Restlet XmlWriter. The write method walks the build life's source changes in
 * array order. For each change set it writes the repository and change-set fields, then asks
 * SourceChangeReportingFactory for that set's files and properties and nests them as file-set and
 * properties. Most optional strings that are null are written as empty elements, so those elements
 * are present in every change-set. Any exception during writing is printed and rethrown as an
 * IOException with a translated message.
 */
package com.torrotix.ubuild.web.restlet.buildlife.sourcechanges;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.reporting.sourcechange.Change;
import com.torrotix.ubuild.reporting.sourcechange.ChangeSet;
import com.torrotix.ubuild.reporting.sourcechange.ChangeSetProperty;
import com.torrotix.ubuild.reporting.sourcechange.Repository;
import com.torrotix.ubuild.reporting.sourcechange.SourceChange;
import com.torrotix.ubuild.reporting.sourcechange.SourceChangeReportingFactory;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

import org.restlet.data.MediaType;
import org.restlet.ext.xml.SaxRepresentation;
import org.restlet.ext.xml.XmlWriter;
import org.xml.sax.helpers.AttributesImpl;

public class SourceChangesSaxRepresentation
    extends SaxRepresentation {

    /**
     * Held per instance because SimpleDateFormat keeps mutable state. The pattern gives unpadded
     * milliseconds and a numeric zone offset such as +0100.
     */
    private final DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S Z");
    final private BuildLife buildLife;

    public SourceChangesSaxRepresentation(BuildLife buildLife) {
        // Responses are labelled text/xml; the document itself is produced lazily when write is
        // called.
        super(MediaType.TEXT_XML);

        this.buildLife = buildLife;
    }

    /**
     * Emits the change-log root, a log-info block carrying only the build life id, then one
     * change-set element per source change. Start and end calls must stay paired in this order, or
     * the XML is malformed.
     */
    @SuppressWarnings("deprecation")
    public void write(XmlWriter writer) throws IOException {
        try {
            writer.startDocument();
            writer.startElement("change-log");

            writer.startElement("log-info");
            writer.dataElement("build-life", String.valueOf(getBuildLife().getId()));
            writer.endElement("log-info");

            // Each SourceChange only wraps its ChangeSet; the repository comes from the change
            // set's source configuration.
            for(SourceChange buildSourcChange : getBuildLife().getChangeSetArray()) {
                ChangeSet changeSet = buildSourcChange.getChangeSet();
                Repository repo = changeSet.getSourceConfig().getRepository();

                writer.startElement("change-set");

                writer.dataElement("repository-type", repo.getRepositoryType());
                writer.dataElement("repository-id", repo.getRepositoryId());
                writer.dataElement("source-config-id", changeSet.getSourceConfig().getSourceConfigId());
                // Null is mapped to an empty string so a consumer can rely on each of these child
                // elements being present.
                writer.dataElement("change-id", changeSet.getChangeSetId() == null ? "" : changeSet.getChangeSetId());
                writer.dataElement("scm-id",
                                   changeSet.getScmId() == null ? "" : changeSet.getScmId());
                writer.dataElement("user",
                	changeSet.getRepositoryUser().getRepositoryUserName() == null ? "" : changeSet.getRepositoryUser().getRepositoryUserName());
                writer.dataElement("module", changeSet.getChangeModule() == null ? "" : changeSet.getChangeModule());
                writer.dataElement("branch", changeSet.getChangeBranch() == null ? "" : changeSet.getChangeBranch());
                // The date is formatted with the instance pattern above, not the writer's default.
                writer.dataElement("date", df.format(changeSet.getDate()));

                writer.startElement("file-set");
                // Files are fetched separately for each change set rather than taken from the
                // ChangeSet object.
                List<Change> changes = SourceChangeReportingFactory.getInstance().getChangesForChangeSet(changeSet);
                for (Change change : changes) {
                    AttributesImpl fileAttribs = new AttributesImpl();
                    // change-type is always written, as an empty value if null, while
                    // revision-number is added only when the change has one.
                    addAttribute(fileAttribs, "change-type", change.getChangeType() == null ? "" : change.getChangeType());
                    if (change.getRevisionNumber() != null) {
                        addAttribute(fileAttribs, "revision-number", change.getRevisionNumber() == null ? "" : change.getRevisionNumber());
                    }
                    // Writes a file element whose text is the changed path and whose attributes
                    // are the ones built above.
                    writer.dataElement(null, "file", null, fileAttribs, change.getChangePath());
                }
                writer.endElement("file-set");
                
                writer.startElement("properties");
                List<ChangeSetProperty> properties = SourceChangeReportingFactory.getInstance().getChangeSetPropertiesForChangeSet(changeSet);
                for (ChangeSetProperty property : properties) {
                    String propName = property.getPropertyName();
                    String propValue = property.getPropertyValue();
                            
                    writer.startElement("property");
                        writer.dataElement("name", propName);
                        // The property name is written as returned; only the value is mapped from
                        // null to empty.
                        writer.dataElement("value", propValue == null ? "" : propValue);
                    writer.endElement("property");
                }
                writer.endElement("properties");
                
                // comment comes after file-set and properties, so the child order inside
                // change-set is fixed by this sequence.
                writer.dataElement("comment", changeSet.getComment() == null ? "" : changeSet.getComment());

                writer.endElement("change-set");
                }

            writer.endElement("change-log");
            writer.endDocument();
        } catch (Exception e) {
            e.printStackTrace();
            // The original exception text is passed into the translated message so it is not lost
            // to the caller.
            throw new IOException(TranslateMessage.translate("SourceChangeLogMarshalToXMLException", e.toString()));
        }
    }

    /**
     * Null values become empty strings; namespace URI, qualified name and type are left null and
     * only the local name is set.
     */
    protected void addAttribute(AttributesImpl attribs, String name, String value) {
        if (value == null) {
            value = "";
        }
        attribs.addAttribute(null, name, null, null, value);
    }

    protected BuildLife getBuildLife() {
        return buildLife;
    }
}
