/*
 * Builds a list of BuildLifeLink objects from the SAX events of a links document. Every start tag
 * replaces the text buffer, characters appends to it, and the closing name, url and description
 * tags copy the buffer out. A closing link tag adds one link from those three values, so a links
 * tag must open before any link closes.
 */
package com.torrotix.ubuild.web.restlet.buildlife.links;

import com.torrotix.ubuild.domain.buildlife.BuildLifeLink;
import com.torrotix.ubuild.web.restlet.AbstractDefaultHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class BuildLifeLinksContentHandler extends AbstractDefaultHandler {
	
	private List<BuildLifeLink> linkList;

	private String url;
	private String name;
	private String description;
	
	private StringBuilder sb;

	public void startElement(String ns, String localName, String qName, 
			Attributes attributes) throws SAXException {
		if ("links".equals(qName)) {
			linkList = new ArrayList<BuildLifeLink>();
		}
		else if ("link".equals(qName)) {
			url = null;
			name = null;
			description = null;
		}
		sb = new StringBuilder();
	}

	public void endElement(String ns, String localName, String qName)
		throws SAXException {
		if ("name".equals(qName)) {
			name = sb.toString();
		}
		else if ("url".equals(qName)) {
			url = sb.toString();
		}
		else if ("description".equals(qName)) {
			description = sb.toString();
		}
		else if ("link".equals(qName)) {
			linkList.add(new BuildLifeLink(url, name, description));
		}
	}

	public void characters(char[] chars, int start, int length) throws SAXException {
		sb.append(chars, start, length);
	}

	public List<BuildLifeLink> getLinks() {
		// Returns a read-only view of the parsed list. Call it before clearState, which sets the
		// list to null.
		return Collections.unmodifiableList(linkList);
	}

	public void clearState() {
		linkList = null;
		url = null;
		name = null;
		description = null;
		sb = null;
	}

}
