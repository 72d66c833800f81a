/*
 * Checked exception naming a template section that a lookup did not find; MultiSectionTemplate
 * throws it for any missing name except Subject.
 */
package com.torrotix.ubuild.services.template;

public class TemplateSectionNotFoundException extends Exception {
    private String sectionName;

    public TemplateSectionNotFoundException(String sectionName) {
        super("Requested section named '" + sectionName + "' was not found in template.");
        this.sectionName = sectionName;
    }

    public String getSectionName() {
        return sectionName;
    }
}
