package com.torrotix.ubuild.web.tags;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.commons.xml.XMLUtils;
import com.torrotix.ubuild.web.util.FieldError;
import com.torrotix.ubuild.web.util.FormErrors;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

/**
 * A tag that displays an error message with a custom css class.
 */
public class MessageTag implements Tag {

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
    public void setField(String field) {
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
        // Every exception, a JspException included, is wrapped, so the caller sees only the
        // translated prefix and the original message.
        try {
            final ServletRequest request = pageContext.getRequest();

            // This tag writes the message directly and needs no errorPage attribute. Nothing is
            // printed when there are no errors or none for this field.
            FormErrors errors = (FormErrors) request.getAttribute("errors");
            if (errors != null) {
                FieldError fe = errors.getFieldError(this.field);
                if (fe != null) {
                    // show error div
                    if (this.cssClass != null) {
                        // The span wrapper is written only when a css class is given. Both the
                        // class and the message are XML-escaped before output.
                        pageContext.getOut().print("<span class=\"" + 
                                XMLUtils.escapeStringAndNull(this.cssClass) + "\">");
                    }
                    pageContext.getOut().print(XMLUtils.escapeStringAndNull(fe.getMessage()));
                    if (this.cssClass != null) {
                        pageContext.getOut().print("</span>");
                    }
                }
            }
        }
        catch (Exception e) {
            // wrap exceptions in JspExceptions
            throw new JspException(
                    TranslateMessage.translate("Error") + ":" +
                    TranslateMessage.translate("ExceptionWritingToClientError") + 
                    e.getMessage());
        }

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
