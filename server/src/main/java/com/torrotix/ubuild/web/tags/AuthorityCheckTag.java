package com.torrotix.ubuild.web.tags;

import com.torrotix.ubuild.domain.security.AbstractSecuredPersistent;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.SecuredPersistent;
import com.torrotix.ubuild.domain.security.UBuildAction;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

/**
 * Given a persistent object and an action, sets the var attribute with the
 * result of whether you are authorized to do the action.
 */
public class AuthorityCheckTag implements Tag {
    private PageContext pageContext;
    private Tag parent;
    
    private AbstractSecuredPersistent persistent;
    private UBuildAction action;
    private String varName;
    private boolean resultWhenNotFound = false;

    public int doEndTag() throws JspException {
        // The fallback applies when the persistent object could not be resolved or no action was
        // set.
        boolean checkResult = resultWhenNotFound;

        if (persistent != null && action != null) {
            checkResult = Authority.getInstance().hasPermission(persistent, action);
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
     * Specifies the persistent object to be checked for an authority.
     * @param persistent  The persistent object or a string name of an attribute
     * in the page context.
     */
    public void setPersistent(Object persistent) {
        // A string is an attribute name looked up across all scopes, so the page context must
        // already be set. An unmatched name leaves the field null.
        if (persistent instanceof String) {
            this.persistent = 
                (AbstractSecuredPersistent) pageContext.findAttribute((String) persistent);
        }
        else if (persistent instanceof SecuredPersistent) {
            // The object must also be an AbstractSecuredPersistent or the cast fails. Any value
            // that is neither a string nor a SecuredPersistent leaves the earlier value unchanged.
            this.persistent = (AbstractSecuredPersistent) persistent;
        }       
    }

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
     * Specifies the result if persistent or action is not found.
     * 
     * @param resultWhenNotFound  The result value.
     */
    public void setResultWhenNotFound(String resultWhenNotFound) {
        this.resultWhenNotFound = Boolean.valueOf(resultWhenNotFound);
    }
}
