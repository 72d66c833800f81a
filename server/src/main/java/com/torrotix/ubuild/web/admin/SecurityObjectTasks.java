package com.torrotix.ubuild.web.admin;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.security.SecuredPersistent;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.domain.security.UBuildUserFactory;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.web.BaseTasks;
import com.torrotix.ubuild.web.controller.ClosePopupResponse;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.util.AttributeMissingException;
import com.torrotix.ubuild.web.util.SecureTask;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base class for secured user and group tasks.  Provides common tasks for view/edit
 * secured objects.
 */
public abstract class SecurityObjectTasks extends BaseTasks implements SecureTask {

    /**
     * Retrieve the secured persistent object from the request, if any.
     * @param request -- request to retrieve the secured persistent object from
     * @return The SecuredPersistent identified by the request, if any
     * @throws Exception
     */
    protected abstract SecuredPersistent getSecuredPersistent(HttpServletRequest request) throws Exception;

    /**
     * Get associated user.
     * @param request - request to retrieve the user from
     * @return User specified by the -> "userId" request param.
     * @throws Exception
     */
    public UBuildUser getUser(HttpServletRequest request) throws Exception {
        UBuildUser result = null;
        // The id comes from the "userId" request parameter and may be null when none is given.
        Long id = Form.getId(request, "userId");
        // A restore happens only when an id was supplied.
        if (id != null && (result == null || !id.equals(result.getId()))) {
            result = UBuildUserFactory.getInstance().restore(id);
        }
        // A missing id and an id with no stored user both end here, so callers never receive null.
        if (result == null) {
            throw new AttributeMissingException(TranslateMessage.translate(
                    "ItemIsMissing", "user"));
        }
        return result;
    }
    
    /**
     * cancel out of the edit users palette
     * @param request
     * @param response
     * @return DynamicResponse that closes the popup.
     * @throws Exception
     */
    public DynamicResponse cancelSecurity(HttpServletRequest request,
            HttpServletResponse response)
    throws Exception {
        return new ClosePopupResponse();
    }

    /**
     * @param request
     * @param response
     * @return DynamicResponse for viewSecurity page.
     * @throws Exception
     */
    public DynamicResponse viewSecurity(HttpServletRequest request,
            HttpServletResponse response)
    throws Exception {
        // Order matters here: close any current unit of work, then get or begin the conversation,
        // and only then load the secured object.
        closeCurrentUnitOfWork();
        getOrBeginConversation(request);
        // Subclasses may return null, and then the page receives a null "persistent" attribute.
        request.setAttribute("persistent", getSecuredPersistent(request));
        return new ForwardResponse(jspUrl("viewSecurity"));
    }

    /**
     * Helper method to close the current unit of work, if any.
     * See {@link UnitOfWork#close()}
     *
     */
    protected void closeCurrentUnitOfWork() {
        // The guard makes this a no-op when no unit of work is bound.
        if (UnitOfWork.hasCurrent()) {
            UnitOfWork.getCurrent().close();
        }
    }
}
