/*
 * Renders a directory-style HTML listing of an artifact's versions, written through SAX and served
 * with the text/xml media type. The constructor captures the group id, the artifact id and a copy
 * of the version list. Later, write streams the document through the Restlet XmlWriter: a title
 * and heading naming groupId/artifactId, then a pre block with one link per version between two hr
 * elements. Any failure while writing is logged and turned into an IOException.
 */
package com.torrotix.ubuild.web.restlet.maven;

import com.torrotix.air.i18n.TranslateMessage;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.restlet.data.MediaType;
import org.restlet.ext.xml.SaxRepresentation;
import org.restlet.ext.xml.XmlWriter;
import org.xml.sax.helpers.AttributesImpl;

public class IvyMetadataSaxRepresentation
extends SaxRepresentation
implements Maven2Constants {

    private final String groupId;

    private final String artifactId;

    private final List<String> versionList;

    public IvyMetadataSaxRepresentation(
            String groupId,
            String artifactId,
            Date lastUpdated,
            List<String> versionList) {
        super(MediaType.TEXT_XML);

        this.groupId = groupId;
        this.artifactId = artifactId;
        // Copying the list means later changes to the caller's list do not alter what write emits.
        this.versionList = new ArrayList<String>(versionList);
    }

    public void write(XmlWriter writer) throws IOException {
        try {
            SimpleDateFormat df = new SimpleDateFormat(MAVEN_LAST_UPDATED_DATE_FORMAT);
            df.setTimeZone(TimeZone.getTimeZone(MAVEN_LAST_UPDATED_TIME_ZONE));

            writer.startDocument();

            writer.startElement("html");

            writer.startElement("head");
            writer.dataElement("title", "index of " + groupId + "/" + artifactId + "/");
            writer.endElement("head");

            writer.startElement("body");
            writer.dataElement("h1", "index of " + groupId + "/" + artifactId + "/");

            writer.startElement("pre");

            writer.startElement("hr");
            writer.endElement("hr");

            // Each version becomes an anchor whose href and text are both the version string, so
            // version 1.0 yields <a href="1.0">1.0</a>; an empty list leaves only the two hr
            // elements.
            for (String version : versionList) {
                AttributesImpl atts = new AttributesImpl();
                atts.addAttribute("", "href", "", "string", version);
                writer.dataElement("", "a", "", atts, version);
            }

            writer.startElement("hr");
            writer.endElement("hr");

            writer.endElement("pre");
            writer.endElement("body");
            writer.endElement("html");

            writer.endDocument();
        }
        catch (Exception e) {
            Maven2Resource.log.error("Unable to create ivy-metadata.xml: "
                    + e.toString(), e);
            throw new IOException(TranslateMessage.translate("UnableToCreateIvyMetadataFileError", e.toString()));
        }
    }

}
