/*
 * Handles the web requests that create, show, edit and save an interval schedule, keeping the
 * schedule under edit in the conversation as "schedule". New and edit requests forward to the
 * shared schedule view in edit mode. Save reads the name, description, interval and start time
 * from the form and gathers every field error. With no errors it stores the schedule and commits
 * the conversation; otherwise it forwards back to the editor with those errors. URLs for this
 * schedule type come from the domain-implementation properties registered for IntervalSchedule,
 * falling back to ProjectTasks URLs when no property exists.
 */
package com.torrotix.ubuild.web.admin.schedules.interval;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.UBuildException;
import com.torrotix.ubuild.domain.schedule.interval.IntervalSchedule;
import com.torrotix.ubuild.domain.security.AbstractSecuredPersistent;
import com.torrotix.ubuild.web.admin.project.ProjectTasks;
import com.torrotix.ubuild.web.admin.schedules.ScheduleTasks;
import com.torrotix.ubuild.web.admin.schedules.SystemScheduleAdminSecured;
import com.torrotix.ubuild.web.controller.ControllerServlet;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.controller.RedirectResponse;
import com.torrotix.ubuild.web.util.Conversation;
import com.torrotix.ubuild.web.util.ConversationLifecycleSupport;
import com.torrotix.ubuild.web.util.DomainImpl;
import com.torrotix.ubuild.web.util.DomainUtil;
import com.torrotix.ubuild.web.util.FormErrors;
import com.torrotix.ubuild.web.util.SecureTask;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IntervalScheduleTasks extends
        SystemScheduleAdminSecured implements SecureTask, IntervalScheduleConstants, ConversationLifecycleSupport {

    @Override
    public String methodUrl(String method, boolean withConversation) {
        String result = null;        
       
        result = DomainUtil.getInstance().getDomainImplProperty("Schedule", IntervalSchedule.class, method);
        if (result == null) {
            Conversation conversation = withConversation ? Conversation.get() : null;
            // With no property for this method, the URL is built against ProjectTasks instead, and
            // a conversation is passed only when one was asked for.
            return ControllerServlet.classMethodUrl(ProjectTasks.class, method, conversation);
        }       
        
        Conversation conversation = Conversation.get();
        // don't add a cid to the URL if there is no conversation propagated in the session
        if (withConversation && conversation != null && !conversation.isMarkedForClose()) {
            result += "?cid=" + conversation.getCid();
        }
        
        return result;
    }
    
    /**
     * Requires an existing conversation; the blank schedule placed in it is what the shared
     * schedule view and the later save operate on.
     */
    public DynamicResponse newIntervalSchedule(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        Conversation conversation = getConversation(request);
        
        IntervalSchedule intervalSchedule =
            new IntervalSchedule();
        conversation.setAttribute("schedule", intervalSchedule);
        
        DynamicResponse result =
            new ForwardResponse(new ScheduleTasks().methodUrl("viewSchedule"))
                .addAttr("mode", "edit");
        return result;
    }
    
    public DynamicResponse viewIntervalSchedule(
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // Every registered Schedule implementation is exposed as schedule_type_list so the page
        // can offer the available schedule types.
        DomainImpl[] implList = DomainUtil.getInstance().getDomainImplsForType("Schedule");
        request.setAttribute("schedule_type_list", implList);

        // Only the lookup is wanted here; the returned schedule is discarded.
        new ScheduleTasks().getSchedule(request);
        DynamicResponse result = new ForwardResponse(methodUrl(VIEW_MAIN_JSP));
        
        return result;
    }
    
    public DynamicResponse editIntervalSchedule(
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        new ScheduleTasks().getSchedule(request);
        return new ForwardResponse(new ScheduleTasks().methodUrl("viewSchedule")).addAttr("mode", "edit");
    }
    
    /**
     * Each field is checked even after an earlier one fails, so a single submit reports every
     * problem at once.
     */
    public DynamicResponse saveIntervalSchedule(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        Conversation conversation = getConversation(request);
        IntervalSchedule schedule = (IntervalSchedule)new ScheduleTasks().getSchedule(request);
        
        FormErrors errors = new FormErrors();
        
        String name = Form.getString(request, "name");
        if (name != null) {
            schedule.setName(name);
        }
        else {
            errors.addFieldError("name", TranslateMessage.translate("NameIsEmptyError"));
        }
        
        String description = Form.getString(request, "description");
        // Description has no required check, so a missing value is written as is.
        schedule.setDescription(description);
        
        String intervalString = Form.getString(request,
                IntervalScheduleConstants.INTERVAL_FIELD);
        // For example, "15" is parsed and handed to setBuildInterval, while "abc" raises
        // NumberFormatException and becomes IntervalBadError.
        if (intervalString != null) {
            try {
                int interval = Integer.parseInt(intervalString);
                schedule.setBuildInterval(interval);
            } catch (UBuildException e) {
                errors.addFieldError(IntervalScheduleConstants.INTERVAL_FIELD, e.getMessage());
            } catch (NumberFormatException e) {
                errors.addFieldError(IntervalScheduleConstants.INTERVAL_FIELD,
                        TranslateMessage.translate("IntervalBadError"));
            }
            
        }
        else {
            errors.addFieldError(IntervalScheduleConstants.INTERVAL_FIELD,
                TranslateMessage.translate("IntervalEmptyError"));
        }
        
        String startTime =
            Form.getString(request, IntervalScheduleConstants.START_TIME_FIELD);
        if (startTime != null) {
            try {
                // The schedule does its own parsing of the start time; a UBuildException message
                // becomes the field error.
                schedule.setStartTime(startTime);
            } catch (UBuildException e) {
                errors.addFieldError(IntervalScheduleConstants.START_TIME_FIELD, e.getMessage());
            }
        }
        else {
            errors.addFieldError(IntervalScheduleConstants.START_TIME_FIELD,
                TranslateMessage.translate("StartTimeEmptyError"));
        }
        
        DynamicResponse result;
        // Success redirects, so a browser refresh does not resubmit the form; failure forwards so
        // the "errors" request attribute reaches the edit page.
        if (errors.isEmpty()) {
            schedule.store();
            conversation.commit();
            result = new RedirectResponse(new ScheduleTasks().methodUrl("viewSchedule"));
        }
        else {
            request.setAttribute("errors", errors);
            result =
                new ForwardResponse(new ScheduleTasks().methodUrl("editSchedule"));
        }
        
        return result;
    }

    @Override
    protected AbstractSecuredPersistent getSecuredPersistent(HttpServletRequest request) throws Exception {
        return null;
    }

    @Override
    public String getConversationNotFoundUrl() {
        // Uses the same fallback page as the general schedule tasks.
        return new ScheduleTasks().getConversationNotFoundUrl();
    }
}
