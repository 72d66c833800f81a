package com.torrotix.ubuild.web.admin.cleanup;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.cleanup.CleanupConfig;
import com.torrotix.ubuild.domain.cleanup.CleanupConfigFactory;
import com.torrotix.ubuild.domain.schedule.Schedule;
import com.torrotix.ubuild.domain.schedule.ScheduleFactory;
import com.torrotix.ubuild.domain.security.AuthorizationRuntimeException;
import com.torrotix.ubuild.domain.security.SystemFunction;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.singleton.cleanup.Cleanup;
import com.torrotix.ubuild.domain.singleton.cleanup.CleanupFactory;
import com.torrotix.ubuild.domain.status.Status;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.web.BaseTasks;
import com.torrotix.ubuild.web.admin.status.StatusTasks;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.controller.RedirectResponse;
import com.torrotix.ubuild.web.controller.RedirectTopResponse;
import com.torrotix.ubuild.web.util.BreadCrumb;
import com.torrotix.ubuild.web.util.BreadCrumbTrail;
import com.torrotix.ubuild.web.util.FormErrors;
import com.torrotix.ubuild.web.util.SecureTask;
import com.torrotix.ubuild.web.util.Trailable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Every action here first passes assertPermission, so all of them require the system tab
 * permission.
 */
public class CleanupTasks extends BaseTasks implements SecureTask, Trailable {
    
    /**
     * Restore the Cleanup and put it in the request.
     * The Cleanup will not be stored, however. 
     * 
     * @param request The servlet request.
     * 
     * @return the Cleanup.
     * @throws Exception 
     * 
     */
    private Cleanup getCleanup(HttpServletRequest request) throws Exception {
        // The restored Cleanup goes into the request as "cleanup" so the JSP can render it.
        // Nothing is stored until saveCleanup calls store() and commits.
        Cleanup result = CleanupFactory.getInstance().restore();
        request.setAttribute("cleanup", result);
        return result;
    }

    /**
     * Restore the default Cleanup Config and put it in the request.
     * The Cleanup Config will not be stored, however. 
     * 
     * @param request The servlet request.
     * 
     * @return the Cleanup Config.
     * @throws Exception 
     * 
     */
    private CleanupConfig getCleanupConfig(HttpServletRequest request) throws Exception {
        // Exposed as "cleanupConfig" for the JSPs. Changes persist only after store() and a commit
        // of the current unit of work.
        CleanupConfig result = CleanupConfigFactory.getInstance().restoreDefault();
        request.setAttribute("cleanupConfig", result);
        return result;
    }

    @Override
    public BreadCrumbTrail getTrail(HttpServletRequest request) {
        BreadCrumbTrail trail = BreadCrumbTrail.createSystemCrumbTrail();
        trail.add(new BreadCrumb(TranslateMessage.translate("Cleanup"), methodUrl("viewCleanup")));
        return trail;
    }

    /**
     * Just view the cleanup.
     * 
     * @param request The servlet request.
     * @param response The servlet response.
     * 
     * @return the next jsp.
     * @throws Exception 
     */
    public DynamicResponse viewCleanup(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Loads the cleanup, the default config and every schedule, because the page offers all
        // schedules as choices.
        getCleanup(request);
        getCleanupConfig(request);
        Schedule[] scheduleList = ScheduleFactory.getInstance().restoreAll();
        request.setAttribute("scheduleList", scheduleList);

        DynamicResponse result = new ForwardResponse(jspUrl("viewCleanup"));
        return result;
    }

    /**
     * Make the cleanup editable.
     * 
     * @param request The servlet request.
     * @param response The servlet response.
     * 
     * @return the next jsp.
     * @throws Exception 
     */
    public DynamicResponse editCleanup(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Forwards to the view action instead of the JSP, so the edit-mode flag set on this
        // request is seen when the page is rebuilt.
        setEditMode(request);
        return new ForwardResponse(methodUrl("viewCleanup"));
    }

