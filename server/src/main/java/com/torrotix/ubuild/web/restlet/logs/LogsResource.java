package com.torrotix.ubuild.web.restlet.logs;

import com.torrotix.commons.util.IO;
import com.torrotix.ubuild.runtime.paths.LogPathHelper;
import com.torrotix.ubuild.runtime.scripting.ParameterResolver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;

/**
 * Accepts log files pushed by clients and stores each one under the log directory of the step it
 * names.
 */
@Path("/logs")
/**
 * Resource used to push log files to the server.
 *
 */
public class LogsResource {

    private static final Logger log = Logger.getLogger(LogsResource.class);

    @Context
    UriInfo uriInfo;

    @POST
    @Path("job/{jobTraceId}/step/{stepSeq}/{fileName}")
    /**
     * Endpoint for uploading a step log.  The stream will be
     * written to the step's log directory on the server.
     *
     * @param input the stream to upload.
     * @param jobTraceId the job trace id that this log file belongs in
     * @param stepSeq the sequence number of the step this log file belongs in
     * @param fileName the name of the log file.

     * @return basic server response
     * @throws IOException if there's an issue copying the log file.
     */
    public Response uploadStepLog(final InputStream input,
            @PathParam("jobTraceId") final Long jobTraceId,
            @PathParam("stepSeq") final Integer stepSeq,
            @PathParam("fileName") String fileName) throws IOException {
        log.trace("Uploading step file job/" + jobTraceId + "/step/" + stepSeq + "/" + fileName);

        // retrieve the log file and store it locally
        File tempFile = File.createTempFile("rest-upload-", "log");
        // The temp file is created before the try, so the finally block only ever deletes a file
        // that exists.
        try {
            tempFile.getParentFile().mkdirs();
            IO.copy(input, tempFile);

            // where the log would be locally
            String stepTraceBaseLogPath = LogPathHelper.getInstance()
                    .getStepTraceBaseLogPath(jobTraceId, stepSeq);
            // The check below must compare against the resolved path, so parameters are expanded
            // before it runs.
            stepTraceBaseLogPath = ParameterResolver.resolve(stepTraceBaseLogPath);
            File stepTraceLogFile = new File(stepTraceBaseLogPath, fileName);

            // refuse file names that escape the step's log directory
            String baseCanonicalPath = new File(stepTraceBaseLogPath).getCanonicalPath() + File.separator;
            // The trailing separator stops sibling directories from passing. With base "/logs/5",
            // the path "/logs/50/x" would match a bare prefix.
            if (!stepTraceLogFile.getCanonicalPath().startsWith(baseCanonicalPath)) {
                // Returning here still runs the finally block, so the temp upload is removed.
                return Response.status(Response.Status.BAD_REQUEST).build();
            }

            stepTraceLogFile.getParentFile().mkdirs();
            IO.move(tempFile, stepTraceLogFile);
        }
        finally {
            // Runs on every exit, including the rejected-name return and a failed copy.
            IO.delete(tempFile);
        }

        return Response.ok().build();
    }
}
