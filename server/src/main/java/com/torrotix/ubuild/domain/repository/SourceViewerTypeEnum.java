/*
 * Defines the named source viewer types, each with a stored name and a display label, and finds
 * them by name through the commons-lang enum registry.
 */
package com.torrotix.ubuild.domain.repository;

public class SourceViewerTypeEnum
extends org.apache.commons.lang.enums.Enum {

    /**
     * Returns null when no constant has the given name.
     */
    public static SourceViewerTypeEnum getEnum(String name) {
        return (SourceViewerTypeEnum) getEnum(SourceViewerTypeEnum.class, name);
    }

    // The selectable types; FISHEYE is not included.
    public static SourceViewerTypeEnum[] getEnumTypes() {
        return new SourceViewerTypeEnum[] {VIEW_VC, P4_WEB};
    }

    public static final SourceViewerTypeEnum VIEW_VC = new SourceViewerTypeEnum("viewvc", "View VC");
    public static final SourceViewerTypeEnum FISHEYE = new SourceViewerTypeEnum("fisheye", "Fisheye");
    public static final SourceViewerTypeEnum P4_WEB = new SourceViewerTypeEnum("p4web", "P4 Web");

    private String label = null;

    /**
     * The super constructor registers each constant under its name, which getEnum later searches.
     */
    protected SourceViewerTypeEnum(String name, String label) {
        super(name);
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