    /**
     * Cancels the edit and redirects to the cleanup view.
     * 
     * @param request The servlet request.
     * @param response The servlet response.
     * 
     * @return the next jsp.
     * @throws Exception 
     */
    public DynamicResponse cancelCleanup(HttpServletRequest request, HttpServletResponse response) throws Exception {
        getCleanup(request);
        return new RedirectResponse(methodUrl("viewCleanup")); 
    }
    
    /**
     * Saves the cleanup.
     * 
     * @param request The servlet request.
     * @param response The servlet response.
     * 
     * @return the next jsp.
     * @throws Exception 
     */
    public DynamicResponse saveCleanup(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // restore the cleanup
        Cleanup cleanup = getCleanup(request);

        FormErrors errors = new FormErrors();

        // update schedule
        Long scheduleId = Form.getId(request, "scheduleId");
        // An empty schedule field clears the schedule rather than keeping the old one.
        if (scheduleId != null) {
            Schedule schedule = ScheduleFactory.getInstance().restore(scheduleId);
            cleanup.setSchedule(schedule);
        }
        else {
            cleanup.setSchedule(null);
        }

        // update days to keep lockable resources
        Integer keepLockableResources = Form.getInteger(request, "keepLockableResources");
        // A blank or non-numeric field asks for a value. The setter does the range check, and its
        // exception message becomes the field error text.
        if (keepLockableResources == null) {
            errors.addFieldError("keepLockableResources", TranslateMessage.translate("PropertyValueRequiredError"));
        }
        else {
            try {
                cleanup.setDaysToKeepLockableResources(keepLockableResources);
            }
            catch (IllegalArgumentException e) {
                errors.addFieldError("keepLockableResources", e.getMessage());
            }
        }
        
        DynamicResponse result;
        // On any error nothing is stored or committed. The request is forwarded back into edit
        // mode and shows the errors.
        if (!errors.isEmpty()) {
            // get the jsp to render errors
            request.setAttribute("errors", errors);
            result = new ForwardResponse(methodUrl("editCleanup"));
        }
        else {
            // store the cleanup
            cleanup.store();
            
            // remove the cleanup from the request
            request.removeAttribute("cleanup");

            // commit unit of work
            UnitOfWork.getCurrent().commit();
            
            // redirect on success
            result = new RedirectResponse(methodUrl("viewCleanup"));
        }

        return result;
    }

    /**
     * Open the edit popup for cleanup build request settings.
     * 
     * @param request the servlet request
     * @param response the servlet response
     * @return the next jsp
     * @throws Exception 
     */
    public DynamicResponse editCleanupBuildRequestsPopup(HttpServletRequest request, HttpServletResponse response) throws Exception {
        getCleanupConfig(request);
        setEditMode(request);

        return new ForwardResponse(jspUrl("viewCleanupBuildRequestPopup"));
    }

    /**
     * Save the cleanup build request settings entered in the edit popup.
     * 
     * @param request the servlet request
     * @param response the servlet response
     * @return the next jsp
     * @throws Exception 
     */
    public DynamicResponse saveCleanupBuildRequestsPopup(HttpServletRequest request, HttpServletResponse response) throws Exception {
        DynamicResponse result = null;
        
        // get the cleanup config
        CleanupConfig cleanup = getCleanupConfig(request);
        
        FormErrors errors = new FormErrors();
        
        // update cleanup expire days
        Integer cleanExp = Form.getInteger(request, "miscExpire");
        // A blank field stores Integer.MAX_VALUE, which means no limit. Negative values are
        // rejected, and 0 is allowed.
        if (cleanExp != null) {
            if (cleanExp >= 0) {
                cleanup.setMiscExpire(cleanExp);
            }
            else {
                errors.addFieldError("miscExpire", TranslateMessage.translate("MinimumNumberOfDaysError"));
            }
        }
        else {
            cleanup.setMiscExpire(Integer.MAX_VALUE);
        }

        // update build request expire days
        Integer reqExp = Form.getInteger(request, "requestExpire");
        // Same rule as miscExpire: blank stores Integer.MAX_VALUE, a negative value is an error,
        // and 0 is allowed.
        if (reqExp != null) {
            if (reqExp >= 0) {
                cleanup.setBuildRequestExpire(reqExp);
            }
            else {
                errors.addFieldError("requestExpire", TranslateMessage.translate("MinimumNumberOfDaysError"));
            }
        }
        else {
            cleanup.setBuildRequestExpire(Integer.MAX_VALUE);
        }

        // Both fields are checked before this point, so one failed field leaves the other's setter
        // already applied. store() and commit still run only when there are no errors.
        if (!errors.isEmpty()) {
            // get the jsp to render errors
            request.setAttribute("errors", errors);
            result = new ForwardResponse(methodUrl("editCleanupBuildRequestsPopup"));
        }
        else {
            // store the cleanup config
            cleanup.store();
            
            // commit unit of work
            UnitOfWork.getCurrent().commit();
            
            // on success
            result = new RedirectTopResponse(methodUrl("viewCleanup"));
        }

        return result;
    }

