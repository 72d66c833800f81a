/*
 * Holds the data of one email notification template: its name, description, Velocity text, MIME
 * content type, source file, context script, and the loader whose directory becomes the Velocity
 * file resource path. All of this is plain mutable state. MultiSectionTemplate and its sections
 * rewrite the text and content type of instances in place, and TemplateApplication reads them when
 * rendering.
 */
package com.torrotix.air.notification.template;

import com.torrotix.commons.scripting.ScriptMetaData;

import java.io.File;

/**
 * Represents a template for an email notification.
 */
public class 
Template {
    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************

    private static final long serialVersionUID = 1448342022664013349L;
    
    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************
    
    /**
     * Name.
     */
    private String name;
    
    /**
     * The text of the template.
     */
    private String templateText;
    
    /**
     * Description.
     */
    private String description;
    
    /**
     * Content type (MIME).
     */
    private String contentType;
    
    /**
     * The file from which the template was loaded.
     */
    private File templateFile;
    
    /**
     * Script run to populate the template context before evaluation.
     */
    private ScriptMetaData contextScript;
    
    /**
     * The template loader by which to load the template
     */
    private TemplateLoader templateLoader;

    //----------------------------------------------------------------------------------------------
    public 
    Template() {
        // No equals or hashCode is defined, so MultiSectionTemplate's maps treat each instance as
        // a distinct key.
        super();
    }
    
    //----------------------------------------------------------------------------------------------
    public 
    Template(   
            String name, 
            String templateText, 
            String description, 
            String contentType, 
            File templateFile, 
            ScriptMetaData script,
            TemplateLoader loader
    ) {
        super();
        this.name = name;
        this.templateText = templateText;
        this.description = description;
        this.contentType = contentType;
        // The file can be set only through this constructor, because no setter exists for it.
        this.templateFile = templateFile;
        this.contextScript = script;
        this.templateLoader = loader;
    }
    
    //----------------------------------------------------------------------------------------------
    public 
    Template(
            String name, 
            String templateText, 
            String description, 
            String contentType, 
            TemplateLoader loader
    ) {
        // This constructor leaves the template file and the context script null.
        super();
        this.name = name;
        this.templateText = templateText;
        this.description = description;
        this.contentType = contentType;
        this.templateLoader = loader;
    }
    
    //-- Accessors -------------------------------------------------------------------------------
    
    public String
    getName() {
        return name;
    }

    public void
    setName(String name) {
        this.name = name;
    }

    public String
    getTemplateText() {
        return templateText;
    }

    /**
     * TemplateSection calls this to replace the text with a copy stripped of property lines, and
     * MultiSectionTemplate calls it to give each section its own text.
     */
    public void
    setTemplateText(String contentText) {
        this.templateText = contentText;
    }

    public String
    getDescription() {
        return description;
    }

    public void
    setDescription(String description) {
        this.description = description;
    }
    
    public String
    getContentType() {
        return contentType;
    }

    /**
     * A null content type makes the TemplateApplication constructor parse the text as a
     * multi-section template. Sections always receive a non-null type, which is text/plain when no
     * Content-Type property is given.
     */
    public void
    setContentType(String contentType) {
        this.contentType = contentType;
    }
    
    public File 
    getTemplateFile() {
        return templateFile;
    }
    
    /**
     * During rendering, the loader's template directory, when it is set, becomes Velocity's file
     * resource path.
     */
    public TemplateLoader getTemplateLoader() {
        return templateLoader;
    }
    
    public void setTemplateLoader(TemplateLoader templateLoader) {
        this.templateLoader = templateLoader;
    }
    
    /**
     * TemplateApplication runs this script before evaluating the text, passing the Velocity
     * context as its context parameter; errors from the script are logged rather than thrown.
     */
    public void setContextScript(ScriptMetaData script) {
        this.contextScript = script;
    }
    
    public ScriptMetaData getContextScript() {
        return this.contextScript;
    }
}
