/*
 * Serves published job-trace artifacts at URLs of the form /<first>/<jobTraceId>/<artifactPath>.
 * service parses the path info with the nested ParsedPathInfo and answers 404 when either part
 * holds a ".." segment. It resolves the requested entry and its top-level artifact directory
 * through PublishPathHelper. It then streams a file, redirects a directory URL, streams an index
 * page or forwards to a listing JSP. Any Throwable is forwarded to the error JSP.
 */
package com.torrotix.ubuild.web.jobs;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.runtime.paths.PublishPathHelper;
import com.torrotix.ubuild.services.file.FileInfo;
import com.torrotix.ubuild.services.file.FileInfoService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ViewPublishedArtifactServlet extends HttpServlet {
    
    /** SVUID */
    private static final long serialVersionUID = 1991689638715057078L;

    /** Logger */
    protected static final Logger log = Logger.getLogger(ViewPublishedArtifactServlet.class.getName());


    /** 
     * Generates the relative url for the jsp with the given name.
     * 
     * @param jsp the name of the jsp
     * @return the relative url for the jsp with the given name
     */
    private static String jspUrl(String jsp) {
        // For example, jspUrl("viewDirListing") gives
        // "/WEB-INF/jsps/jobs/artifacts/viewDirListing.jsp".
        return "/WEB-INF/jsps/jobs/artifacts/" + jsp + ".jsp";
    }
    
    
    //******************************************************************************
    // INNER CLASSES
    //  

    static class ParsedPathInfo {
        /**
         * The first path segment is split off but not kept; only these three values are used
         * afterwards.
         */
        private String jobTraceIdStr = null;
        private String artifactPath = null;
        private String baseArtifactPath = null;

        
        /**
         * Input with no slash or one slash throws IllegalStateException, each case with its own
         * message key.
         */
        ParsedPathInfo(String pathInfo) {
            log.debug("pathInfo: " + pathInfo);
            // Extract the values from the path info
            // strip off the leading slash
            if (pathInfo.startsWith("/")) {
                pathInfo = pathInfo.substring(1);
            }
            log.debug("pathInfo: " + pathInfo);
            
            // The limit of 3 keeps the slashes inside the artifact path. For example,
            // "7/99/site/docs/index.html" becomes ["7", "99", "site/docs/index.html"].
            String[] infoParts = pathInfo.split("/", 3);
            
            if (infoParts.length < 1) {
                throw new IllegalStateException(TranslateMessage.translate("PathInfoProjectIdException", pathInfo));
            }
            else if (infoParts.length < 2) {
                throw new IllegalStateException(TranslateMessage.translate("PathInfoJobTraceIdException", pathInfo));
            }
            else if (infoParts.length < 3) {
                throw new IllegalStateException(TranslateMessage.translate("PathInfoArtifactPathException", pathInfo));
            }
            
            jobTraceIdStr = infoParts[1];
            artifactPath = infoParts[2];

            // The base is the artifact path's first segment; for "site/docs/index.html" it is
            // "site". The listing JSP receives it as "artifact-dir-base".
            String[] artifactPathParts = artifactPath.split("/", 2);
            baseArtifactPath = artifactPathParts[0];
            
        }
        
        String getJobTraceIdStr() {
            return jobTraceIdStr;
        }

        String getArtifactPath() {
            return artifactPath;
        }
        
        String getBaseArtifactPath() {
            return baseArtifactPath;
        }
        
        @Override
        public String toString() {
            String result = "ParsedPathInfo {";
            result += "    buildIdStr:   " + jobTraceIdStr + "";
            result += "    artifactPath: " + artifactPath + "";
            result += "}";
            return result;
        }
            
        /**
         * Hashes only the trace id and artifact path, the same two fields equals compares.
         */
        @Override
        public int hashCode() {
            int result = 0;
            result = result * 7 + this.jobTraceIdStr.hashCode();
            result = result * 7 + this.artifactPath.hashCode();
            return result;
        }

        @Override
        public boolean equals(Object o) {
            boolean result = false;
            if (o instanceof ParsedPathInfo) {
                ParsedPathInfo c = (ParsedPathInfo) o;
                if (!jobTraceIdStr.equals(c.jobTraceIdStr)) {
                    result = false;
                }
                else if (!artifactPath.equals(c.artifactPath)) {
                    result = false;
                }
                else {
                    result = true;
                }
            }
            return result;
        }
    }

    //******************************************************************************
    // SERVLET METHODS
    //
    public void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

        // Reads the path info first because the trailing-slash test below uses the raw string, not
        // the parsed parts.
        try {
            String pathInfo = request.getPathInfo();
            // Build the parsed path object.  This object contains the various pieces of the requested url.
            ParsedPathInfo parsedPathInfo = new ParsedPathInfo(pathInfo);

            // Both parts that reach PublishPathHelper are checked, and any whole ".." segment ends
            // the request with 404 before a file is resolved.
            if (hasParentSegment(parsedPathInfo.getJobTraceIdStr())
                    || hasParentSegment(parsedPathInfo.getArtifactPath())) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            
            FileInfo artifactFile = PublishPathHelper.getInstance().getPublishFileInfo(parsedPathInfo.getJobTraceIdStr(),
                parsedPathInfo.getArtifactPath());
            
            // The top-level artifact directory is resolved even when a plain file is requested,
            // but it is only used for the listing.
            FileInfo artifactDir = PublishPathHelper.getInstance().getPublishFileInfo(parsedPathInfo.getJobTraceIdStr(),
                parsedPathInfo.getBaseArtifactPath());

            log.debug("requestURL: " + request.getRequestURL());
            log.debug("parsedPathInfo: " + parsedPathInfo);
            
            if (artifactFile.isDirectory()) {
                // if the url does not end in a slash, redirect to it with a slash.
                if (!pathInfo.endsWith("/")) {
                    response.sendRedirect(request.getRequestURL().append('/').toString());
                }
                else if (artifactFile.listFiles().length == 1) {
                    String fileName = artifactFile.listFiles()[0].getName();

                    //redirect to the sole artifact in the directory
                    response.sendRedirect(request.getRequestURL().append(fileName).toString());
                }
                // Page directories if there is a page in them.
                else {
                    // Page if there's an index.htm(l) file in the there somewhere.
                    FileInfo indexFile = null;
                    // grab the first index file we find.
                    FileInfo[] childArray = artifactFile.listFiles();
                    // Otherwise the first child whose upper-cased name starts with "INDEX.HTM" is
                    // served, so both index.htm and index.html match in any letter case.
                    if (childArray.length != 1) {
                        for (int i=0; i<childArray.length; i++) {
                            String name = childArray[i].getName().toUpperCase();
                            if (name.startsWith("INDEX.HTM")) {
                                indexFile = childArray[i];
                                break;
                            }
                        }
                    }
                    else {
                        indexFile = childArray[0];
                    }
                    
                    if (indexFile != null) {
                        // Send the content from the file
                        streamFileInResponse(response, indexFile);
                    }
                    else {
                        // No index file was found, so the JSP lists the requested directory with
                        // the top-level artifact directory as its base.
                        request.setAttribute("artifact-dir", artifactFile);
                        request.setAttribute("artifact-dir-base", artifactDir);
                        request.setAttribute("title", "Report File Listing");
                        request.getRequestDispatcher(jspUrl("viewDirListing"))
                            .forward(request, response);
                    }
                }
            }
            else {
                // Send the content from the file
                streamFileInResponse(response, artifactFile);
            }
        }
        catch (Throwable e) {
            // Failures from parsing, lookup, streaming or forwarding all end here. The exception
            // is exposed as the "exception" attribute for the error JSP.
            log.error("Error locating artifact", e);
            request.setAttribute("exception", e);
            request.getRequestDispatcher("/WEB-INF/jsps/errors/exception.jsp") //$NON-NLS-1$
                .forward(request, response);
        }
    }
    
    /**
     * Splits on both forward and back slashes and trims each segment. "a/../b" and "a\ .. \b"
     * return true, while "a..b" returns false because only whole segments count. A null path
     * returns false.
     */
    private static boolean hasParentSegment(String path) {
        if (path == null) {
            return false;
        }
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the content type from the servlet context's MIME mapping for the file name and leaves
     * it unset when there is no mapping. Sets no-reuse caching headers and the content length from
     * file.length() before any bytes are written.
     */
    private void streamFileInResponse(HttpServletResponse response, FileInfo file) throws ServletException {
        // set the content type
        String contentType = getServletContext().getMimeType(file.getName());
        if (contentType != null) {
            response.setContentType(contentType);
        }

        // set the caching headers
        response.setHeader("Pragma", "public");
        response.setHeader("Cache-Control", "max-age=0");
        
        // set the content length
        response.setContentLengthLong(file.length());

        // stream the response data
        InputStream in = null;
        // Any error while opening or copying is logged and rethrown as a ServletException. The
        // response output stream is not closed here, only the input.
        try {
            OutputStream os = response.getOutputStream();
            in = FileInfoService.getInstance().getFileInfoAsStream(file);
            byte[] bytes = new byte[512];
            int numRead = 0;
            // read returns -1 at end of stream, so a zero-byte read just loops again. Data is
            // copied in 512-byte chunks.
            while ((numRead = in.read(bytes)) >= 0) {
                os.write(bytes, 0, numRead);
            }
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new ServletException(e);
        }
        finally {
            // Close failures are ignored so that they cannot replace an exception already thrown
            // from the copy.
            try {
                if (in != null) {
                    in.close();
                }
            }
            catch (Exception e) {
                // okay, don't care
            }
        }
    }

}
