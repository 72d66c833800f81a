/*
 * Serves the admin pages that list, reorder, create, edit and delete statuses. Each public task
 * takes the request and returns a DynamicResponse that forwards to a JSP, redirects to the list or
 * closes the popup. getStatus is the shared lookup: it restores the status named by the statusId
 * parameter and caches it in the request attribute "status", so later steps of the same request
 * reuse it. Changes go through StatusFactory, the Status objects and the default CleanupConfig,
 * and are committed on the current UnitOfWork. assertPermission requires the system-tab
 * permission, and the breadcrumb trail sits under the system trail.
 */
package com.torrotix.ubuild.web.admin.status;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.cleanup.CleanupConfig;
import com.torrotix.ubuild.domain.cleanup.CleanupConfigFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.security.AuthorizationRuntimeException;
import com.torrotix.ubuild.domain.security.SystemFunction;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.status.Status;
import com.torrotix.ubuild.domain.status.StatusFactory;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.web.BaseTasks;
import com.torrotix.ubuild.web.controller.ClosePopupResponse;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.controller.RedirectResponse;
import com.torrotix.ubuild.web.util.BreadCrumb;
import com.torrotix.ubuild.web.util.BreadCrumbTrail;
import com.torrotix.ubuild.web.util.DynamicResponseException;
import com.torrotix.ubuild.web.util.FormErrors;
import com.torrotix.ubuild.web.util.SecureTask;
import com.torrotix.ubuild.web.util.Trailable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Contains standard View and Processing tasks for Status actions.
 */
