/*
 * Accepts POST requests that fire repository triggers and hands the matching Triggerable to a
 * shared background pool. doPost opens a system UnitOfWork and checks the caller against the
 * allowed-address patterns in ServerSettings. It then resolves the code parameter to a TriggerCode
 * and its owner, gathers the other request parameters plus any raw body into Properties, and
 * submits a TriggerableRunnable. The HTTP answer is sent without waiting for the trigger to run,
 * and GET requests are always rejected with 400. The private helpers turn servlet Enumerations and
 * arrays into lists for logging and parameter copying.
 */
package com.torrotix.ubuild.web.trigger;

import com.torrotix.commons.util.IO;
import com.torrotix.integration.origami.commons.util.concurrent.NamedThreadFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettings;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.ubuild.domain.triggercode.TriggerCode;
import com.torrotix.ubuild.domain.triggercode.TriggerCodeFactory;
import com.torrotix.ubuild.domain.triggercode.Triggerable;
import com.torrotix.ubuild.domain.triggercode.TriggerableRunnable;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.web.controller.Form;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * This servlet is the point of entry for custom Repository Triggers.
 * Requests are received here and passed along to the Triggerable that identifies itself by
 * the given trigger code.
 */
public class TriggerServlet
    extends HttpServlet {

    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************
    
    private static final Logger log = Logger.getLogger(TriggerServlet.class.getName());
    private static final long serialVersionUID = -5957843352044379770L;
    
    public final static String
        TRIGGER_NAME_PARAMETER = "name",
        TRIGGER_CODE = "code";
    /**
     * One pool of five threads, made in the factory's daemon mode, is shared by every request and
     * every instance of this servlet; newFixedThreadPool queues further runnables without bound
     * until a thread frees up, so bursts of triggers wait rather than being refused.
     */
    private final static ExecutorService threadPool = Executors.newFixedThreadPool(5, new NamedThreadFactory("TriggerServlet", NamedThreadFactory.ThreadMode.DAEMON));

    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************

    /**
     * {@inheritDoc}
     * @see javax.servlet.http.HttpServlet#doPost(
     *      javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        // The body is left out here because reading it through getReader would consume the stream
        // that is read for postData below.
        logRequest(request, false);

        UnitOfWork uow = null;
        try {
            // The address check and the trigger code lookup both restore persistent data, so they
            // run inside this unit of work.
            uow = UnitOfWork.createSystemUnitOfWork();
            
            if (isValidRequestAddress(request)) {
                String code = Form.get(request, TRIGGER_CODE);
                String postData = "";

                String contentType = request.getContentType();

                // For a URL-encoded form the body is parsed into request parameters, so only other
                // content types have their raw body captured; for a form post, postData stays the
                // empty string.
                if (!"application/x-www-form-urlencoded".equals(contentType)) {
                    postData = IO.readText(request.getInputStream());
                }

                if (code != null) {
                    // No TriggerCode for the given code answers 403; a found code whose owner is
                    // null is logged as an error and also answers 403.
                    TriggerCode triggerCode = TriggerCodeFactory.getInstance().restoreForCode(code);
                    if (triggerCode == null) {
                        log.debug("Trigger code not found: " + code);
                        response.sendError(HttpServletResponse.SC_FORBIDDEN, "Incorrect code value");
                    }
                    else {
                        Triggerable trigger = triggerCode.getOwner();
                        if (trigger == null) {
                            log.error("No trigger exists for trigger code " + code);
                            response.sendError(HttpServletResponse.SC_FORBIDDEN, 
                                    "Invalid code value, the trigger is not configured correctly.");
                        }
                        else {
                            log.info("Executing trigger: " + code + " : "
                                + trigger.getClass().getName());
                            Properties props = new Properties();
                            // Each parameter except code and triggerId is copied, and getParameter
                            // keeps only the first value of a repeated one, e.g. branch=a&branch=b
                            // stores branch=a.
                            for (String propName : parameterNames(request)) {
                                if (!TRIGGER_CODE.equals(propName)
                                        && !"triggerId".equals(propName)) {
                                    String propValue = request.getParameter(propName);
                                    log.debug("Trigger request property: " + propName + "="
                                        + propValue);
                                    props.put(propName, propValue);
                                }
                            }

                            // postData is put after the loop, so it replaces any request parameter
                            // that is also named postData.
                            props.put("postData", postData);
                            
                            TriggerableRunnable runnable = 
                                new TriggerableRunnable(trigger, props);
                            runnable.setTriggerDate(new Date());
                            
                            // The runnable runs later on a pool thread, stamped with the time the
                            // request arrived; the 202 status goes back as soon as it is queued,
                            // so errors inside the trigger never reach this response.
                            threadPool.submit(runnable);
                            response.sendError(HttpServletResponse.SC_ACCEPTED, 
                                    "Successfully activated trigger \"" + trigger.getName() + "\"");
                        }
                    }
                }
                else {
                    log.error("Trigger code not specified");
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST, 
                    "Query must contain the code parameter");
                }
            }
            else {
                log.error("Invalid host '" + request.getRemoteHost()
                    + "' trying to use repository trigger.");
                response
                        .sendError(
                                HttpServletResponse.SC_FORBIDDEN,
                                "The request is not from an allowed IP address or hostname. If your IP or hostname should be allowed to make requests, you can add it on the Server Settings page.");
            }
            
            
            // Reached after every branch above, so rejected requests also commit.
            uow.commit();
            uow.close();
        }
        catch (PersistenceException pe) {
            // Persistence failures from the address check, the code lookup or the commit are
            // logged and rethrown as ServletException, and the finally block still closes the unit
            // of work.
            log.error(pe);
            throw new ServletException(pe);
        }
        finally {
            // uow stays null if createSystemUnitOfWork itself throws, so this guard avoids a
            // NullPointerException.
            if (uow != null) {
                uow.close();
            }
        }
    }

    
    /**
     * Simple logger that logs at 'debug' level.
     */
    protected void logRequest(HttpServletRequest request) throws IOException {
        // This overload includes the body; doPost uses the two-argument form with false.
        logRequest(request, true);
    }
    
    
    /**
     * Simple logger that logs at 'debug' level.
     */
    protected void logRequest(HttpServletRequest request, boolean includeBody) throws IOException {
        // Nothing is built unless debug logging is on, so otherwise the headers, parameters and
        // body are not touched.
        if (log.isDebugEnabled()) {
            StringBuilder builder = new StringBuilder();
            builder.append("Repository trigger detail:\n");
            String host = request.getRemoteHost();
            int port = request.getRemotePort();
            builder.append("From: ").append(host).append(":").append(port).append("\n");

            String query = request.getQueryString();
            builder.append("To: ").append(request.getRequestURI());
            if (query != null) {
                builder.append("?").append(query);
            }
            builder.append("\n");

            builder.append("Headers:\n");
            for (String name : headerNames(request)) {
                List<String> values = headerValues(request, name);
                builder.append("  ").append(name).append(" = ").append(values).append("\n");
            }

            builder.append("Parameters:\n");
            for (String name : parameterNames(request)) {
                List<String> values = parameterValues(request, name);
                builder.append("  ").append(name).append(" = ").append(values).append("\n");
            }

            if (includeBody) {
                builder.append("Body:\n");
                // Reading the body through getReader consumes it, and the servlet API does not
                // allow getInputStream on the same request afterwards.
                BufferedReader in = request.getReader();
                String line;
                while ((line = in.readLine()) != null) {
                    builder.append("  ").append(line).append("\n");
                }
            }

            log.debug(builder.toString());
        }
    }

    
    /**
     * Ignored.
     * 
     * @see javax.servlet.http.HttpServlet#doGet(
     *      javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {
        // ignore GET requests
        log.debug("Ignoring GET requests, use POST instead");
        // Any GET answers 400 without reaching the address check or the trigger lookup.
        response.sendError(HttpServletResponse.SC_BAD_REQUEST, 
            "Query must be done as a POST instead of GET");
    }

    
    /**
     * Returns an empty list when the container gives no Enumeration, so callers can loop without a
     * null check.
     */
    private List<String> parameterNames(HttpServletRequest request) {
        Enumeration names = request.getParameterNames();
        if (names != null) {
            return Collections.list(names);
        }
        else {
            return Collections.emptyList();
        }
    }

    
    /**
     * Arrays.asList wraps the container's array as a fixed-size list, and a name with no values
     * gives an empty list.
     */
    private List<String> parameterValues(HttpServletRequest request, String name) {
        String[] values = request.getParameterValues(name);
        if (values != null) {
            return Arrays.asList(values);
        }
        else {
            return Collections.emptyList();
        }
    }

    
    private List<String> headerNames(HttpServletRequest request) {
        Enumeration names = request.getHeaderNames();
        if (names != null) {
            return Collections.list(names);
        }
        else {
            return Collections.emptyList();
        }
    }

    
    /**
     * The servlet API lets getHeaders return null when the container refuses header access; that
     * case becomes an empty list here.
     */
    private List<String> headerValues(HttpServletRequest request, String name) {
        Enumeration values = request.getHeaders(name);
        if (values != null) {
            return Collections.list(values);
        }
        else {
            return Collections.emptyList();
        }
    }

    
    private boolean isValidRequestAddress(HttpServletRequest request) throws PersistenceException {
        boolean result = false;
        String remoteIp = request.getRemoteAddr();
        String remoteHost = request.getRemoteHost();

        ServerSettings settings = ServerSettingsFactory.getInstance().restore();
        // trimToEmpty turns a null setting into an empty string, and an empty setting lets every
        // caller through.
        String allowedAddresses = StringUtils.trimToEmpty(settings.getAllowedAddresses());

        if (!StringUtils.isEmpty(allowedAddresses)) {
            String[] allowedAddressesList = allowedAddresses.split("\n");

            for (String address : allowedAddressesList) {
                // The IP is tried before the hostname for each line, and the first line that
                // matches ends the loop.
                if (remoteIp.matches(address) || remoteHost.matches(address)) {
                    result = true;
                    break;
                }
            }
        }
        else {
            result = true;
        }
        return result;
    }
}
