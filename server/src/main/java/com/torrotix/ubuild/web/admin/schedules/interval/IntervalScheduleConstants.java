package com.torrotix.ubuild.web.admin.schedules.interval;

/**
 * Defines constants used by the interval schedule feature.
 */
public interface IntervalScheduleConstants {
    
    /**
     * Command for the Set button on the contextual command bar of the Schedule Editor.
     */
    String SET_COMMAND = IntervalScheduleConstants.class.getPackage().getName() + "-set";
    
    /**
     * Command for the Cancel button on the contextual command bar of the Schedule Editor.
     */
    String CANCEL_COMMAND = IntervalScheduleConstants.class.getPackage().getName() + "-cancel";
    
    /**
     * Command for the Edit button on the contextual command bar of the Schedule Editor.
     */
    String EDIT_COMMAND = IntervalScheduleConstants.class.getPackage().getName() + "-edit";
    
    /**
     * Target for the name text field on the schedule editor.
     */
    String NAME_FIELD = "name";
    
    /**
     * Target for the description text area on the schedule editor.
     */
    String DESCRIPTION_FIELD = "description";
    
    /**
     * Target for the interval text field on the schedule editor.
     */
    String INTERVAL_FIELD = "buildInterval";
    
    /**
     * Target for the start time editor on the schedule editor.
     */
    String START_TIME_FIELD = "startTime";
    
    /**
     * Controller method that shows the interval schedule main page
     */
    String VIEW_MAIN_SERVLET = "view-main-servlet";
    
    /**
     * Filename of the interval schedule main page
     */
    String VIEW_MAIN_JSP = "view-main-jsp";
    
    /**
     * Controller method that saves the interval schedule main page
     */
    String SAVE_MAIN_SERVLET = "save-main-servlet";
    
    /**
     * Filename of the interval schedule save page
     */
    String SAVE_MAIN_JSP = "save-main-jsp";
}
