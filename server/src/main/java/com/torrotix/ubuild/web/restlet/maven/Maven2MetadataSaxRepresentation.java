/*
 * Serializes Maven repository metadata, the maven-metadata.xml document named in its error
 * message, as streamed XML. The output is a metadata element holding the group and artifact ids, a
 * top-level version, a versions list and an optional lastUpdated stamp. All data is fixed at
 * construction and written in one pass by write.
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

public class Maven2MetadataSaxRepresentation extends SaxRepresentation 
                                             implements Maven2Constants {
    private final String groupId;
    private final String artifactId;
    private final Date lastUpdated;
    private final List<String> versionList;
    
    public Maven2MetadataSaxRepresentation(String groupId, 
                                           String artifactId, 
                                           Date lastUpdated, 
                                           List<String> versionList) {
        super(MediaType.TEXT_XML);
        this.groupId = groupId;
        this.artifactId = artifactId;
        this.lastUpdated = lastUpdated;
        // Copying the list means later changes by the caller cannot alter the output, and a null
        // list fails here rather than at write time.
        this.versionList = new ArrayList<String>(versionList);
    }

    @Override
    public void write(XmlWriter writer) throws IOException {
        try {
            SimpleDateFormat df =
                new SimpleDateFormat("yyyyMMddHHmmss");
            // The 14-digit year-to-second stamp is rendered in GMT, so it does not depend on the
            // server's default time zone.
            df.setTimeZone(TimeZone.getTimeZone("GMT"));
            
            writer.startDocument();
            writer.startElement("metadata");
            writer.dataElement("groupId", this.groupId);
            writer.dataElement("artifactId", this.artifactId);
            
            // The top-level version is the first list entry, so list order decides it; an empty
            // list still writes the element, with empty text.
            if (this.versionList.isEmpty()) {
                writer.dataElement("version", "");
            }
            else {
                writer.dataElement("version", this.versionList.get(0));
            }
                
            writer.startElement("versioning");
            writer.startElement("versions");
            
            for (String version : this.versionList) {
                writer.dataElement("version", version);
            }
            
            writer.endElement("versions");
            
            // A null date leaves the lastUpdated element out entirely.
            if (this.lastUpdated != null) {
                writer.dataElement("lastUpdated", df.format(this.lastUpdated));
            }
            
            writer.endElement("versioning");
            writer.endElement("metadata");
            writer.endDocument();
        }
        catch (Exception e) {
            // Any writer failure is logged with its stack trace and rethrown as IOException, the
            // only checked type write declares.
            Maven2Resource.log.error("Unable to create maven-metadata.xml: " + e.toString(), e);
            throw new IOException(TranslateMessage.translate("UnableToCreateMavenMetadataError", e.toString()));
        }
    }
}
