/*
 * Prints the value attribute, escaped by JavascriptUtil.escapeJs, straight to the page output and
 * skips any tag body.
 */
package com.torrotix.anthill3.web.tags;

import com.torrotix.integration.origami.commons.util.JavascriptUtil;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

public class JavascriptEscapeTag extends TagSupport {
    private static final long serialVersionUID = 1L;

    private String value;
    
    
    
    /**
     * Also usable as a static helper outside the tag.
     */
    public static String escapeJs(String str) {
        if (str != null) {
            return JavascriptUtil.escapeJs(str);
        }
        // A null value prints the literal text (null) rather than an empty string, so the output
        // is never blank for a missing value.
        return "(null)";
    }

    
    public JavascriptEscapeTag() {
        super();
    }
    
    
    public void setValue(String newValue) {
        value = newValue;
    }
    
    public String getValue() {
        return value;
    }
    
    
    public int doStartTag() throws JspException {
        try {
            JspWriter out = pageContext.getOut();

            String value = getValue();
            String formatted = escapeJs(value);

            out.print(formatted);

            return SKIP_BODY;
        }
        catch (IOException e) {
            // The IOException's message and cause are kept in the JspException.
            throw new JspException("Error: " + e.getMessage(), e);
        }
    }
}
