/*
 * Handles the pages specific to cron expression schedules inside the generic schedule flow. The
 * schedule being edited is shared with ScheduleTasks through the conversation attribute
 * "schedule". This class either places a fresh CronExpressionSchedule there or resolves the
 * current one with ScheduleTasks.getSchedule, and returns to ScheduleTasks URLs for viewing and
 * editing. Saving reads the name, description and cron expression fields and stores and commits
 * only when no field error occurred.
 */
package com.torrotix.ubuild.web.admin.schedules.cron;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.schedule.cron.CronExpressionSchedule;
import com.torrotix.ubuild.domain.schedule.cron.InvalidCronExpressionException;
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

/**
 * Wraps a CronExpressionSchedule and allows web UI operations on it.
 */
public class CronExpressionScheduleTasks extends SystemScheduleAdminSecured implements SecureTask, CronExpressionScheduleConstants, ConversationLifecycleSupport {
   
    
    /**
     * Treats the method name as a property key of the CronExpressionSchedule domain
     * implementation. With no such property, it builds a ProjectTasks URL for the method and
     * carries the current conversation only when asked. With one, the configured URL is used, and
     * ?cid= is appended only when a conversation is requested, exists and is not marked for close.
     */
    @Override
    public String methodUrl(String method, boolean withConversation) {
        String result = DomainUtil.getInstance().getDomainImplProperty("Schedule", CronExpressionSchedule.class, method);
        if (result == null) {
            Conversation conversation = withConversation ? Conversation.get() : null;
            return ControllerServlet.classMethodUrl(ProjectTasks.class, method, conversation);
        }
        else {
            Conversation conversation = Conversation.get();
            if (withConversation && conversation != null && !conversation.isMarkedForClose()) {
                result += "?cid="+conversation.getCid();
            }
            return result;
        }
    }

    
    /**
     * Requires an open conversation. A fresh unsaved schedule replaces any cached one, so
     * getSchedule returns it on later requests without a scheduleId, and the generic view shows it
     * in edit mode.
     */
    public DynamicResponse newCronExpressionSchedule(HttpServletRequest  request, HttpServletResponse response)
            throws Exception {
        
        Conversation conversation = getConversation(request);
        CronExpressionSchedule cronSchedule = new CronExpressionSchedule();
        conversation.setAttribute("schedule", cronSchedule);
        DynamicResponse result = new ForwardResponse(new ScheduleTasks().methodUrl("viewSchedule"))
        .addAttr("mode", "edit");
        return result;
    }
    
    
    /**
     * Puts the type list on the request for the page. It resolves the schedule only so that it is
     * loaded into the conversation, or AttributeMissingException is thrown, before forwarding.
     */
    public DynamicResponse viewCronExpressionSchedule(HttpServletRequest  request, HttpServletResponse response) 
            throws Exception {
        DomainImpl[] implList = 
            DomainUtil.getInstance().getDomainImplsForType("Schedule");
        request.setAttribute("schedule_type_list", implList);
        (new ScheduleTasks()).getSchedule(request);
        DynamicResponse result = new ForwardResponse(
                methodUrl(VIEW_MAIN_JSP));
        return result;
    }
    
    /**
     * Runs the same resolve check as the view, then goes back through the generic view in edit
     * mode.
     */
    public DynamicResponse editCronExpressionSchedule(HttpServletRequest  request, HttpServletResponse response)
            throws Exception {
        (new ScheduleTasks()).getSchedule(request);
        return new ForwardResponse(new ScheduleTasks().methodUrl("viewSchedule")).addAttr("mode", "edit");
    }
    
    /**
     * Every field is checked before errors are reported, so one response lists all problems. Name
     * and cron expression are required, and a null description clears the stored one. Setters run
     * before the error check, so on failure the cached schedule already holds the accepted values,
     * such as a new name beside a rejected cron expression. Nothing is stored in that case, and
     * the edit page is forwarded to with the errors.
     */
    public DynamicResponse saveCronExpressionSchedule(HttpServletRequest  request, HttpServletResponse response) 
            throws Exception {

        Conversation         conversation = getConversation(request);
        CronExpressionSchedule schedule  = 
            (CronExpressionSchedule) (new ScheduleTasks()).getSchedule(request);
        FormErrors           errors      = new FormErrors();
        
        String  name        = Form.getString(request, NAME_FIELD);
        if (name != null) {
            schedule.setName(name);
        }
        else {
            errors.addFieldError(NAME_FIELD, TranslateMessage.translate("NameIsEmptyError"));
        }
            
        String  description = Form.getString(request, DESCRIPTION_FIELD);
        if (description != null) {
            schedule.setDescription(description);
        } 
        else {
            schedule.setDescription(null);
        }
        
        String  cronExpr = Form.getString(request, CRON_EXPR_FIELD);
        if (cronExpr != null) {
            try {
                // setCronExpression does the validation, and its exception message becomes the
                // field error.
                schedule.setCronExpression(cronExpr);
            }
            catch (InvalidCronExpressionException e) {
                errors.addFieldError(CRON_EXPR_FIELD, e.getMessage());
            }
        } else {
            errors.addFieldError(CRON_EXPR_FIELD, TranslateMessage.translate("CronExpressionEmptyError"));
        }
                
        DynamicResponse result;
        
        // On success the schedule is stored and the conversation committed but left open, so the
        // redirect to the view still finds the schedule.
        if (errors.isEmpty()){
            schedule.store();
            conversation.commit();
            result = new RedirectResponse(new ScheduleTasks().methodUrl("viewSchedule"));
        }
        else {
            request.setAttribute("errors",   errors);
            
            result = new ForwardResponse(new ScheduleTasks().methodUrl("editSchedule"));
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
     * Uses the generic schedule fallback, which is the schedule list.
     */
    @Override
    public String getConversationNotFoundUrl() {
        return (new ScheduleTasks().getConversationNotFoundUrl());
    }

}
