/*
 * Shared names for the schedule admin pages: the request parameter naming a schedule type, form
 * field names, and property keys under which each schedule type registers the servlet URLs that
 * ScheduleTasks forwards to.
 */
package com.torrotix.ubuild.web.admin.schedules;

public interface ScheduleConstants {
    public static final String SCHEDULE_TYPE = "schedule_type";
    
    public final static String DELETE_FIELD = "deleteSchedule";
    public final static String DUMMY_FIELD = "dummyField";

    // servlets for different schedule objects to plug into
    public static final String CREATE_SERVLET = "create-servlet";
    public static final String VIEW_SERVLET = "view-servlet";
    public static final String SAVE_SERVLET = "save-servlet";

    public static final String EDIT_SERVLET = "edit-servlet";
    public static final String CANCEL_SERVLET = "cancel-servlet";
}