    /**
     * Open the edit popup for build lives cleanup settings.
     * 
     * @param request the servlet request
     * @param response the servlet response
     * @return the next jsp
     * @throws Exception 
     */
    public DynamicResponse editCleanupBuildLivesPopup(HttpServletRequest request, HttpServletResponse response) throws Exception {
        CleanupConfig cleanupConfig = getCleanupConfig(request);
        Status status = new StatusTasks().getStatus(request, false);
        request.setAttribute("status", status);

        boolean deactiveSettings = Form.getBoolean(request, "deactiveSettings");
        
        CleanupConfig.StatusCleanupType cleanupType = null;
        int keepDays;
        int keepYoungest;
        
        // Precedence is status, then deactive, then base. saveCleanupBuildLivesPopup must pick the
        // same settings group in the same order, or the popup would edit one group and save
        // another.
        if (status != null) {
            cleanupType = cleanupConfig.getStatusCleanupType(status);
            keepDays = cleanupConfig.getStatusExpiration(status);
            keepYoungest = cleanupConfig.getStatusMinKeep(status);
        }
        else {
            if (deactiveSettings) {
                cleanupType = cleanupConfig.getDeactiveCleanupType();
                keepDays = cleanupConfig.getDeactiveExpiration();
                keepYoungest = cleanupConfig.getDeactiveMinKeep();
            }
            else {
                cleanupType = cleanupConfig.getBaseCleanupType();
                keepDays = cleanupConfig.getBaseExpiration();
                keepYoungest = cleanupConfig.getBaseMinKeep();
            }
        }
        
        // Set the cleanup type
        request.setAttribute("cleanupType", cleanupType == null ? "" : String.valueOf(cleanupType.getId()));
        
        // Set the keep days of the live
        request.setAttribute("keepDays", (keepDays == Integer.MAX_VALUE) ? "" : Integer.toString(keepDays));
        
        // Set the keep minimum number of lives
        request.setAttribute("keepYoungest", (keepYoungest == Integer.MAX_VALUE) ? "" : Integer.toString(keepYoungest));

        // The popup needs this flag so its save posts back to the same deactive or base group.
        request.setAttribute("isDeactiveSetting", deactiveSettings);
        
        return new ForwardResponse(jspUrl("viewCleanupBuildLifePopup"));
    }

