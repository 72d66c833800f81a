/*
 * Drives the admin web flow for schedules of any type: listing, choosing a type, creating,
 * viewing, editing, saving, activating, deactivating and deleting. The schedule being worked on is
 * cached in the request's conversation under the key "schedule". getSchedule is the shared entry
 * point that loads that schedule from the scheduleId parameter or reuses the cached one.
 * Type-specific work is not done here: create, view and save forward to servlet URLs looked up per
 * concrete Schedule class through DomainUtil domain-impl properties. Conversations are committed
 * and closed on state changes and closed when the user leaves the flow, after which requests go
 * back to the list.
 */
package com.torrotix.ubuild.web.admin.schedules;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.persistent.UnableToDeleteException;
import com.torrotix.ubuild.domain.schedule.Schedulable;
import com.torrotix.ubuild.domain.schedule.Schedule;
import com.torrotix.ubuild.domain.schedule.ScheduleFactory;
import com.torrotix.ubuild.domain.security.AbstractSecuredPersistent;
import com.torrotix.ubuild.domain.security.SystemFunction;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.singleton.cleanup.Cleanup;
import com.torrotix.ubuild.domain.trigger.Trigger;
import com.torrotix.ubuild.web.admin.cleanup.CleanupTasks;
import com.torrotix.ubuild.web.admin.project.workflow.WorkflowTasks;
import com.torrotix.ubuild.web.controller.ControllerServlet;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.controller.RedirectResponse;
import com.torrotix.ubuild.web.util.AttributeMissingException;
import com.torrotix.ubuild.web.util.BreadCrumbTrail;
import com.torrotix.ubuild.web.util.Conversation;
import com.torrotix.ubuild.web.util.ConversationLifecycleSupport;
import com.torrotix.ubuild.web.util.ConversationRegistry;
import com.torrotix.ubuild.web.util.DomainImpl;
import com.torrotix.ubuild.web.util.DomainUtil;
import com.torrotix.ubuild.web.util.DynamicResponseException;
import com.torrotix.ubuild.web.util.FormErrors;
import com.torrotix.ubuild.web.util.SecureTask;
import com.torrotix.ubuild.web.util.Trailable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ScheduleTasks extends SystemScheduleAdminSecured implements SecureTask, Trailable, ConversationLifecycleSupport {
    private static DomainUtil util = DomainUtil.getInstance();
    private static ScheduleFactory factory = ScheduleFactory.getInstance();

    /**
     * Builds a link to the object a schedule drives. A Trigger links to the workflow trigger page
     * with its id as triggerId. A Cleanup links to the cleanup page only when the current user has
     * the SYSTEM_TAB permission. Any other Schedulable, or a Cleanup without that permission,
     * yields null, so callers must handle a missing link. A null argument throws
     * NullPointerException.
     */
    public String viewScheduleableUrl(Schedulable s) {
        if (s == null) {
            throw new NullPointerException("Can not create Url for NULL Schedulable");
        }

        String result;

        if (s instanceof Trigger) {
            Trigger t = (Trigger)s;
            result = 
                ControllerServlet.classMethodUrl(WorkflowTasks.class, "viewTrigger")
                + "?"
                + "triggerId" + "=" + t.getId();
        }
        else if (s instanceof Cleanup) {
            if (SystemFunction.hasPermission(UBuildAction.SYSTEM_TAB)) {
                if (SystemFunction.hasPermission(UBuildAction.SYSTEM_TAB)) {
                    result = new CleanupTasks().methodUrl("viewCleanup", false);
                }
                else {
                    result = null;
                }
            }
            else {
                result = null;
            }
        }
        else {
            result = null;
        }

        return result;
    }

    /**
     * Resolves the schedule for this request and needs an existing conversation. A scheduleId
     * parameter wins over the cached value only when it differs: with schedule 5 cached,
     * scheduleId=7 restores schedule 7 and replaces the cache, while scheduleId=5 or no parameter
     * reuses the cached object. Any restore failure becomes null and is cached as such, so it
     * surfaces as AttributeMissingException. The same exception is thrown when nothing is cached
     * and no id is given.
     */
    public Schedule getSchedule(HttpServletRequest request)
            throws AttributeMissingException, DynamicResponseException {
        Schedule result        = null;
        Conversation conversation = getConversation(request);
        Long       scheduleId   = Form.getId(request, "scheduleId");

        result = (Schedule)conversation.getAttribute("schedule");

        if (scheduleId != null && (result == null || !scheduleId.equals(result.getId()))) {
            try {
                result = factory.restore(scheduleId);
            }
            catch (Exception e) {
                result = null;
            }

            conversation.setAttribute("schedule", result);
        }

        if (result == null) {
            throw new AttributeMissingException(
                TranslateMessage.translate("ScheduleMissingException"));
        }

        return result;
    }

    /**
     * Gives schedule crumbs when a schedule resolves and the system schedule list crumbs when none
     * does; any other exception leaves the trail null.
     */
    @Override
    public BreadCrumbTrail getTrail(HttpServletRequest request) {
        BreadCrumbTrail trail = null;
        try {
            trail = BreadCrumbTrail.createOpenSchedulesCrumbTrail(getSchedule(request));
        }
        catch (AttributeMissingException same) {
            trail = BreadCrumbTrail.createSystemSchedulesCrumbTrail();
        }
        catch (Exception ex) {
        }
        return trail;
    }

    public DynamicResponse viewList(HttpServletRequest  request,
                                    HttpServletResponse response) throws Exception {
        // Loads every stored schedule into the conversation, then closes the conversation, ending
        // any schedule being worked on before the list page is shown.
        Conversation conversation = getOrBeginConversation(request);
        Schedule[]   scheduleList = factory.restoreAll();

        conversation.setAttribute("scheduleList", scheduleList);
        conversation.close();

        return new ForwardResponse(jspUrl("schedule-list"));
    }

    public DynamicResponse viewTypes(HttpServletRequest  request,
                                     HttpServletResponse response) throws Exception {
        // set the attribute which will contain the configured schedule types
        Conversation conversation = getOrBeginConversation(request);
        // Every domain implementation registered for the Schedule type becomes a choice on the
        // type page.
        DomainImpl[] implList = util.getDomainImplsForType("Schedule");
        conversation.setAttribute("schedule_type_list", implList);

        return new ForwardResponse(jspUrl("schedule-edit-type"));
    }

    public DynamicResponse cancelTypes(HttpServletRequest  request,
                                       HttpServletResponse response) throws Exception {

        getConversation(request).close();

        return new RedirectResponse(methodUrl("viewList"));
    }
    
    /**
     * Sends the user to the create servlet registered for the chosen class name, which must be
     * assignable to Schedule. An absent name, or one naming a non-Schedule class, falls back to
     * the list with the conversation closed. A name that cannot be loaded throws
     * ClassNotFoundException out of this method.
     */
    public DynamicResponse newSchedule(HttpServletRequest  request,
                                       HttpServletResponse response) throws Exception {
        DynamicResponse result = null;
        String scheduleType =  Form.get(request, ScheduleConstants.SCHEDULE_TYPE);
        if (scheduleType != null) {
            // make sure the given type can be a schedule at least
            Class<?> scheduleClass = Class.forName(scheduleType);
            if (Schedule.class.isAssignableFrom(scheduleClass)) {
                result = new ForwardResponse(util.getDomainImplProperty("Schedule", 
                        scheduleClass, ScheduleConstants.CREATE_SERVLET));                
            }
        }
        if (result == null) {
            // provide some default action
            getConversation(request).close();
            result = new ForwardResponse(methodUrl("viewList"));              
        }

        return result;
    }
    
    /**
     * Resolves the schedule first, so a bad or missing id fails here, then shows it through
     * viewSchedule with the mode request attribute set to edit.
     */
    public DynamicResponse editSchedule(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        getOrBeginConversation(request);
        getSchedule(request);

        request.setAttribute("mode", "edit");

        return new ForwardResponse(methodUrl("viewSchedule"));
    }

    public DynamicResponse viewSchedule(HttpServletRequest  request,
                                        HttpServletResponse response) throws Exception {
        // forward to the view servlet of the schedule's type
        getOrBeginConversation(request);
        Schedule schedule = getSchedule(request);
        return new ForwardResponse(util.getDomainImplProperty("Schedule", 
                schedule.getClass(), ScheduleConstants.VIEW_SERVLET));                
    }

    public DynamicResponse cancelSchedule(HttpServletRequest  request,
                                          HttpServletResponse response) throws Exception {
        Conversation conversation = getConversation(request);
        Schedule    schedule     = getSchedule(request);
        DynamicResponse result;

        // A schedule never stored has no page to return to, so its conversation is dropped and the
        // user goes back to the list; a stored one keeps the conversation and returns to its view
        // page.
        if (schedule.isNew()) {
            conversation.close();
            result = new RedirectResponse(methodUrl("viewList"));
        }
        else {
            result = new RedirectResponse(methodUrl("viewSchedule"));
        }

        return result;
    }


    /**
     * Ends the flow without saving anything further: the conversation is closed and the browser
     * redirected to the list.
     */
    public DynamicResponse doneSchedule(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        getConversation(request).close();

        DynamicResponse result = new RedirectResponse(methodUrl("viewList"));
        
        return result;
    }
    
    
    public DynamicResponse saveSchedule(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
            // forward to the save servlet of the schedule's type
        Schedule sched = getSchedule(request);
        DomainUtil util = DomainUtil.getInstance();
        DynamicResponse result = new ForwardResponse(util.getDomainImplProperty("Schedule", 
                sched.getClass(), ScheduleConstants.SAVE_SERVLET));
        
        return result;
    }

    /**
     * commitAndClose persists the cleared active flag, and the list URL is built without a
     * conversation id because the conversation has ended.
     */
    public DynamicResponse deactivateSchedule(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        Conversation conv = ConversationRegistry.begin(request);
        Schedule sched = getSchedule(request);

        sched.setActive(false);
        
        conv.commitAndClose();
        
        return(new RedirectResponse(methodUrl("viewList", false)));
    }

    /**
     * Mirror of deactivateSchedule that sets the active flag back to true.
     */
    public DynamicResponse reactivateSchedule(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        Conversation conv = ConversationRegistry.begin(request);
        Schedule sched = getSchedule(request);

        sched.setActive(true);
        
        conv.commitAndClose();
        
        return(new RedirectResponse(methodUrl("viewList", false)));
    }

    
    /**
     * A deletion failure becomes a field error under DELETE_FIELD and the conversation is left
     * uncommitted. The list is then reached by forward rather than redirect, so the errors request
     * attribute reaches the page. On success the deletion is committed, the conversation closed,
     * and the browser redirected to the list.
     */
    public DynamicResponse deleteSchedule(HttpServletRequest  request, HttpServletResponse response) 
            throws Exception {
        DynamicResponse result = null;
        FormErrors      errors = new FormErrors();
        Conversation conversation = getOrBeginConversation(request);
        Schedule schedule = getSchedule(request);

        try {
            schedule.delete();
        }
        catch (UnableToDeleteException e) {
            errors.addFieldError(ScheduleConstants.DELETE_FIELD, e.getMessage());
        }

        if (!errors.isEmpty()) {
            request.setAttribute("errors",   errors);

            result = new ForwardResponse(methodUrl("viewList"));
        }
        else {
            conversation.commitAndClose();

            result = new RedirectResponse(methodUrl("viewList"));
        }

        return result;
    }


    /**
     * No single persistent object is supplied for security checks on these pages.
     */
    @Override
    protected AbstractSecuredPersistent getSecuredPersistent(HttpServletRequest request)
            throws Exception {
        return null;
    }

    /**
     * A request naming a conversation that no longer exists is sent to the schedule list.
     */
    @Override
    public String getConversationNotFoundUrl() {
        return methodUrl("viewList");
    }

}
