package com.torrotix.ubuild.web.tags;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.web.util.FieldError;
import com.torrotix.ubuild.web.util.FormErrors;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

/**
 * Includes the page named by the page-scoped "errorPage" attribute when the request's FormErrors
 * hold an error for the configured field.
 */
public class FieldErrorTag implements Tag {

    private PageContext pageContext;
    private Tag parent;

    private String field;
    private String cssClass;
    
    /**
     * 
     * The field that this error block will be shown for
     * 
     * @param field for this error block
     */
    public void setfield(String field) {
        this.field = field;
    }
    
    /**
     * 
     * a css class for the error message
     * 
     * @param cssClass for this error message
     */
    public void setCssClass(String cssClass) {
        this.cssClass = cssClass;
    }
    
    /* (non-Javadoc)
     * @see javax.servlet.jsp.tagext.Tag#doStartTag()
     */
    public int doStartTag() throws JspException {
        // JspExceptions pass through as they are, and only other exceptions, such as an I/O
        // failure during the include, are wrapped. This relies on the JspException clause coming
        // before the general one.
        try {
            final ServletRequest request = pageContext.getRequest();
            final String errorPage = (String) pageContext.getAttribute("errorPage");
            // Checked before the errors are looked at, so a page using this tag fails even when
            // the form has no errors. The servlet path is added to the message when the request is
            // HTTP.
            if (errorPage == null) {
                // no error page attribute was set
                StringBuilder message = 
                    new StringBuilder(TranslateMessage.translate("FieldErrorTemplateNotSpecified"));
                if (request instanceof HttpServletRequest) {
                    message.append(" - ").append(((HttpServletRequest) request).getServletPath());
                }
                throw new JspException(message.toString());
            }
    
            FormErrors errors = (FormErrors) request.getAttribute("errors");
            if (errors != null) {
                FieldError fe = errors.getFieldError(this.field);
                if (fe != null) {
                    // Passed as request attributes so the included error page can render them. A
                    // null css class becomes an empty string.
                    request.setAttribute("field", this.field);
                    request.setAttribute("cssClass", (this.cssClass == null ? "" : this.cssClass));
                    // show error div
                    pageContext.include(errorPage);
                }
            }
        }
        catch (JspException e) {
            // pass JspExceptions on so error is displayed
            throw e;
        }
        catch (Exception e) {
            // wrap all other exceptions in JspExceptions
            throw new JspException(
                    TranslateMessage.translate("ErrorWithColon") + " " + TranslateMessage.translate("ExceptionWritingToClientError") + 
                    ": " + e.getMessage());
        }
            
        // The tag body is never evaluated.
        return Tag.SKIP_BODY;
    }

    /* (non-Javadoc)
     * @see javax.servlet.jsp.tagext.Tag#doEndTag()
     */
    public int doEndTag() throws JspException {
        return Tag.EVAL_PAGE;
    }

    /* (non-Javadoc)
     * @see javax.servlet.jsp.tagext.Tag#release()
     */
    public void release() {
        //nothing to do
    }

    /* (non-Javadoc)
     * @see javax.servlet.jsp.tagext.Tag#setPageContext(javax.servlet.jsp.PageContext)
     */
    public void setPageContext(final PageContext pc) {
        this.pageContext = pc;
    }

    /* (non-Javadoc)
     * @see javax.servlet.jsp.tagext.Tag#setParent(javax.servlet.jsp.tagext.Tag)
     */
    public void setParent(final Tag parent) {
        this.parent = parent;
    }

    /* (non-Javadoc)
     * @see javax.servlet.jsp.tagext.Tag#getParent()
     */
    public Tag getParent() {
        return this.parent;
    }
}
