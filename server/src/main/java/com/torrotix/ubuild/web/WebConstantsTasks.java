package com.torrotix.ubuild.web;

import com.google.gson.GsonBuilder;
import com.torrotix.ubuild.web.controller.ContentResponse;
import com.torrotix.ubuild.web.controller.ControllerServlet;
import com.torrotix.ubuild.web.controller.DynamicResponse;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Returns JavaScript constants that are used throughout the UI.
 */
public class WebConstantsTasks {
    private static final Logger log = Logger.getLogger(WebConstantsTasks.class);
    private static final String IF_NONE_MATCH_HEADER = "If-None-Match";
    private static final String ETAG_HEADER = "ETag";
    private static final String MODIFIED_SINCE_HEADER = "If-Modified-Since";
    private static final String LAST_MODIFIED_HEADER = "Last-Modified";
    private static final String EXPIRES_HEADER = "Expires";
    private static final String CACHE_CONROL_HEADER = "Cache-Control";
    
    public static String methodUrl(String methodName) {
        return ControllerServlet.classMethodUrl(WebConstantsTasks.class, methodName);
    }
    
    private final Date LAST_MODIFIED_DATE;
    private final String eTag;
    private final String reponseContent;
    
    
    /**
     * Content, ETag and last-modified are fixed at construction, so a new instance changes the
     * ETag only if the content differs, but always resets the date.
     */
    public WebConstantsTasks() {
        LAST_MODIFIED_DATE = new Date();
        Map<String, String> fields = new HashMap<String, String>();
        int constant = Modifier.PUBLIC | Modifier.STATIC | Modifier.FINAL;
        for (Field f : WebConstants.class.getDeclaredFields()) {
            // XOR is zero only when the modifiers are exactly public static final, so a field with
            // any extra modifier is skipped.
            if (0 == (f.getModifiers() ^ constant) && String.class.isAssignableFrom(f.getType())) {
                try {
                    // The field is static, so the argument to get is ignored.
                    fields.put(f.getName(), (String) f.get(WebConstants.class));
                }
                catch (IllegalArgumentException e) {
                    throw new RuntimeException(e);
                }
                catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        GsonBuilder builder = new GsonBuilder();
        // Without this, characters such as '<' would be escaped in the emitted script.
        builder.disableHtmlEscaping();
        builder.setPrettyPrinting();
        // Produces a script like "var WebConstants = {...};" holding every matched constant by
        // field name.
        reponseContent = "var " + WebConstants.class.getSimpleName()
                + " = " + builder.create().toJson(fields) + ";";
        // A weak ETag built from hash XOR length. It changes when the content does, barring a
        // collision.
        eTag = "W/" + String.valueOf(reponseContent.hashCode() ^ reponseContent.length());
    }
    
    
    /**
     * Gets the constants.
     * @param request The http servlet request.
     * @return A dynamic response.
     */
    public DynamicResponse getConstants(HttpServletRequest request,
            HttpServletResponse response) {
        // First see if we can use a cached copy of this from the client's point of
        // view.
        try {
            // getDateHeader returns -1 when the header is absent and throws
            // IllegalArgumentException when it cannot parse it.
            long modifiedSinceHeader = request.getDateHeader(MODIFIED_SINCE_HEADER);
            // A 304 is sent only when the client's date is not earlier than the construction
            // time, compared in whole seconds.
            if (modifiedSinceHeader > -1
                    && LAST_MODIFIED_DATE.getTime() / 1000 <= modifiedSinceHeader / 1000) {
                // Not modified
                response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                // The status is set directly and null returned, so no body is written.
                return null;
            }
        }
        catch (IllegalArgumentException e) {
            // Ignore but log
            log.debug("Could not parse " +  MODIFIED_SINCE_HEADER + " header from client " + e, e);
        }
        String eTagHeader = request.getHeader(IF_NONE_MATCH_HEADER);
        // Only an exact string match counts; lists of tags or "*" never match.
        if (eTagHeader != null && eTag.equals(eTagHeader)) {
            // Not modified
            response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            return null;
        }
        
        // The client has no usable cached copy, so send the content with caching headers
        response.setHeader(ETAG_HEADER, eTag);
        response.setDateHeader(LAST_MODIFIED_HEADER, LAST_MODIFIED_DATE.getTime());
        // Make it last for a month.
        Calendar cal = Calendar.getInstance();
        // Expires one calendar month from the current time.
        cal.add(Calendar.MONTH, 1);
        response.setDateHeader(EXPIRES_HEADER, cal.getTime().getTime());
        response.setHeader(CACHE_CONROL_HEADER, "public");
        
        return new ContentResponse("text/javascript", reponseContent);
    }
}
