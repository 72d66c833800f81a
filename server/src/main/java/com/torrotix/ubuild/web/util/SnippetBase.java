package com.torrotix.ubuild.web.util;

import javax.servlet.http.HttpServletRequest;

/**
 * Base for form snippets whose handler methods SnippetDispatcher calls by name.
 */
public abstract class SnippetBase {
    public static final String SNIPPET_METHOD = "snippet_method";
    
    /** 
     * @return the name of this Snippet object (for conditions, postprocessors, etc)
     */
    public String getName() {
        // Null unless a subclass overrides it.
        return null;
    }

    /**
     * Subclasses should override this method to return the path to the JSP
     * that renders this snippet.
     */
    public abstract String getSnippetJspPath();
    
    /**
     * Null when no "errors" attribute was set on the request.
     */
    protected FormErrors getErrors(HttpServletRequest request) {
        FormErrors result = (FormErrors) request.getAttribute("errors");
        return result;
    }
}