public class StatusTasks 
        extends BaseTasks 
        implements SecureTask, Trailable {

    public Status getStatus(HttpServletRequest request, boolean required) 
            throws DynamicResponseException {
        Status result = null;
        // A restore happens only when an id is given and the cached status is absent or has a
        // different id. With no id, the cached value, possibly null, is returned unchanged.
        // Example: the attribute holds status 5 and statusId is 7, so status 7 is restored and
        // replaces it in the request.
        Long statusId = Form.getId(request, "statusId");
        
        // look for an existing request attribute
        result = (Status)request.getAttribute("status");
        
        // if existing, check that it matches the parameters
        if ((statusId != null) 
                && ((result == null) || !statusId.equals(result.getId()))) {
            try {
                result = StatusFactory.getInstance().restore(statusId);
            } 
            catch (PersistenceException e) {
                // A failed lookup becomes an unchecked exception with a translated message, so
                // callers of getStatus handle no checked PersistenceException.
                throw new PersistenceRuntimeException(
                        TranslateMessage.translate("StatusRestoringByIdException"), e);
            }
            // save our restored Status in the request scope
            request.setAttribute("status", result);
        }
        // When a status is required, a missing one ends the task with a redirect to the list page,
        // carried by DynamicResponseException, instead of a null return.
        if (result == null && required) {
            throw new DynamicResponseException(
                new RedirectResponse(methodUrl("viewList")));
        }
        
        return result;

    }

    public DynamicResponse viewList(HttpServletRequest request, 
            HttpServletResponse response)
        throws Exception {
        
        request.setAttribute("statusList", 
            StatusFactory.getInstance().restoreAll());
        return new ForwardResponse(jspUrl("viewStatusList"));
    }
    
    public DynamicResponse moveStatus(HttpServletRequest request, 
            HttpServletResponse response) 
        throws Exception {
        // Both indexes are zero-based positions in the order restoreAll returns. moveToIndex
        // applies to the list after the moved status has been taken out, so either index outside
        // the list's bounds makes the List throw IndexOutOfBoundsException.
        int moveIndex   = Form.getInteger(request, "moveIndex");
        int moveToIndex = Form.getInteger(request, "moveToIndex");
        
        List<Status> statusList = new ArrayList<Status>();
        Status[] statuses = StatusFactory.getInstance().restoreAll();
        Collections.addAll(statusList, statuses);
        
        // Example: statuses [A, B, C, D] with moveIndex 0 and moveToIndex 2 become [B, C, D] after
        // the remove and [B, C, A, D] after the insert.
        Status statusToMove = statusList.remove(moveIndex);
        statusList.add(moveToIndex, statusToMove);

        // Every status is renumbered from 1 in its new position, so the example gives B=1, C=2,
        // A=3, D=4, and these are committed on the current unit of work.
        int seq = 1;
        for (Status status : statusList) {
            status.setSeq(seq++);
        }
        
        UnitOfWork.getCurrent().commit();
        
        return new RedirectResponse(methodUrl("viewList"));
    }
    
    public DynamicResponse newStatus(HttpServletRequest request,
            HttpServletResponse response)
        throws Exception {
        
        // A new status uses the same edit flow as an existing one. With no statusId in the
        // request, viewStatus has no status to restore.
        return new ForwardResponse(methodUrl("editStatus"));
    }

    public DynamicResponse editStatus(HttpServletRequest request,
            HttpServletResponse response)
        throws Exception {
        
        // Edit mode is flagged on the request before forwarding to viewStatus, which loads the
        // status, if any, and shows the popup JSP.
        setEditMode(request);
        return new ForwardResponse(methodUrl("viewStatus"));
    }
    
    public DynamicResponse viewStatus(HttpServletRequest request,
            HttpServletResponse response)
        throws Exception {
        
        // The lookup is optional here and serves only to put the status into the request attribute
        // for the JSP. A missing status is not an error.
        getStatus(request, false);
        return new ForwardResponse(jspUrl("statusPopup"));
    }
    
    public DynamicResponse cancelStatus(HttpServletRequest request,
            HttpServletResponse response)
        throws Exception {
        
        return new ClosePopupResponse();
    }
    
    /**
     * Validates the form, then either creates a status with its cleanup settings or updates an
     * existing one. On success it closes the popup; on failure it forwards back to the edit popup
     * with the errors attribute set.
     */
    public DynamicResponse saveStatus(HttpServletRequest request,
            HttpServletResponse response)
        throws Exception {
        
        Status status = getStatus(request, false);
        CleanupConfig cleanupConfig = CleanupConfigFactory.getInstance().restoreDefault();
        
        DynamicResponse result = null;
        FormErrors errors = new FormErrors();
        
        String name        = Form.get(request, "name");
        String description = Form.get(request, "description");
        String color       = Form.get(request, "color");
        Integer keepDays = Form.getInteger(request, "keepDays");
        Integer keepYoungest = Form.getInteger(request, "keepYoungest");
        Integer cleanupTypeId = Form.getInteger(request, "cleanupType");
        
        Status conflict = null;
        // A name is required unless an existing status is locked. Locked statuses keep their name,
        // because only unlocked ones are renamed below.
        if (name == null && (status == null || !status.isLocked())) {
            errors.addFieldError("name", TranslateMessage.translate("NameIsRequiredError"));
        }
        else {
            // get conflicting status if it exists
            conflict = StatusFactory.getInstance().restoreForName(name);
            // validate unique name
            if (conflict != null && !conflict.equals(status)) {
                // A name held by a different status is rejected. Finding the status being edited
                // under its own name does not count as a conflict.
                errors.addFieldError("name", 
                        TranslateMessage.translate("NameAlreadyInUseError", name));
            }
        }
        
        // Zero is accepted for both counts and only negative values are refused. An empty field
        // leaves the value null.
        if (keepDays != null && keepDays < 0) {
            errors.addFieldError("keepDays", TranslateMessage.translate("MinimumNumberOfDaysError")); 
        }
        
        if (keepYoungest != null && keepYoungest < 0) {
            errors.addFieldError("keepYoungest", TranslateMessage.translate("MinimumNumberOfDaysError"));
        }
        
        if (errors.isEmpty()) {
            if (status == null) {
                status = new Status(name);
                status.store();
                // The new status is stored and committed first, and only then are its cleanup
                // settings set. Editing an existing status leaves its cleanup settings untouched.
                UnitOfWork.getCurrent().commit();
                
                // An empty field stores Integer.MAX_VALUE, which the code marks as meaning no
                // cleanup.
                if (keepDays != null) {
                    cleanupConfig.setStatusExpiration(status, keepDays);
                } 
                else {
                    // a no-cleanup indicator
                    cleanupConfig.setStatusExpiration(status, Integer.MAX_VALUE);
                }
                
                if (keepYoungest != null) {
                    cleanupConfig.setStatusMinKeep(status, keepYoungest);
                } else {
                    // a no-cleanup indicator
                    cleanupConfig.setStatusMinKeep(status, Integer.MAX_VALUE);
                }
                
                // A missing cleanup type id, or one for which getCleanupTypeForId returns null,
                // falls back to CLEANUP_INACTIVATE.
                if (cleanupTypeId == null 
                        || CleanupConfig.getCleanupTypeForId(cleanupTypeId) == null) {
                    cleanupConfig.setStatusCleanupType(status, CleanupConfig.CLEANUP_INACTIVATE);
                } else {
                    cleanupConfig.setStatusCleanupType(status, CleanupConfig.getCleanupTypeForId(cleanupTypeId));
                }
                
                cleanupConfig.store();
            }
            else if (!status.isLocked()) {
                // A locked status keeps its stored name even if a new one is posted, while color
                // and description below are set for every saved status.
                status.setName(name);
            }
            
            status.setColor(color);
            status.setDescription(description);
            
            // This commit covers the changes made after the first commit: color, description and,
            // for a new status, the stored cleanup config.
            UnitOfWork.getCurrent().commit();
            
            result = new ClosePopupResponse();
        }
        else {
            request.setAttribute("errors", errors);
            // Forwarding to editStatus sets edit mode again and reloads the same popup, with the
            // errors attribute available to it.
            result = new ForwardResponse(methodUrl("editStatus"));
        }
        
        return result;
    }
    
    public DynamicResponse removeStatus(HttpServletRequest request, 
            HttpServletResponse response) 
        throws Exception {
        
        // The lookup is required, so a request with neither a statusId nor a cached status
        // redirects to the list instead of deleting anything.
        Status status = getStatus(request, true);
        status.delete();

        UnitOfWork.getCurrent().commit();

        return new RedirectResponse(methodUrl("viewList"));
    }
    

    @Override
    public String getConversationNotFoundUrl() {
        // A lost conversation sends the user back to the status list.
        return methodUrl("viewList");
    }
    
    // **************************************************
    // *  SecureTask implementation                     *
    // **************************************************
    @Override
    public void assertPermission() throws AuthorizationRuntimeException {
        // Checks for the system-tab permission; a failure is signalled by
        // AuthorizationRuntimeException.
        SystemFunction.assertPermission(UBuildAction.SYSTEM_TAB);
    }
    
    // **************************************************
    // *  Trailable implementation                      *
    // **************************************************
    /**
     * @see com.torrotix.ubuild.web.util.Trailable#getTrail(javax.servlet.http.HttpServletRequest)
     */
    @Override
    public BreadCrumbTrail getTrail(HttpServletRequest request) {
        
        // The trail is the system trail followed by a Statuses crumb that links to the list page.
        BreadCrumbTrail result = BreadCrumbTrail.createSystemCrumbTrail();
        result.add(new BreadCrumb(
            TranslateMessage.translate("Statuses"), methodUrl("viewList")));
        return result;
    }
}
