package com.torrotix.air.notification.template;

import com.torrotix.commons.scripting.ScriptEvaluator;
import com.torrotix.commons.scripting.ScriptMetaData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.context.Context;

/**
 * Applies a template and its context, outputting the result somewhere.
 */
public class 
TemplateApplication {
    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************

    private static final Logger log =
        Logger.getLogger(
                TemplateApplication.class.getName());
    
    private static final long serialVersionUID = 6118702830445590016L;

    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************

    /**
     * The template to apply.
     */
    private Template template;

    /**
     * The encoding to use to write the result to an OutputStream.
     */
    private String encoding;

    /**
     * Name to values properties.
     */
    private Map<String, Object> propertyMap = new HashMap<String, Object>();

    //----------------------------------------------------------------------------------------------
    public
    TemplateApplication(Template template) {
        this(template, "UTF-8");
    }

    //----------------------------------------------------------------------------------------------
    public
    TemplateApplication(Template template, String encoding) {
        super();

        // A template with a content type is used as it is. One without is parsed as a
        // multi-section template, and its first section in HashMap order is used; that section
        // always has a content type. When the text has no BEGIN markers, this parse changes the
        // given template's own text and content type.
        if (template.getContentType() != null) {
            this.template = template;
        }
        else {
            MultiSectionTemplate mTemplate = new MultiSectionTemplate(template);
            this.template = mTemplate.getTemplateSection();
        }
        
        // A null encoding makes writeTo use the platform default charset.
        this.encoding = encoding;
    }

    //----------------------------------------------------------------------------------------------
    public InputStream
    getStream() throws IOException {
        // Rendering runs on its own thread and writes into a pipe, so the returned stream must be
        // read from another thread. Output that is not read blocks that thread once the pipe
        // buffer fills. A rendering failure is thrown to the reader at the end of the stream.
        final IOException[] failure = new IOException[1];
        PipedInputStream result = new PipedInputStream() {
            @Override
            public synchronized int read() throws IOException {
                // read(byte[], int, int) reads through this method too.
                int c = super.read();
                if (c < 0 && failure[0] != null) {
                    throw failure[0];
                }
                return c;
            }
        };
        final OutputStream out = new PipedOutputStream(result);

        Thread velocityThread = new Thread(new Runnable() {
            public void run() {
                try {
                    writeTo(out);
                }
                catch (IOException e) {
                    /*
                     * Kept for the reader; closing the stream below ends its input.
                     */
                    failure[0] = e;
                }
                finally {
                    try {
                        out.close();
                    }
                    catch (IOException e) {
                        /* 
                         * Ignore.
                         */
                    }
                }
            }
        });
        velocityThread.start();

        return result;
    }

    //----------------------------------------------------------------------------------------------
    public String getString()
    throws IOException {
        // Renders into memory, so no encoding applies here.
        StringWriter writer = new StringWriter();
        
        try {
            writeTemplateApplication(writer);
        }
        catch (Exception e) {
            IOException ioe = new IOException("error writing templated content");
            ioe.initCause(e);
            throw ioe;
        }
        
        return writer.toString();
    }
    
    //----------------------------------------------------------------------------------------------
    /**
     * Applies the template and writes it to the given output stream.
     *
     * @param out The output stream.
     * @throws IOException if the content can't be generated or written.
     */
    public void
    writeTo(OutputStream out)
    throws IOException {
        try {
            Writer writer;
            if (getEncoding() != null) {
                writer = new OutputStreamWriter(out, getEncoding());
            }
            else {
                writer = new OutputStreamWriter(out);
            }

            writeTemplateApplication(writer);
            // The writer is flushed but not closed, so the stream stays open and remains the
            // caller's to close.
            writer.flush();
        }
        catch (Exception e) {
            IOException ioe = new IOException("error writing templated content");
            ioe.initCause(e);
            throw ioe;
        }
    }

    /**
     * @return the template loaded for this application
     *
     */
    public Template getTemplate() {
        return this.template;
    }

    //----------------------------------------------------------------------------------------------
    public String
    getContentType() {
        return getTemplate().getContentType();
    }

    //----------------------------------------------------------------------------------------------
    public String
    getEncoding() {
        return encoding;
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Applies the template and writes it to the given writer.
     *
     * @param writer The writer.
     *
     * @exception Exception if there is an exception while generating the content.
     */
    protected void
    writeTemplateApplication(Writer writer)
    throws Exception {
        // A new engine is built and initialized on every render, so the resource cache lasts only
        // for this one render.
        VelocityEngine velocity = new VelocityEngine();

        velocity.addProperty(
                "runtime.introspector.uberspect", 
                "org.apache.velocity.tools.generic.introspection.PublicFieldUberspect");
        velocity.setProperty("velocimacro.library", "");
        velocity.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.AvalonLogChute");
        velocity.setProperty("runtime.log.logsystem.log4j.category", TemplateApplication.class.getName());
        velocity.setProperty("resource.loader", "file");
        velocity.setProperty("file.resource.loader.class", "org.apache.velocity.runtime.resource.loader.FileResourceLoader");
        velocity.setProperty("file.resource.loader.cache", "true");
        
        Template template = getTemplate();
        if (template != null) {
            TemplateLoader loader = template.getTemplateLoader();
            if (loader != null) {
                File templateDir = loader.getTemplateDir();
                // With a loader but no template directory the resource path is empty. With no
                // loader the path property is not set at all.
                String path = "";
                if (templateDir != null) {
                    path = templateDir.toString() + "/";
                }
                velocity.setProperty("file.resource.loader.path", path);
            }
        }
        
        velocity.init();

        Context context = new VelocityContext();

        // Properties go into the context first. The context script runs afterwards and can
        // overwrite or add entries.
        for (String propName : getPropertyNameArray()) {
            context.put(propName, getProperty(propName));
        }
        
        ScriptMetaData contextScript = getTemplate().getContextScript();
        if (contextScript != null) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("context", context);
            
            // A failing context script is logged, and rendering continues with the context as it
            // stands.
            try {
                ScriptEvaluator.evaluate(contextScript, params, null, null);
            }
            catch (Exception e) {
                log.error("Error executing script: " + e.getMessage(), e);
                log.debug("Script contents: " + contextScript);
            }
        }

        // Apply the text to it.
        velocity.evaluate(context, writer, "", getTemplate().getTemplateText());
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Sets the property with the given name to the given value.
     *
     * @param name The property name.
     * @param value The property value.
     */
    public void
    setProperty(String name, Object value) {
        if (name == null) {
            throw new NullPointerException("name is null");
        }

        // Null values are stored, and their names still appear in getPropertyNameArray.
        propertyMap.put(name, value);
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Gets the value for the property with the given name.
     *
     * @param name The property name.
     * @return     The property value.
     */
    public Object
    getProperty(String name) {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }

        return propertyMap.get(name);
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Removes the property with the given name.
     *
     * @param name The name of the property to remove.
     * @return The property that was removed.
     */
    public Object
    removeProperty(String name) {
        if (name == null) {
            throw new NullPointerException("name is null");
        }

        return propertyMap.remove(name);
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Gets the names of all the properties.
     *
     * @return The array of property names.
     */
    public String[]
    getPropertyNameArray() {
        Set<String> keySet = propertyMap.keySet();
        String[] result = new String[keySet.size()];
        keySet.toArray(result);
        return result;
    }
    
}
