/*
 * Splits a template's text into named sections marked by ## BEGIN SECTION name and ## END SECTION
 * lines, and creates one child Template per section. When there is no begin marker, the whole
 * template is treated as a single section. Each section is wrapped in a TemplateSection, which
 * moves ## PROPERTY name: value lines out of its text into a property map and sets the content
 * type from the Content-Type property or to text/plain. Sections can be looked up by name in text
 * order or by Template instance, and those keys compare by identity because Template defines no
 * equals or hashCode.
 */
package com.torrotix.air.notification.template;

import com.torrotix.ubuild.services.template.TemplateSectionNotFoundException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class 
MultiSectionTemplate {
    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************

    static final Logger log = Logger.getLogger(MultiSectionTemplate.class.getName());
    
    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************

    private static class 
    TemplateSection {
        private static final String PROPERTY = "## PROPERTY ";
        
        private Template template;
        
        /**
         * This maps property names to values parsed from the section; when a name repeats, the
         * last value wins.
         */
        private Map<String, String> name2value = new HashMap<String, String>();
        
        public 
        TemplateSection(Template template) {
            super();
        
            this.template = template;
        
            // Properties must be parsed first, because the Content-Type lookup below reads the
            // parsed result; parsing also rewrites the template text in place.
            parseProperties();
            
            String contentType = getProperty("Content-Type");
            if (contentType != null) {
                template.setContentType(contentType);
            }
            else {
                template.setContentType("text/plain");
            }
        }

        public Template 
        getTemplate() {
            return template;
        }
        
        public String 
        getProperty(String name) {
            return name2value.get(name);
        }
        
        public void 
        setProperty(String name, String value) {
            log.debug("Adding property to template: " + name + "  " + value);
            name2value.put(name, value);
        }
        
        public String[] 
        getPropertyNameArray() {
            Set<String> keySet = name2value.keySet();
            String[] result = new String[keySet.size()];
            keySet.toArray(result);
            return result;
        }

        private void 
        parseProperties() {
            String text = template.getTemplateText();
            int beginIndex = 0;
            int endIndex = template.getTemplateText().length();
            int start = 0;
            // For example, for the text '## PROPERTY Content-Type: text/html\n<p>Hi</p>', the name
            // is Content-Type, the value is text/html, and the text kept is '<p>Hi</p>'. Each line
            // is split at its first colon, so a value may contain further colons, and a line with
            // no colon is skipped.
            while ((start = text.indexOf(PROPERTY, start)) != -1) {
                start += PROPERTY.length();
                beginIndex = endOfLine(text, start);
                if (beginIndex == -1) {
                    beginIndex = text.length();
                }

                String property = text.substring(start, beginIndex);
                int colonIndex = property.indexOf(":");
                if (colonIndex != -1) {
                    String name = property.substring(0, colonIndex).trim();
                    String value = property.substring(colonIndex + 1).trim();
                    setProperty(name, value);
                }

                start = beginIndex;
            }
        
            // remove property sections from template text
            template.setTemplateText(text.substring(beginIndex, endIndex).trim());
        }
    }
    
    //----------------------------------------------------------------------------------------------
    protected static int
    endOfLine(String s, int start) {
        // This returns the index of the first \r or \n at or after start, or -1 when neither
        // occurs. For example, r=3 and n=4 give 3; r=-1 and n=5 give 5; r=7 and n=-1 give 7; both
        // -1 give -1.
        int r = s.indexOf("\r", start);
        int n = s.indexOf("\n", start);

        int result;
        if ((r != -1 && r < n) || n == -1) {
            result = r;
        }
        else {
            result = n;
        }
        
        return result;
    }
    
    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************

    private static final String BEGIN = "## BEGIN SECTION ";
    
    private static final String END = "## END SECTION";
    
    /**
     * A map of Template objects to TemplateSection objects
     */
    private Map<Template, TemplateSection> template2templateSection = 
            new HashMap<Template, TemplateSection>();
    
    /**
     * A map of section names to a list of Template objects
     */
    private Map<String, List<Template>> name2template = new HashMap<String, List<Template>>();
    
    /**
     * The template to be parsed.
     */
    private Template template;
    
    //----------------------------------------------------------------------------------------------
    /**
     * Constructor.
     *
     * @param   template          the parent template
     */
    public 
    MultiSectionTemplate(Template template) {
        super();
        
        if (template == null) {
            throw new NullPointerException("template parameter can't be null");
        }
        
        this.template = template;
        parseSections();
    }
    
    //----------------------------------------------------------------------------------------------
    public Template[] 
    getTemplateSectionArray() {
        // The keys come from a HashMap of identity-hashed Templates, so the array order need not
        // match the order of the sections in the text.
        Set<Template> keySet = template2templateSection.keySet();
        Template[] result = new Template[keySet.size()];
        keySet.toArray(result);
        return result;
    }
    
    //----------------------------------------------------------------------------------------------
    public Template 
    getTemplateSection() {
        Template result = null;
        Template[] templateArray = getTemplateSectionArray();
        // With several sections, the template returned is whichever one the map yields first, not
        // necessarily the first in the text. Without markers, it is the single whole-template
        // section.
        if (templateArray.length > 0) result = templateArray[0];
    
        return result;
    }
    
    //----------------------------------------------------------------------------------------------
    public Template[]
    getTemplateSectionArrayByName(String name) {
        Template[] result = new Template[0];
        // Only sections found between begin and end markers are indexed by name. A template
        // without markers has an empty name map, so every name yields an empty array.
        List<Template> templateList = name2template.get(name);
        if (templateList != null) {
            result = new Template[templateList.size()];
            templateList.toArray(result);
        }
        return result;
    }
    
    //----------------------------------------------------------------------------------------------
    /**
     * Returns the template for the section with the given name.  Returns the first section with the
     * given name if there are multiple sections of the same name.
     *
     * @param       name                          the name of the template
     * @return      the template
     * @throws      TemplateSectionNotFoundException  if the template can't be found
     * @see         #getTemplateSectionArrayByName(String)
     */
    public Template 
    getTemplateSectionByName(String name)
    throws TemplateSectionNotFoundException {
        Template result = null;
        Template[] templateArray = getTemplateSectionArrayByName(name);
        // Sections that share a name are listed in text order, so this returns the earliest one.
        if (templateArray.length > 0) result = templateArray[0];
        
        if (result == null) {
            throw new TemplateSectionNotFoundException(name);
        }
        
        return result;
    }
    
    //----------------------------------------------------------------------------------------------
    public String 
    getProperty(Template template, String name) {
        String result = null;
        
        // The lookup needs the exact Template instance produced by this object, because a Template
        // with the same content is a different key.
        TemplateSection section = template2templateSection.get(template);
        if (section != null) {
            result = section.getProperty(name);
        }

        return result;
    }
    
    //---------------------------------------------------------------------------------------------
    public String[] 
    getPropertyNameArray(Template template) {
        String[] result = new String[0];
        
        TemplateSection section = template2templateSection.get(template);
        if (section != null) {
            result = section.getPropertyNameArray();
        }
        
        return result;
    }
    
    //----------------------------------------------------------------------------------------------
    private void 
    parseSections() {
        String text = template.getTemplateText();
        int beginIndex;
        int start = 0;
        int endIndex;
        
        // text has only one section
        if ((beginIndex = text.indexOf(BEGIN)) == -1) {
            List<Template> templateList = new ArrayList<Template>();
            TemplateSection monoSection = new TemplateSection(template);
            templateList.add(monoSection.getTemplate());
            template2templateSection.put(template, monoSection);
        }
        // Text has multiple sections
        else {
            // Text outside begin/end pairs is ignored. Each pass resumes the search for the next
            // begin marker from the previous end marker.
            while ((beginIndex = text.indexOf(BEGIN, start)) != -1) {
                // move start index to end of BEGIN line
                start = beginIndex + BEGIN.length();
                beginIndex = endOfLine(text, start);
                if (beginIndex == -1) {
                    beginIndex = text.length();
                }

                String sectionName = text.substring(start, beginIndex).trim();
                log.debug("found section " + sectionName);
        
                // move start index to next line after BEGIN
                start = beginIndex + 1;
                // The END search starts one character past the line break, so any match lies after
                // beginIndex. Only a -1 from indexOf, meaning no END marker was found, can be
                // smaller, and that aborts parsing.
                if ((endIndex = text.indexOf(END, start)) < beginIndex) {
                    throw new IllegalStateException(
                            "Did not find " + END + " for section '" + sectionName + "' in template");
                }
                
                // For example, in '## BEGIN SECTION subject\nHi $x\n## END SECTION', the name is
                // subject and the section text is '\nHi $x\n', starting at the line break after
                // the name. TemplateSection later trims it to 'Hi $x'.
                String sectionText = text.substring(beginIndex, endIndex);
                Template newTemplate = new Template();
                newTemplate.setName(sectionName);
                // The child shares the parent's loader and context script but not its description,
                // file or content type; its content type comes from the section's own properties.
                newTemplate.setTemplateLoader(template.getTemplateLoader());
                newTemplate.setContextScript(template.getContextScript());
                newTemplate.setTemplateText(sectionText + System.getProperty("line.separator"));
                
                TemplateSection section = new TemplateSection(newTemplate);
                template2templateSection.put(newTemplate, section);
                
                List<Template> templateList = name2template.get(sectionName);
                if (templateList == null) {
                    templateList = new ArrayList<Template>();
                    name2template.put(sectionName, templateList);
                }
                templateList.add(newTemplate);
        
                // move start index to the END marker
                start = endIndex;
            }
        }
    }
    
    //----------------------------------------------------------------------------------------------
    public int 
    getTemplateCount() {
        // This is one when the text has no begin marker, and otherwise the number of sections
        // parsed.
        return template2templateSection.size();
    }
}
