/*
 * Writes every property of a JobTrace as a text/xml properties document of property elements, each
 * with name and secure attributes and the value after ParameterResolver substitution as its text.
 * write binds the supplied LookupContext for its whole duration so resolution sees this job, and
 * restores the previously current context afterwards.
 */
package com.torrotix.ubuild.web.restlet.job;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.runtime.scripting.LookupContext;
import com.torrotix.ubuild.runtime.scripting.ParameterResolver;

import java.io.IOException;

import org.restlet.data.MediaType;
import org.restlet.ext.xml.SaxRepresentation;
import org.restlet.ext.xml.XmlWriter;
import org.xml.sax.helpers.AttributesImpl;

public class JobPropertiesSaxRepresentation extends SaxRepresentation {
    private final JobTrace job;
    private final LookupContext context;
    
    public JobPropertiesSaxRepresentation(JobTrace job, LookupContext context) {
        super(MediaType.TEXT_XML);
        this.job = job;
        this.context = context;
    }
    
    @Override
    public void write(XmlWriter writer) throws IOException {
        LookupContext origContext = LookupContext.getCurrent();
        LookupContext.bind(context);
        
        try {
            writer.startDocument();
            writer.startElement("properties"); //$NON-NLS-1$
            
            // Each value is resolved when write runs, as the response body is produced, not when
            // the representation is constructed in the resource.
            for (String propName : getJob().getPropertyNames()) {
                String value = getJob().getProperty(propName);
                
                AttributesImpl propAttribs = new AttributesImpl();
                addAttribute(propAttribs, "name", propName); //$NON-NLS-1$
                addAttribute(propAttribs, "secure", "false"); //$NON-NLS-1$ //$NON-NLS-2$

                String resolvedValue = ParameterResolver.resolve(value);
                writer.dataElement(null, "property", null, propAttribs, resolvedValue); //$NON-NLS-1$
            }
            
            writer.endElement("properties"); //$NON-NLS-1$
            writer.endDocument();
        }
        catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a resolution error partway through, is rethrown as
            // IOException, the only checked type write declares; the output may already hold
            // partial XML.
            throw new IOException(TranslateMessage.translate("PropertiesMarshalToXMLException", e.toString())); //$NON-NLS-1$
        }
        finally {
            LookupContext.unbind();
            if (origContext != null) {
                LookupContext.bind(origContext);
            }
        }
    }
    
    /**
     * Null attribute values are stored as empty strings, e.g. a null property name yields name="".
     */
    protected void addAttribute(AttributesImpl attribs, String name, String value) {
        if (value == null) {
            value = ""; //$NON-NLS-1$
        }
        attribs.addAttribute(null, name, null, null, value);
    }
    
    protected JobTrace getJob() {
        return job;
    }
}
