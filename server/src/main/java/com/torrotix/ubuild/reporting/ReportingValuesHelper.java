package com.torrotix.ubuild.reporting;

import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.SecurityUser;
import com.torrotix.ubuild.domain.buildconfiguration.BuildConfiguration;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.project.template.ProjectTemplate;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.template.WorkflowTemplate;
import com.torrotix.ubuild.reporting.sourcechange.ChangeSet;
import com.torrotix.ureport.QueryResult;
import com.torrotix.ureport.QueryResultColumn;
import com.torrotix.ureport.Values;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class ReportingValuesHelper {
    static final String PROCESS_ID = "PROCESS_ID";
    static final String PROCESS_NAME = "PROCESS_NAME";
    
    /**
     * This shares the value "TEMPLATE_ID" with PROJECT_TEMPLATE_ID. The keys stay distinct only
     * because callers add different prefixes: ".PROCESS_TEMPLATE" and ".PROJECT_TEMPLATE".
     */
    static final String PROCESS_TEMPLATE_ID = "TEMPLATE_ID";
    static final String PROCESS_TEMPLATE_NAME = "TEMPLATE_NAME";
    static final String PROCESS_TEMPLATE_TYPE = "PROCESS_TYPE";
    
    static final String PROJECT_ID = "PROJECT_ID";
    static final String PROJECT_NAME = "PROJECT_NAME";
    
    static final String PROJECT_TEMPLATE_ID = "TEMPLATE_ID";
    static final String PROJECT_TEMPLATE_NAME = "TEMPLATE_NAME";
    
    /**
     * Matches DATE_VAL ("yyyy-MM-dd") plus a space plus TIME_VAL ("HH:mm:ss"). The getDateTime*
     * methods rely on this to parse stored values back. Changing either side breaks that round
     * trip.
     */
    static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    
    
    /**
     * Adds user information to Values object with given prefix.
     * @param values The Values object to add to
     * @param user The SecurityUser being added to values
     * @param prefix The prefix to apply to data added to the Values object
     */
    public void addUserToValues(Values values, SecurityUser user, String prefix) {
        // Both the user and its authentication realm must be non-null.
        AuthenticationRealm authRealm =  user.getAuthenticationRealm();
        
        values.put(prefix+".USER_ID", user.getId());
        values.put(prefix+".USER_NAME", user.getName());
        values.put(prefix+".ACTUAL_NAME", user.getActualName());
        values.put(prefix+".EMAIL", user.getEmail());
        values.put(prefix+".IM", user.getImId());
        values.put(prefix+".AUTH_REALM_ID", authRealm.getId());
        values.put(prefix+".AUTH_REALM_NAME", authRealm.getName());
    }
    
    /**
     * Adds date information to the Values object with given prefix.
     * @param values The Values object to add to
     * @param calendar The Calendar whose date is added to values
     * @param prefix The prefix to apply to data added to the Values object
     */
    public void addDateToValues(Values values, Calendar calendar, String prefix) {
        // "00" pads to two digits, so 3 becomes "03". Calendar.MONTH is zero-based, hence the +1:
        // month index 2 is stored as "03". The year is not padded.
        NumberFormat nf = new DecimalFormat("00");
        
        String year = String.valueOf(calendar.get(Calendar.YEAR));
        String month = nf.format(calendar.get(Calendar.MONTH) + 1);
        String dayOfMonth = nf.format(calendar.get(Calendar.DAY_OF_MONTH));
        // Not padded. Calendar numbers days of the week from Sunday = 1 to Saturday = 7.
        String dayOfWeek = String.valueOf(calendar.get(Calendar.DAY_OF_WEEK));
        
        values.put(prefix+".DATE_VAL", year + "-" + month + "-" + dayOfMonth);
        values.put(prefix+".YEAR_NUM", year);
        values.put(prefix+".MONTH", month);
        values.put(prefix+".DAY_OF_WEEK", dayOfWeek);
        values.put(prefix+".DAY_OF_MONTH", dayOfMonth);
    }
    
    /**
     * Adds the time to the Values object with given prefix.
     * @param values The Values object to add to
     * @param calendar The Calendar to get the time from and be added to values
     * @param prefix The prefix to apply to data added to the Values object
     */
    public void addTimeToValues(Values values, Calendar calendar, String prefix) {
        NumberFormat nf = new DecimalFormat("00");
        
        // HOUR_OF_DAY is 0–23, so padded times sort correctly as text.
        String hours = nf.format(calendar.get(Calendar.HOUR_OF_DAY));
        String minutes = nf.format(calendar.get(Calendar.MINUTE));
        String seconds = nf.format(calendar.get(Calendar.SECOND));
        
        values.put(prefix+".TIME_VAL", hours + ":" + minutes + ":" + seconds);
        values.put(prefix+".HOUR_OF_DAY", hours);
        values.put(prefix+".MINUTE_OF_HOUR", minutes);
        values.put(prefix+".SECOND_OF_MINUTE", seconds);
    }
    
    /**
     * Returns the date value from given calendar in the YYYY-MM-DD format
     * @param calendar The calendar to get date info from
     * @return String date value
     */
    public String getDateVal(Calendar calendar) {
        // Must give the same result as DATE_VAL in addDateToValues. Keep the two in step.
        NumberFormat nf = new DecimalFormat("00");
        
        String year = String.valueOf(calendar.get(Calendar.YEAR));
        String month = nf.format(calendar.get(Calendar.MONTH) + 1);
        String dayOfMonth = nf.format(calendar.get(Calendar.DAY_OF_MONTH));
        
        return year + "-" + month + "-" + dayOfMonth;
    }
    
    
    /**
     * Adds build life data for calling build life into the Values object with given prefix.
     * @param values The Values object to add to
     * @param buildLife BuildLife object
     * @param prefix Prefix to apply to data added to the Values object
     */
    public void addBuildLifeToValues(Values values, BuildLife buildLife, String prefix) {
        // Calendar.getInstance uses the default time zone, so the stored date and time are
        // server-local.
        Calendar buildLifeTime = Calendar.getInstance();
        buildLifeTime.setTime(buildLife.getStartDate());
        
        BuildProfile buildProfile = buildLife.getProfile();

        values.put(prefix+".BUILD_LIFE_ID", buildLife.getId().toString());
        
        // Prefixes nest. With prefix "X" the project template id lands under
        // "X.BUILD_PROCESS.PROJECT.PROJECT_TEMPLATE.TEMPLATE_ID".
        addProcessToValues(values, buildProfile.getWorkflow(), prefix + ".BUILD_PROCESS");
        
        // The originating request must be non-null. A missing build configuration leaves its keys
        // absent rather than storing nulls.
        BuildConfiguration buildConfig = buildLife.getOriginatingRequest().getBuildConfiguration();
        if (buildConfig != null) {
            addBuildConfigurationToValues(values, buildConfig, prefix + ".BUILD_CONFIGURATION");
        }
        
        addDateToValues(values, buildLifeTime, prefix+".CREATE_DATE");
        addTimeToValues(values, buildLifeTime, prefix+".CREATE_TIME");
    }
    
    /**
     * Adds BuildConfiguration to the Values object with given prefix.
     * @param values The Values object to add to
     * @param buildConfig BuildConfiguration to add to values
     * @param prefix Prefix to prepend to data added to the Values object
     */
    public void addBuildConfigurationToValues(Values values, BuildConfiguration buildConfig, String prefix) {
        values.put(prefix+".BUILD_CONFIG_ID", buildConfig.getId().toString());
        values.put(prefix+".BUILD_CONFIG_NAME", buildConfig.getName());
    }
    
    /**
     * Add Process info to Values object with given prefix
     * @param values The Values object to add to
     * @param process The process to add from
     * @param prefix The prefix to prepend to data added to the Values object
     */
    public void addProcessToValues(Values values, Workflow process, String prefix) {
        values.put(prefix+"."+PROCESS_ID, process.getId().toString());
        values.put(prefix+"."+PROCESS_NAME, process.getName());
        
        addProcessTemplateToValues(values, process.getTemplate(), prefix + ".PROCESS_TEMPLATE");
        
        addProjectToValues(values, process.getProject(), prefix + ".PROJECT");
    }
    
    /**
     * Add Process Template info to Values with given prefix
     * @param values The Values object to add to
     * @param processTemplate The process template
     * @param prefix The prefix to prepend to data added to the Values object
     */
    public void addProcessTemplateToValues(Values values, WorkflowTemplate processTemplate, String prefix) {
        // Originating templates are labelled "Build" and all others "Secondary".
        String processType = processTemplate.isOriginating()? "Build" : "Secondary";
        
        values.put(prefix+"."+PROCESS_TEMPLATE_ID, processTemplate.getId().toString());
        values.put(prefix+"."+PROCESS_TEMPLATE_NAME, processTemplate.getName());
        values.put(prefix+"."+PROCESS_TEMPLATE_TYPE, processType);
    }
    
    public void addProjectToValues(Values values, Project project, String prefix) {
        values.put(prefix+"."+PROJECT_ID, project.getId().toString());
        values.put(prefix+"."+PROJECT_NAME, project.getName());
        
        addProjectTemplateToValues(values, project.getTemplate(), prefix+".PROJECT_TEMPLATE");
    }

    public void addProjectTemplateToValues(Values values, ProjectTemplate projectTemplate, String prefix) {
        values.put(prefix+"."+PROJECT_TEMPLATE_ID, projectTemplate.getId().toString());
        values.put(prefix+"."+PROJECT_TEMPLATE_NAME, projectTemplate.getName());
    }
    
    
    /**
     * Both columns must hold Strings in the DATE_VAL and TIME_VAL forms. Any other type gives
     * ClassCastException, and any other layout gives ParseException.
     */
    public Date getDateTimeFromResult(QueryResult queryResult, QueryResultColumn dateColumnVal, QueryResultColumn timeColumnVal) throws ParseException {
        String dateVal = (String)queryResult.getValue(dateColumnVal);
        String timeVal = (String)queryResult.getValue(timeColumnVal);
        
        // A new format is built per call because SimpleDateFormat instances are not thread-safe.
        DateFormat df = new SimpleDateFormat(DATE_FORMAT);

        // Parsed in the default time zone, the same zone the add*ToValues methods use when
        // writing.
        Date result = df.parse(dateVal + " " + timeVal);
        
        return result;
    }
    
    
    public Date getDateTimeFromStrings(String dateVal, String timeVal) throws ParseException {
        DateFormat df = new SimpleDateFormat(DATE_FORMAT);
        
        return df.parse(dateVal + " " + timeVal);
    }
    
    public String getDateTimeVal(Date date) {
        DateFormat df = new SimpleDateFormat(DATE_FORMAT);
        
        return df.format(date);
    }
    
    /**
     * Get Values for given ChangeSet
     * @param changeSet ChangeSet to generate Values for
     * @param prefix Prefix to prepend to data added to the Values object
     * @return The values object containing change set data
     */
    public Values getChangeSetValues(ChangeSet changeSet, String prefix) {
        //CHANGE_SET_DIM
        Values changeSetValues = new Values();
        // Builds a new Values object holding only change set data, rather than adding to a
        // caller's object. The change set, its repository user, its source config and their
        // repositories must all be non-null.
        changeSetValues.put(prefix+".CHANGE_SET_ID", changeSet.getChangeSetId());
        changeSetValues.put(prefix+".COMMENT", changeSet.getComment());
        
        changeSetValues.put(prefix+".REPO_USER.REPO_USER_ID", changeSet.getRepositoryUser().getRepositoryUserId());
        changeSetValues.put(prefix+".REPO_USER.REPO_USER_NAME", changeSet.getRepositoryUser().getRepositoryUserName());
        
        changeSetValues.put(prefix+".SOURCE_CONFIG.REPOSITORY.REPO_ID", changeSet.getSourceConfig().getRepository().getRepositoryId());
        changeSetValues.put(prefix+".SOURCE_CONFIG.REPOSITORY.REPO_NAME", changeSet.getSourceConfig().getRepository().getRepositoryName());
        changeSetValues.put(prefix+".SOURCE_CONFIG.REPOSITORY.REPO_TYPE", changeSet.getSourceConfig().getRepository().getRepositoryType());
        
        // The repository user's repository is recorded separately from the source config's
        // repository, under its own key path.
        changeSetValues.put(prefix+".REPO_USER.REPOSITORY.REPO_ID", changeSet.getRepositoryUser().getRepository().getRepositoryId());
        changeSetValues.put(prefix+".REPO_USER.REPOSITORY.REPO_NAME", changeSet.getRepositoryUser().getRepository().getRepositoryName());
        changeSetValues.put(prefix+".REPO_USER.REPOSITORY.REPO_TYPE", changeSet.getRepositoryUser().getRepository().getRepositoryType());
        
        changeSetValues.put(prefix+".SCM_ID", changeSet.getScmId());
        changeSetValues.put(prefix+".CHANGE_BRANCH", changeSet.getChangeBranch());
        changeSetValues.put(prefix+".CHANGE_MODULE", changeSet.getChangeModule());
        // Stored as text, like the other numeric fields here.
        changeSetValues.put(prefix+".CHANGED_FILES", String.valueOf(changeSet.getChangedFiles()));
        
        changeSetValues.put(prefix+".SOURCE_CONFIG.SOURCE_CONFIG_ID", changeSet.getSourceConfig().getSourceConfigId());
        changeSetValues.put(prefix+".SOURCE_CONFIG.SOURCE_CONFIG_NAME", changeSet.getSourceConfig().getSourceConfigName());

        ReportingValuesHelper helper = new ReportingValuesHelper();
        
        //Get datetime for change data    
        Date changeDate;
        try {
            // The change date and time strings must be in the DATE_VAL and TIME_VAL forms. A parse
            // failure is rethrown unchecked, so callers do not declare ParseException.
            changeDate = helper.getDateTimeFromStrings(changeSet.getChangeDate(), changeSet.getChangeTime());
        }
        catch (ParseException e) {
            throw new RuntimeException("Unable to parse change date received from changeSet", e);
        }
        
        // Update Date Dim
        Calendar changeCalendarDate = Calendar.getInstance();
        changeCalendarDate.setTime(changeDate);
        
        helper.addDateToValues(changeSetValues, changeCalendarDate, prefix+".CHANGE_DATE");
        helper.addTimeToValues(changeSetValues, changeCalendarDate, prefix+".CHANGE_TIME");
        
        return changeSetValues;
    }

    /**
     * For each of `days` consecutive days from start, adds a 0 count under the df-formatted key if
     * that key is missing. Existing counts are kept. Example: days = 3 covers start, start+1 and
     * start+2. When days <= 0, nothing is added. The keys in data must use the same df format, or
     * the fill will not line up with the real entries.
     */
    public void zeroFillDateRangeMap(Map<String, Long> data, DateFormat df, Calendar start, long days) {
        Calendar counter = Calendar.getInstance();
        // Works on a copy so the caller's start calendar is not moved.
        counter.setTimeInMillis(start.getTimeInMillis());
        
        for (int i = 0; i < days; i++) {
            String formattedDate = df.format(counter.getTime());
            
            // If df is coarser than a day, for example month only, several days map to one key and
            // it is filled once.
            if (!data.containsKey(formattedDate)) {
                data.put(formattedDate, 0l);    
            }
            
            // Adding to DAY_OF_MONTH rolls over month and year ends.
            counter.add(Calendar.DAY_OF_MONTH, 1);
        }
    }
}
