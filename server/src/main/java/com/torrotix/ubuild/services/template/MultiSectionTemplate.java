/*
 * Splits a template's text into named sections bounded by begin and end marker lines, and gives
 * each section its own Template with header properties and a content type. All parsing happens in
 * the constructor. parseSections cuts the text into sections and wraps each one in a
 * TemplateSection, whose constructor strips the property lines and sets the content type. That
 * pass fills two maps: one from each section Template to its parsed properties, and one from each
 * section name to its Templates in text order. The getters only read these maps. Text with no
 * begin marker is treated as one section, the given Template itself, changed in place.
 */
package com.torrotix.ubuild.services.template;

import com.torrotix.ubuild.domain.template.Template;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * A template utility class that provides access to the various parts
 * of a multi-part template.
 */
public class MultiSectionTemplate {
    private static final Logger log =
        Logger.getLogger(MultiSectionTemplate.class.getName());


    /**
     * Holds one section's Template with the name/value pairs read from its "## PROPERTY " lines;
     * building it rewrites that Template's text and content type in place.
     */
    private static class TemplateSection {
        private static final String PROPERTY = "## PROPERTY ";

        private Template template;
        private Map name2value = new HashMap();

        /**
         * Properties must be parsed before the content type is chosen, because the Content-Type
         * property decides it.
         */
        public TemplateSection(Template inTemplate) {
            super();

            template = inTemplate;

            parseProperties();

            String contentType = getProperty("Content-Type");
            if (contentType != null) {
                template.setContentType(contentType);
            }
            else {
                // Default Content-Type is text/plain.
                template.setContentType("text/plain");
            }
        }

        public Template getTemplate() {
            return template;
        }

        public String getProperty(String name) {
            return (String)name2value.get(name);
        }

        public void setProperty(String name, String value) {
            log.debug("Adding property to template: " +
                name + "  " + value);

            name2value.put(name, value);
        }

        public String[] getPropertyNameArray() {
            Set keySet = name2value.keySet();
            String[] result = new String[keySet.size()];
            keySet.toArray(result);
            return result;
        }

        /**
         * Every marker occurrence is read, not just leading ones, and only the text after the last
         * property line is kept, trimmed. Text above that line is dropped. Example: "## PROPERTY
         * Content-Type: text/html\nHi" gives Content-Type=text/html and text "Hi". The split is at
         * the first colon, so "a: b:c" gives a=b:c. Lines without a colon are skipped, and a
         * repeated name keeps its last value.
         */
        private void parseProperties() {
            String text = template.getTemplateText();

            int index = 0;
            // The content kept in the template runs from the end of the
            // last property line to the end of the template text.
            int beginIndex = 0;
            int endIndex = template.getTemplateText().length();

            while ((index = text.indexOf(PROPERTY, index)) != -1) {
                int propertyStart = index + PROPERTY.length();
                int lineEnd = endOfLine(text, propertyStart);
                if (lineEnd == -1) {
                    lineEnd = text.length();
                }

                String property = text.substring(propertyStart, lineEnd);

                int nameValueDividerIndex = property.indexOf(":");
                if (nameValueDividerIndex != -1) {
                    String name = property.substring(0, nameValueDividerIndex).trim();
                    String value = property.substring(nameValueDividerIndex + 1).trim();

                    setProperty(name, value);
                }

                // Resuming the search at the line end keeps a marker inside this property's value
                // from being read again.
                index = lineEnd;
                beginIndex = lineEnd;
            }

            template.setTemplateText(text.substring(beginIndex, endIndex).trim());
        }
    }

    private static final String BEGIN = "## BEGIN SECTION ";
    private static final String END = "## END SECTION";

    /**
     * The earlier of \r and \n wins, so a \r\n break reports the \r; for example "ab\r\ncd"
     * searched from 0 gives 2.
     */
    protected static int endOfLine(String str, int index) {
        // Position of the first line break at or after index, or -1 if there is none.
        int carriageReturn = str.indexOf("\r", index);
        int lineFeed = str.indexOf("\n", index);
        if (   carriageReturn != -1
            && (carriageReturn < lineFeed || lineFeed == -1)) {
            return carriageReturn;
        }
        else {
            return lineFeed;
        }
    }

    private Template template;
    /**
     * Each section Template mapped to its TemplateSection; the key set is the list of sections and
     * its size the section count.
     */
    private Map template2templateSection = new HashMap();
    /**
     * Section name to a List of its Templates in text order, so sections sharing a name are all
     * kept.
     */
    private Map name2template = new HashMap();
    /** Creates a new instance of MultiSectionTemplate.
     *
     */
    public MultiSectionTemplate(Template inTemplate) {
        super();

        template = inTemplate;

        parseSections();
    }

