/*
 * Names used by the cron expression schedule pages: command names, the form fields read when
 * saving, and property keys that CronExpressionScheduleTasks.methodUrl resolves to URLs.
 */
package com.torrotix.ubuild.web.admin.schedules.cron;

/**
 * Commands carry the package name as a prefix, for example
 * "com.torrotix.ubuild.web.admin.schedules.cron-set".
 */
public interface CronExpressionScheduleConstants {
    public static final String SET_COMMAND = CronExpressionScheduleConstants.class.getPackage().getName() + "-set";
    public static final String CANCEL_COMMAND = CronExpressionScheduleConstants.class.getPackage().getName()+ "-cancel";
    public static final String EDIT_COMMAND = CronExpressionScheduleConstants.class.getPackage().getName()+ "-edit";
    
    public static final String NAME_FIELD   = "name";
    public static final String DESCRIPTION_FIELD = "description";
    public static final String CRON_EXPR_FIELD = "cronExpr";
    
    /**
     * These are property keys, not URLs; methodUrl looks them up on the CronExpressionSchedule
     * domain implementation, so VIEW_MAIN_JSP yields whatever page is configured under
     * view-main-jsp.
     */
    public static final String VIEW_MAIN_SERVLET =  "view-main-servlet";
    public static final String VIEW_MAIN_JSP =      "view-main-jsp";
        
    public static final String SAVE_MAIN_SERVLET =  "save-main-servlet";
    public static final String SAVE_MAIN_JSP =      "save-main-jsp";
    
}