    /**
     * Save the build lives cleanup settings entered on the edit popup.
     * 
     * @param request the servlet request
     * @param response the servlet response
     * 
     * @return the next jsp
     * 
     * @throws Exception 
     */
    public DynamicResponse saveCleanupBuildLivesPopup(HttpServletRequest request, HttpServletResponse response) throws Exception {
        DynamicResponse result = null;
        
        CleanupConfig cleanupConfig = getCleanupConfig(request);
        
        // status, deactiveSettings and the base settings are chosen with the same precedence as in
        // editCleanupBuildLivesPopup.
        Status status = new StatusTasks().getStatus(request, false);
        
        boolean deactiveSettings = Form.getBoolean(request, "deactiveSettings");
        
        FormErrors errors = new FormErrors();
        
        // update expire days
        Integer keepDays = Form.getInteger(request, "keepDays");
        // Blank means no limit and stores Integer.MAX_VALUE. A negative value is an error, and 0
        // is accepted. For example, 30 keeps lives for 30 days.
        if (keepDays != null) {
            if (keepDays >= 0) {
                if (status != null) {
                    cleanupConfig.setStatusExpiration(status, keepDays);
                }
                else {
                    if (deactiveSettings) {
                        cleanupConfig.setDeactiveExpiration(keepDays);
                    }
                    else {
                        cleanupConfig.setBaseExpiration(keepDays);
                    }
                }
            }
            else {
                errors.addFieldError("keepDays", TranslateMessage.translate("MinimumNumberOfDaysError"));
            }
        }
        else {
            if (status != null) {
                cleanupConfig.setStatusExpiration(status, Integer.MAX_VALUE);
            }
            else {
                if (deactiveSettings) {
                    cleanupConfig.setDeactiveExpiration(Integer.MAX_VALUE);
                }
                else {
                    cleanupConfig.setBaseExpiration(Integer.MAX_VALUE);
                }
            }
        }
        
        // update keep youngest
        Integer keepYoungest = Form.getInteger(request, "keepYoungest");
        // Same rule as keepDays: blank stores Integer.MAX_VALUE, a negative value is an error, and
        // 0 is accepted.
        if (keepYoungest != null) {
            if (keepYoungest >= 0) {
                if (status != null) {
                    cleanupConfig.setStatusMinKeep(status, keepYoungest);
                }
                else {
                    if (deactiveSettings) {
                        cleanupConfig.setDeactiveMinKeep(keepYoungest);
                    }
                    else {
                        cleanupConfig.setBaseMinKeep(keepYoungest);
                    }
                }
            }
            else {
                errors.addFieldError("keepYoungest", TranslateMessage.translate("MinimumNumberOfDaysError"));
            }
        }
        else {
            if (status != null) {
                cleanupConfig.setStatusMinKeep(status, Integer.MAX_VALUE);
            }
            else {
                if (deactiveSettings) {
                    cleanupConfig.setDeactiveMinKeep(Integer.MAX_VALUE);
                }
                else {
                    cleanupConfig.setBaseMinKeep(Integer.MAX_VALUE);
                }
            }
        }
        
        // update cleanup type
        Integer cleanupTypeId = Form.getInteger(request, "cleanupType");
        // Unlike the numeric fields, the type has no blank default. A missing id, or an id that
        // getCleanupTypeForId does not recognise, is an error.
        if ((cleanupTypeId != null) && (CleanupConfig.getCleanupTypeForId(cleanupTypeId) != null)) {
            if (status != null) {
                cleanupConfig.setStatusCleanupType(status, CleanupConfig.getCleanupTypeForId(cleanupTypeId));
            }
            else {
                if (deactiveSettings) {
                    cleanupConfig.setDeactiveCleanupType(CleanupConfig.getCleanupTypeForId(cleanupTypeId));
                }
                else {
                    cleanupConfig.setBaseCleanupType(CleanupConfig.getCleanupTypeForId(cleanupTypeId));
                }
            }
        }
        else {
            errors.addFieldError("cleanupType", TranslateMessage.translate("CleanupTypeNotSetError"));
        }

        // Errors are reported only after all three fields are processed, so every invalid field is
        // shown at once. Store and commit happen only when there are no errors.
        if (!errors.isEmpty()) {
            // get the jsp to render errors
            request.setAttribute("errors", errors);
            result = new ForwardResponse(methodUrl("editCleanupBuildLivesPopup"));
        }
        else {
            // store the cleanup config
            cleanupConfig.store();
            
            // commit unit of work
            UnitOfWork.getCurrent().commit();
            
            // on success
            result = new RedirectTopResponse(methodUrl("viewCleanup"));
        }

        return result;
    }

    @Override
    public String getConversationNotFoundUrl() {
        // Sends the user back to the cleanup view when the conversation has been lost.
        return methodUrl("viewCleanup");
    }

    /**
     * @see com.torrotix.ubuild.web.util.SecureTask#assertPermission()
     */
    @Override
    public void assertPermission() throws AuthorizationRuntimeException {
        SystemFunction.assertPermission(UBuildAction.SYSTEM_TAB);
    }
}
