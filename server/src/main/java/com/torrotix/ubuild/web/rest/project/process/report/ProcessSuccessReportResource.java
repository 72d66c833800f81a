package com.torrotix.ubuild.web.rest.project.process.report;

import com.torrotix.ubuild.domain.workflow.ProcessSuccessReportTimeTypeEnum;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.metrics.WorkflowResultSummary;
import com.torrotix.ubuild.web.util.WorkflowResultSummaryUtil;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

/**
 * This class is responsible for communicating with the front-end regarding the success rate report of the process.
 */
public class ProcessSuccessReportResource {

    private static final Logger log = Logger.getLogger(ProcessSuccessReportResource.class);

    private final Workflow workflow;

    public ProcessSuccessReportResource(Workflow workflow) {
        this.workflow = workflow;
    }


    /**
     * This is the method trigger when using get HTTP method.
     * 
     * @param timeNumStr
     *            the number of the time, which is a string type.
     * @param timeType
     *            the type of time, such as months, weeks, and so on, which is a string type.
     * @return the success report information.
     * @throws Exception
     *             Error exception.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSuccessReport(@QueryParam("time") String timeNumStr, @QueryParam("type") String timeType) throws Exception {

        return getSuccessReportByTime(timeNumStr, timeType, false);
    }

    /**
     * This is the method trigger when using PUT HTTP method. It also saves the given time settings into the workflow.
     * 
     * @param timeNumStr
     *            the time number string.
     * @param timeType
     *            the type of the time.
     * @return the result of the success rate report.
     * @throws Exception
     *             the Exception when calculating the success rate report.
     */
    @PUT
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    public Response saveSuccessReportTime(@FormParam("time") String timeNumStr, @FormParam("type") String timeType) throws Exception {

        return getSuccessReportByTime(timeNumStr, timeType, true);
    }

    /**
     * This method can get the json response entity for the success rate report.
     * 
     * @param timeNumStr
     *            the string type number of the time.
     * @param timeType
     *            the type of the time.
     * @param needSave
     *            whether the configure information of the success rate report need to be saved. If it is true, the information would be set into current workflow and save into database.
     * @return the response entity of the success of the process.
     * @throws Exception
     *             the exception that may be thrown when calculating or saving the success rate report.
     */
    private Response getSuccessReportByTime(String timeNumStr, String timeType, boolean needSave) throws Exception {
        try {
            int timeNum = checkTimeNum(timeNumStr);
            ProcessSuccessReportTimeTypeEnum timeTypeEnum = checkTimeType(timeType);
            WorkflowResultSummary workflowResultSummary = WorkflowResultSummaryUtil.getWorkflowResultSummary(timeNum, timeTypeEnum, workflow);
            ProcessSuccessReportJSONRenderer renderer = new ProcessSuccessReportJSONRenderer();
            JSONObject json = renderer.toSimpleJSON(workflowResultSummary);
            if (needSave) {
                workflow.setSuccessReportTimeNum(timeNum);
                workflow.setSuccessReportTimeType(timeTypeEnum);
                workflow.store();
            }

            return Response.ok().entity(json).build();
        }
        catch (IllegalArgumentException e) {
            // if the time number is not integer, or the time type string would not be the type of enum ProcessSuccessReportTimeTypeEnum, then we can only return an error message.
            log.error("The input time to get success rate report of a process is invalid.", e);
            return Response.serverError().entity("error time to get success rate report").build();
        }

    }

    /**
     * Check the validity of the string timeNumStr, whether it could be changed to int type, and whether it is positive.
     * 
     * @param timeNumStr
     *            the string number of time to be checked.
     * @return the parsed number of time, or the default number of time 1 if the parsed value is not positive.
     * @throws IllegalArgumentException
     *             the exception thrown when the string value cannot be changed into int type.
     */
    private int checkTimeNum(String timeNumStr) throws IllegalArgumentException {
        int timeNum = 1;
        timeNum = Integer.parseInt(timeNumStr);
        if (timeNum <= 0) {
            timeNum = 1;
        }

        return timeNum;
    }

    /**
     * Change the string value of the time type into the type of enum ProcessSuccessReportTimeTypeEnum.
     * 
     * @param timeType
     *            the string value to be checked.
     * @return the enum object of ProcessSuccessReportTimeTypeEnum.
     * @throws IllegalArgumentException
     *             if the timeType does not name a constant of the enum.
     */
    private ProcessSuccessReportTimeTypeEnum checkTimeType(String timeType) throws IllegalArgumentException {
        ProcessSuccessReportTimeTypeEnum timeTypeEnum = ProcessSuccessReportTimeTypeEnum.ALL_HISTORY;
        timeTypeEnum = ProcessSuccessReportTimeTypeEnum.valueOf(timeType);

        return timeTypeEnum;
    }

}
