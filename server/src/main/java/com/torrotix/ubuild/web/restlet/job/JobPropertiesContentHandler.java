/*
 * Copies every name/value pair from an uploaded XML property list onto a JobTrace. startElement
 * records a property's name attribute, characters gathers its text, and endElement calls
 * setProperty with that text; clearState drops this per-parse state once parsing is over.
 */
package com.torrotix.ubuild.web.restlet.job;

import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.web.restlet.AbstractDefaultHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class JobPropertiesContentHandler extends AbstractDefaultHandler {

    private final JobTrace job;
    private String propName;
    private StringBuilder sb;

    public JobPropertiesContentHandler(JobTrace job) {
        this.job = job;
    }
    
    @Override
    public void startElement(String ns, String localName, String qName, Attributes attributes)
            throws SAXException {

        if ("property".equals(qName)) {
            propName =  attributes.getValue("name");
        }
        
        // A fresh buffer at each element start means a value holds only text seen after the latest
        // opening tag, so text before a property's own tag, such as whitespace inside an enclosing
        // element, is discarded.
        sb = new StringBuilder();
        
    }

    @Override
    public void endElement(String ns, String localName, String qName) throws SAXException {
        if ("property".equals(qName)) {
            getJob().setProperty(propName, sb.toString());
        }
    }

    @Override
    public void characters(char[] chars, int start, int length) throws SAXException {
        sb.append(chars, start, length);
    }

    public JobTrace getJob() {
        return job;
    }

    @Override
    public void clearState() {
        propName = null;
        sb = null;
    }
}
