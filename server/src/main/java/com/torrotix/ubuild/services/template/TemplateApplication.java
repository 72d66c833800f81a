package com.torrotix.ubuild.services.template;

import com.torrotix.ubuild.domain.notification.NotificationEvent;
import com.torrotix.ubuild.domain.template.Template;
import com.torrotix.ubuild.runtime.scripting.LookupContext;
import com.torrotix.ubuild.scripting.notifications.NotificationEventContextBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.context.Context;

/**
 * JavaBean for TemplateApplication.
 *
 */
public class TemplateApplication implements Serializable {
    private static final Logger log =
        Logger.getLogger(TemplateApplication.class.getName());

    private static final long serialVersionUID = 6118702830445590016L;

    private Template template;
    private String encoding;
    private Map<String, Object> propertyMap = new HashMap<String, Object>();
    

    /**
     * This will construct TemplateApplication with the ascii encoding.
     * @param template the template
     */
    public TemplateApplication(Template template) {
        this(template, "US-ASCII");
    }

    /**
     * Constructor for TemplateApplication.
     * @param template the template
     * @param encoding the encoding
     */
    public TemplateApplication(Template template, String encoding) {
        // A non-null content type is taken to mean the template was already parsed. Otherwise it
        // is split into sections and one of them is used. With no section markers that is the
        // passed template itself, now changed in place.
        if (template.getContentType() != null) {
            this.template = template;
        }
        else {
            this.template = new MultiSectionTemplate(template).getTemplateSection();
        }
        this.encoding = encoding;
    }

    /**
     * @return an InputStream of the template.
     * @throws IOException if an error occurs
     */
    public InputStream getStream() throws IOException {
        // Rendering runs on its own thread because writing to and reading from a pipe on one
        // thread blocks once the pipe buffer fills.
        final IOException[] failure = new IOException[1];
        PipedInputStream result = new PipedInputStream() {
            @Override
            public synchronized int read() throws IOException {
                // A failure while rendering is thrown to the reader at the end of the stream,
                // instead of a normal end. read(byte[], int, int) reads through this method.
                int c = super.read();
                if (c < 0 && failure[0] != null) {
                    throw failure[0];
                }
                return c;
            }
        };
        final OutputStream out = new PipedOutputStream(result);

        Thread velocityThread =
            new Thread(new Runnable() {
                public void run() {
                    try {
                        writeTo(out);
                    }
                    catch(IOException e) {
                        // kept for the reader, before the close below ends its stream
                        failure[0] = e;
                    }
                    finally {
                        try {
                            // Closing the pipe signals end of stream to the reader.
                            out.close();
                        }
                        catch (IOException e) {
                            // ignored
                        }
                    }
                }
            });

        velocityThread.start();

        return result;
    }

    /**
     * @return the evaluated template
     * @throws IOException if an error occurs
     */
    public String getString() throws IOException {
        StringWriter writer = new StringWriter();

        try {
            writeTemplateApplication(writer);
        } catch (Exception ex) {
            log.error("Error writing templated content", ex);
            throw new IOException("Error writing templated content", ex);
        }

        return writer.toString();
    }

    /**
     * Writes the templated content into the provided OutputStream
     * using the configured encoding, or UTF8 if none is set
     */
    public void writeTo(OutputStream out)
        throws IOException {
        
        try {
            Writer writer;
            // The writer is flushed but not closed, so the caller keeps ownership of out. Any
            // failure, including an unknown encoding name, comes back as an IOException with the
            // cause attached.
            if (getEncoding() != null) {
                writer = new OutputStreamWriter(out, getEncoding());
            }
            else {
                writer = new OutputStreamWriter(out, "UTF8");
            }

            writeTemplateApplication(writer);
            // Without this flush, characters buffered in the OutputStreamWriter would never reach
            // out.
            writer.flush();
        }
        catch (Exception e) {
            IOException ioe = new IOException("error writing templated content");
            ioe.initCause(e);
            throw ioe;
        }
    }

    /**
     * Accessor.
     * @return Returns the template().
     */
    public Template getTemplate() {
        return template;
    }

    /**
     * Accessor.
     * @return Returns the contentType().
     */
    public String getContentType() {
        return getTemplate().getContentType();
    }

    /**
     * Accessor.
     * @return Returns the encoding.
     */
    public String getEncoding() {
        return encoding;
    }

    /**
     * Evaluates the template and writes the templated content
     * into the target Writer
     */
    protected void writeTemplateApplication(Writer writer)
        throws Exception {
        
        // A new engine is built per call, so nothing is shared between renderings. The empty macro
        // library keeps Velocity from loading a global macro file. Its log goes to this class's
        // log4j category.
        VelocityEngine velocity = new VelocityEngine();
        velocity.setProperty("velocimacro.library", "");
        velocity.setProperty(
            "runtime.log.logsystem.class",
            "org.apache.velocity.runtime.log.SimpleLog4JLogSystem");
        velocity.setProperty(
            "runtime.log.logsystem.log4j.category",
            TemplateApplication.class.getName());
        velocity.init();
        Context context = new VelocityContext();

        // The event comes from the property named "event" and is null when that property was never
        // set.
        NotificationEvent event = (NotificationEvent)propertyMap.get("event");
        
        LookupContext lookupContext = new LookupContext();
        // The lookup context is bound to the current thread only for the evaluation. Unbind runs
        // in finally so the binding is released even when rendering throws.
        LookupContext.bind(lookupContext);
        try {
            addToContext(context, event);
            // evaluate the template text against the set data
            velocity.evaluate(context, writer, "", getTemplate().getTemplateText());
        }
        finally {
            LookupContext.unbind();
        }
    }

    /**
     * Adds the values built from the notification event
     * to the Velocity Context.
     * @param context the context.
     * @param notificationEvent the notification event.
     */
    private void addToContext(Context context, NotificationEvent notificationEvent) {
        EventObject event = (EventObject)notificationEvent;
        Map<String, Object> objectMap = NotificationEventContextBuilder.buildContext(event);
        
        for (String mapping : objectMap.keySet()) {
            context.put(mapping, objectMap.get(mapping));
        }
    }
    
    /**
     * Set a property in the TemplateApplication
     *
     * @param name
     * @param value
     */
    public void setProperty(String name, Object value) {
        // Null names are rejected; null values are stored.
        if (name == null) {
            throw new NullPointerException("name is null");
        }
        propertyMap.put(name, value);
    }

    /**
     * Get a property from the TemplateApplication.
     *
     * @param name
     *
     * @return the set value of the property using name.
     */
    public Object getProperty(String name) {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        return propertyMap.get(name);
    }

    /**
     * Remove a property from the TemplateApplication
     *
     * @param name
     */
    public Object removeProperty(String name) {
        if (name == null) {
            throw new NullPointerException("name is null");
        }
        return propertyMap.remove(name);
    }

    /**
     * @return the set of property names for this TemplateApplication
     */
    public String[] getPropertyNameArray() {
        Set<String> keySet = propertyMap.keySet();
        return keySet.toArray(new String[0]);
    }

    /**
     * @return a Map of all properties set on this TemplateApplication
     */
    public Map<String, Object> getPropertyMap() {
        // Read-only view; later changes made through setProperty show through it.
        return Collections.unmodifiableMap(propertyMap);
    }
}
