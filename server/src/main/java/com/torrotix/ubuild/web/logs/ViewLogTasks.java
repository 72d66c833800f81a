/*
 * Serves a log viewer over HTTP. Each handler reads the log location from request parameters,
 * rejects paths containing a parent-directory segment, and opens the log through
 * RemoteLogFileFactory before answering. viewLog forwards to the log page with line counts, page
 * counts and the lines of interest as JSON, and it publishes the path as the relativeLogFile
 * attribute. The other handlers read a parameter of that name: updateView reports progress,
 * fetchLogChunk streams a range of lines, searchLog returns matching line numbers, and downloadLog
 * sends the whole log. No state is kept between calls.
 */
package com.torrotix.ubuild.web.logs;

import com.google.gson.Gson;
import com.torrotix.commons.logfile.ILogFile;
import com.torrotix.commons.logfile.RemoteLogFileFactory;
import com.torrotix.commons.util.IO;
import com.torrotix.ubuild.web.controller.ControllerServlet;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.controller.JsonResponse;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ViewLogTasks {

    private static final long serialVersionUID = 1813019699629243519L;

    /**
     * Both URL helpers delegate to ControllerServlet with this class, so handler and JSP paths
     * follow its naming scheme.
     */
    @SuppressWarnings("unchecked")
    public static String methodUrl(String method) {
        return ControllerServlet.classMethodUrl(ViewLogTasks.class, method);
    }

    @SuppressWarnings("unchecked")
    public static String jspUrl(String jsp) {

        return ControllerServlet.classJspUrl(ViewLogTasks.class, jsp);
    }

    /**
     * Returns the path unchanged unless some segment equals ".." after trimming. Segments are
     * split on forward slash, backslash and every character of the client-supplied separator, so
     * "logs/ .. /x" is rejected while "logs/..x" passes. A null path is returned as null without
     * checks.
     */
    private static String checkRelativePath(String relativePath, String pathSeparator) {
        if (relativePath != null) {
            String separators = "/\\" + (pathSeparator == null ? "" : pathSeparator);
            StringTokenizer tokens = new StringTokenizer(relativePath, separators);
            while (tokens.hasMoreTokens()) {
                if ("..".equals(tokens.nextToken().trim())) {
                    throw new IllegalArgumentException("Invalid log file path: " + relativePath);
                }
            }
        }
        return relativePath;
    }

    public DynamicResponse downloadLog(HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        String relativePath = request.getParameter("relativeLogFile");
        String pathSeparator = request.getParameter("pathSeparator");
        checkRelativePath(relativePath, pathSeparator);
        ILogFile logFile = RemoteLogFileFactory.getInstance(relativePath, pathSeparator, true);

        OutputStream outs = response.getOutputStream();
        try {
            InputStream ins = logFile.getInputStream();
            try {
                // Content type and the attachment header are set before any bytes are copied,
                // since headers cannot change once the response is committed; the download is
                // always named log.txt.
                response.setContentType("text/plain");
                response.setHeader("Content-Disposition", "attachment;filename=\"" + "log" + ".txt"
                        + "\"");
                IO.copy(ins, outs);
            }
            finally {
                IO.close(ins);
            }
        }
        finally {
            IO.close(outs);
        }
        // The body has already been written and the stream closed, so null is returned instead of
        // a response object.
        return null;
    }

    public DynamicResponse fetchLogChunk(HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        // Both values are parsed with new Long, so a missing or non-numeric lineOffset or
        // lineCount throws NumberFormatException before the log is opened; lineCount is passed as
        // the second argument of getLines.
        Long startLine = new Long(request.getParameter("lineOffset"));

        Long endLine = new Long(request.getParameter("lineCount"));

        String relativePath = request.getParameter("relativeLogFile");
        String pathSeparator = request.getParameter("pathSeparator");
        checkRelativePath(relativePath, pathSeparator);
        ILogFile logFile = RemoteLogFileFactory.getInstance(relativePath, pathSeparator, true);

        byte[] bytes = new byte[0];
        // A negative offset skips the read and sends an empty body, as does a null result from
        // getLines.
        if (startLine >= 0) {
            String str = logFile.getLines(startLine, endLine);
            if (str != null) {
                // loop thru the string to make sure we don't have any null
                // characters
                byte[] b = str.getBytes("UTF-8");
                bytes = new byte[b.length];
                for (int i = 0; i < b.length; ++i) {
                    // Each zero byte becomes a space, so 0x41 0x00 0x42 goes out as "A B"; in
                    // UTF-8 a zero byte only encodes U+0000, so multi-byte characters are left
                    // intact.
                    bytes[i] = b[i] == 0 ? (byte) 32 : b[i];
                }
            }
        }
        // no-cache keeps repeated requests for the same range from being answered out of a cache.
        response.setHeader("Cache-Control", "no-cache");
        response.setContentType("text/plain");
        OutputStream outs = response.getOutputStream();
        try {
            outs.write(bytes, 0, bytes.length);
        }
        finally {
            IO.close(outs);
        }
        return null;
    }

    public DynamicResponse updateView(HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        String relativePath = request.getParameter("relativeLogFile");
        String pathSeparator = request.getParameter("pathSeparator");
        checkRelativePath(relativePath, pathSeparator);
        ILogFile logFile = RemoteLogFileFactory.getInstance(relativePath, pathSeparator, true);

        boolean isFinished = logFile.isFinished();
        long totalLineCount = logFile.getLineCount();

        Map<String, Object> result = new HashMap<String, Object>();
        // linesOfInterest is only added once the log reports finished, so clients must treat the
        // key as optional.
        result.put("linecount", totalLineCount);
        result.put("isFinished", isFinished);
        if (isFinished) {
            result.put("linesOfInterest", logFile.getPostProcessingLinesOfInterest());
        }

        return new JsonResponse(result);
    }

    public DynamicResponse viewLog(HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        // Unlike the other handlers, this one reads the path from log_name, then republishes it as
        // the relativeLogFile attribute below.
        String relativePath = request.getParameter("log_name");
        String clientPathSeparator = request.getParameter("pathSeparator");
        checkRelativePath(relativePath, clientPathSeparator);
        ILogFile logFile = RemoteLogFileFactory.getInstance(relativePath, clientPathSeparator, true);

        List<?> errorLines = logFile.getPostProcessingLinesOfInterest();
        long totalLineCount = logFile.getLineCount();

        long linesPerPage = 1000;
        long pageCount = 1;
        if (totalLineCount > 0) {
             // Ceiling division by the page size: 2500 lines give (2499/1000)+1 = 3 pages, and
             // 1000 lines give 1; an empty log keeps pageCount at 1.
             pageCount = ((totalLineCount - 1) / linesPerPage) + 1;
        }

        request.setAttribute("isFinished", logFile.isFinished());

        request.setAttribute("totalLineCount", new Long(totalLineCount));
        request.setAttribute("pageCount", new Long(pageCount));
        request.setAttribute("linesPerPage", new Long(linesPerPage));

        request.setAttribute("relativeLogFile", relativePath);

        request.setAttribute("errorLinesJson", new Gson().toJson(errorLines));

        return new ForwardResponse(jspUrl("log"));
    }

    public DynamicResponse searchLog(HttpServletRequest request, HttpServletResponse response)
        throws Exception {

        String relativePath = request.getParameter("relativeLogFile");
        String pathSeparator = request.getParameter("pathSeparator");
        Long startLine = new Long(request.getParameter("lineOffset"));
        String query = Form.get(request, "searchQ");
        
        checkRelativePath(relativePath, pathSeparator);
        ILogFile logFile = RemoteLogFileFactory.getInstance(relativePath, pathSeparator, true);

        long totalLineCount = logFile.getLineCount();
        long linesPerPage = 1000;

        List<Long> foundLines = new ArrayList<Long>();
        
        // Scans forward from lineOffset one 1000-line page at a time and stops after the first
        // page with a hit, returning every match in that page. With lineOffset 2500 and 4000
        // lines, it reads 2500 to 3499, then 3500 to 4499 if nothing was found.
        for (long nextSearchStart = startLine; nextSearchStart < totalLineCount; nextSearchStart += linesPerPage) {
            String page = logFile.getLines(nextSearchStart, nextSearchStart + linesPerPage - 1);

            long currLine = nextSearchStart;
            // Line numbers are counted from the page start, one per split piece; \r\n, a lone \r
            // and a lone \n each end one line. An empty query matches every line, because indexOf
            // returns 0 for it.
            for (String line : page.split("\\r\\n|\\r|\\n")) {
                if (line.indexOf(query) != -1) {
                    foundLines.add(currLine);
                }

                currLine++;
            }

            if (!foundLines.isEmpty()) {
                break;
            }
        }

        if (foundLines.isEmpty()) {
            for (long nextSearchStart = 0; nextSearchStart < startLine; nextSearchStart += linesPerPage) {
                String page = logFile.getLines(nextSearchStart, nextSearchStart + linesPerPage - 1);

                long currLine = nextSearchStart;
                for (String line : page.split("\\r\\n|\\r|\\n")) {
                    if (line.indexOf(query) != -1) {
                        foundLines.add(currLine);
                    }
                    
                    currLine++;
                }
                
                if (!foundLines.isEmpty()) {
                    break;
                }
            }
        }
        
        // The result is a JSON array of line numbers in the same numbering as lineOffset; it is
        // empty when nothing matched anywhere.
        return new JsonResponse(foundLines);
    }

    public DynamicResponse closeLog(HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        
        return new ForwardResponse(jspUrl("closeLog"));
    }
}