    /**
     * The order follows HashMap iteration, which need not match the order of sections in the text.
     */
    public Template[] getTemplateSectionArray() {
        Set keySet = template2templateSection.keySet();
        Template[] result = new Template[keySet.size()];
        keySet.toArray(result);
        return result;
    }

    /**
     * With several sections, which one comes back depends on the map's iteration order.
     */
    public Template getTemplateSection() {
        Template result = null;
        Template[] templateArray = getTemplateSectionArray();
        if (templateArray.length > 0) {
            result = templateArray[0];
        }
        return result;
    }

    /**
     * Returns an empty array, not null, for an unknown name; a template without begin markers has
     * no named sections, so every name is unknown.
     */
    public Template[] getTemplateSectionArrayByName(String name)  {
        Template[] result = new Template[0];
        List templateList = (List)name2template.get(name);
        if (templateList != null) {
            result = new Template[templateList.size()];
            templateList.toArray(result);
        }
        return result;
    }

    /**
     * Gives the first section of that name in text order. A missing "Subject" yields null; any
     * other missing name, null included, throws.
     */
    public Template getTemplateSectionByName(String name) throws TemplateSectionNotFoundException  {
        Template result = null;
        Template[] templateArray = getTemplateSectionArrayByName(name);
        if (templateArray.length > 0) {
            result = templateArray[0];
        }

        if (result == null && !StringUtils.equals(name, "Subject")) {
            throw new TemplateSectionNotFoundException(name);
        }
        
        return result;
    }

    /**
     * A Template that is not one of this instance's section keys gives null.
     */
    public String getProperty(Template template, String name) {
        String result = null;
        TemplateSection section =
            (TemplateSection)template2templateSection.get(template);
        if (section != null) {
            result = section.getProperty(name);
        }
        return result;
    }

    public String[] getPropertyNameArray(Template template) {
        String[] result = new String[0];
        TemplateSection section =
            (TemplateSection)template2templateSection.get(template);
        if (section != null) {
            result = section.getPropertyNameArray();
        }
        return result;
    }

    private void parseSections() {
        String text = template.getTemplateText();

        // The begin index marks the start of a section's content and the
        // end index the position of its end marker.
        int beginIndex;
        int endIndex;

        int cursorIndex = 0;
        beginIndex = text.indexOf(BEGIN);

        // Without a begin marker the given Template becomes the single section and is not entered
        // in name2template.
        if (beginIndex == -1){
            List templateList = new ArrayList();
            TemplateSection monoSection = new TemplateSection(template);
            templateList.add(monoSection.getTemplate());
            template2templateSection.put(template, monoSection);
        } else {

            while ((beginIndex = text.indexOf(BEGIN, cursorIndex)) != -1) {
                cursorIndex = beginIndex + BEGIN.length();
                // The section name runs to the end of the marker line, or to the end of the text
                // if there is no line break.
                beginIndex = endOfLine(text, cursorIndex);
                if (beginIndex == -1) {
                    beginIndex = text.length();
                }
                String sectionName = text.substring(cursorIndex, beginIndex).trim();

                log.debug("found section " + sectionName);

                // Skips one break character, so with \r\n the \n stays in the section text. If the
                // marker line had no break, this passes the text end, the end-marker search
                // returns -1, and the check below throws.
                cursorIndex = beginIndex + 1;

                endIndex = text.indexOf(END, cursorIndex);
                // A missing end marker gives -1, which is below beginIndex, so this check covers
                // that case too.
                if (endIndex < beginIndex) {
                    throw new IllegalStateException(
                        "Did not find " + END + " for section '" +
                        sectionName + "' in template");
                }
                // The section text starts at the line break that ends the begin line;
                // TemplateSection trims it later.
                String sectionText = text.substring(beginIndex, endIndex);

                cursorIndex = endIndex + END.length();

                Template newTemplate = new Template();
                newTemplate.setName(sectionName);
                // The appended separator gives a final property line a line end; the trim in
                // TemplateSection strips it again.
                newTemplate.setTemplateText(sectionText + System.getProperty("line.separator"));

                TemplateSection section =
                    new TemplateSection(newTemplate);

                template2templateSection.put(newTemplate, section);

                List templateList = (List)name2template.get(sectionName);
                if (templateList == null) {
                    templateList = new ArrayList();
                    name2template.put(sectionName, templateList);
                }
                // Appending keeps same-named sections in text order, which
                // getTemplateSectionByName relies on for its first match.
                templateList.add(newTemplate);
            }
        }
    } 

    /**
     * One for a template without begin markers, otherwise one per begin/end pair.
     */
    public int getTemplateCount() {
        return template2templateSection.size();
    } 


}
