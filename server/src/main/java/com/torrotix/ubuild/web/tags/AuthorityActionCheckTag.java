package com.torrotix.ubuild.web.tags;

import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.UBuildAction;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

/**
 * Given an action, sets the var attribute with the result of whether you are
 * authorized to do the action.
 */
public class AuthorityActionCheckTag implements Tag {
    private PageContext pageContext;
    private Tag parent;
    
    private UBuildAction action;
    private String varName;
    private boolean resultWhenNotFound = false;

    public int doEndTag() throws JspException {
        // The fallback applies only when no action was set. A name passed to setAction is resolved
        // right away in that setter.
        boolean checkResult = resultWhenNotFound;

        if (action != null) {
            checkResult = Authority.getInstance().hasPermission(action);
        }
        
        // Stored in page scope as a Boolean, so var must be set before the tag ends.
        pageContext.setAttribute(varName, checkResult);

        return 0;
    }

    public int doStartTag() throws JspException {
        return Tag.SKIP_BODY;
    }

    public Tag getParent() {
        return parent;
    }

    public void release() {
    }

    public void setPageContext(PageContext pageContext) {
        this.pageContext = pageContext;
    }

    public void setParent(Tag parent) {
        this.parent = parent;
    }

    /**
     * Specifies the action to be checked for an authority.
     * @param actionName  The name of a {@link UBuildAction} constant.
     */
    public void setAction(String actionName) {
        this.action = UBuildAction.valueOf(actionName);
    }
    
    /**
     * Specifies the attribute name of the object to be set in the pageContext.
     * @param varName  The object attribute name.
     */
    public void setVar(String varName) {
        this.varName = varName;
    }

    /**
     * Specifies the result if action is not found.
     * 
     * @param resultWhenNotFound  The result value.
     */
    public void setResultWhenNotFound(String resultWhenNotFound) {
        // Only "true", in any case, yields true. Null or any other text yields false.
        this.resultWhenNotFound = Boolean.valueOf(resultWhenNotFound);
    }
}
