/*
 * Streams, as text/xml, a listing of the files in each named artifact set of one build life. write
 * opens an artifactSets element tagged with the build life id. For each set name, in list order,
 * it asks CodestationFileAccess for the set's path prefix and path entries, and emits one empty
 * artifact element per entry. Any failure while writing is printed to standard error and rethrown
 * as an IOException carrying a translated message.
 */
package com.torrotix.ubuild.web.restlet.buildlife.artifacts;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.codestation.CodestationFileAccess;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.vfs.PathEntry;
import com.torrotix.vfs.common.Hash;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.restlet.data.MediaType;
import org.restlet.ext.xml.SaxRepresentation;
import org.restlet.ext.xml.XmlWriter;
import org.xml.sax.helpers.AttributesImpl;

public class ArtifactSetSaxRepresentation extends SaxRepresentation {
	private final BuildLife buildlife;
	/**
	 * Set names are copied into this list at construction, so later changes to the caller's list
	 * do not change what is written; a null list makes addAll throw NullPointerException.
	 */
	private final List<String> setList = new ArrayList<String>();

	public ArtifactSetSaxRepresentation(BuildLife buildlife, List<String> setList) {
		super(MediaType.TEXT_XML);
		this.setList.addAll(setList);
		this.buildlife = buildlife;
	}

	public BuildLife getBuildlife() {
		return this.buildlife;
	}

	@Override
	public void write(XmlWriter writer) throws IOException {
		try {
			writer.startDocument();

			AttributesImpl attribs = new AttributesImpl();

			addAttribute(attribs, "buildlifeId", this.getBuildlife().getId().toString());

			writer.startElement(null, "artifactSets", null, attribs);

			CodestationFileAccess codestation = new CodestationFileAccess();
			for (String setName : setList) {
				// The prefix is fetched once per set and reused for every entry of that set.
				String pathPrefix = codestation.getPathPrefixForArtifactSet(setName);

				attribs = new AttributesImpl();
				addAttribute(attribs, "name", setName);
				writer.startElement(null, "artifactSet", null, attribs);

				List<PathEntry> entries = codestation.getArtifactSetPathEntries(buildlife, setName);

				for(PathEntry entry : entries) {
					String name = entry.getName();
					// Only the prefix's length is used: that many leading characters are dropped,
					// e.g. prefix "a/b/" (4 chars) and entry path "a/b/lib/x.jar" gives
					// "lib/x.jar".
					String path = entry.getPath().substring(pathPrefix.length());
					String size = Long.toString(entry.getLength());
					// The timestamp is written as its raw long value, not as a formatted date.
					String date = Long.toString(entry.getLastModified().longValue());
					Hash hash = entry.getContentHash();

                	attribs = new AttributesImpl();
                	addAttribute(attribs, "filename", name);
                	addAttribute(attribs, "path", path);
                	addAttribute(attribs, "length", size);
                	addAttribute(attribs, "lastModifiedDate", date);
                	// A missing content hash is written as an empty attribute rather than omitted,
                	// so every artifact element carries the same five attributes.
                	addAttribute(attribs, "hash", (hash != null) ? hash.toString() : "");
                	// Empty text makes each artifact an element with attributes and no content.
                	writer.dataElement(null, "artifact", null, attribs, "");
				}
				writer.endElement("artifactSet");
			}

			writer.endElement("artifactSets");

			writer.endDocument();
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new IOException(TranslateMessage.translate("ArtifactSetMarshalToXMLException", e.toString()));
		}
	}

	/**
	 * Null values become empty strings, so an absent name or id still produces the attribute.
	 */
	protected void addAttribute(AttributesImpl attribs, String name, String value) {
		attribs.addAttribute(null, name, null, null, (value == null) ? "" : value);
	}
}
