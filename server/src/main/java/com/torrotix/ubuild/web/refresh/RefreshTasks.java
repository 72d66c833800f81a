/*
 * Four handlers set or clear two per-session flags, "refreshEnabled" and "refreshPaused". Each
 * answers with a small XML body that holds the translated "SuccessLowercase" message. Each handler
 * writes that body straight to the response stream and returns null instead of a DynamicResponse.
 * methodUrl builds this class's endpoint URLs from the controller's class URL.
 */
package com.torrotix.ubuild.web.refresh;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.web.controller.ControllerServlet;
import com.torrotix.ubuild.web.controller.DynamicResponse;

import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class RefreshTasks {

    public static String methodUrl(String method) {
        // Joins the class URL and the method name, so "pauseRefresh" becomes the class URL
        // followed by "/pauseRefresh".
        return ControllerServlet.classUrl(RefreshTasks.class) + "/" + method;
    }

    public DynamicResponse enableRefresh(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // getSession() with no argument creates a session if none exists, so the flag is stored
        // even on a client's first request.
        HttpSession session = request.getSession();
        session.setAttribute("refreshEnabled", Boolean.TRUE);

        // write the response to the client
        response.setContentType("text/xml");
        OutputStream outs = response.getOutputStream();
        outs.write(("<?xml version=\"1.0\"?><response>" + TranslateMessage.translate("SuccessLowercase")
            + "</response>").getBytes());

        // Returns null because the full body has already been written to the output stream above.
        return null;
    }

    public DynamicResponse disableRefresh(HttpServletRequest request, HttpServletResponse response) throws Exception {
        HttpSession session = request.getSession();
        // Stores an explicit FALSE instead of removing the attribute, so the flag stays present
        // after refresh is disabled.
        session.setAttribute("refreshEnabled", Boolean.FALSE);

        // write the response to the client
        response.setContentType("text/xml");
        OutputStream outs = response.getOutputStream();
        outs.write(("<?xml version=\"1.0\"?><response>" + TranslateMessage.translate("SuccessLowercase")
             + "</response>").getBytes());

        return null;
    }

    public DynamicResponse pauseRefresh(HttpServletRequest request, HttpServletResponse response) throws Exception {
        HttpSession session = request.getSession();
        // Pausing uses its own flag and leaves "refreshEnabled" untouched.
        session.setAttribute("refreshPaused", Boolean.TRUE);

        // write the response to the client
        response.setContentType("text/xml");
        OutputStream outs = response.getOutputStream();
        outs.write(("<?xml version=\"1.0\"?><response>" + TranslateMessage.translate("SuccessLowercase")
             + "</response>").getBytes());

        return null;
    }

    public DynamicResponse unpauseRefresh(HttpServletRequest request, HttpServletResponse response) throws Exception {
        HttpSession session = request.getSession();
        session.setAttribute("refreshPaused", Boolean.FALSE);

        // write the response to the client
        response.setContentType("text/xml");
        OutputStream outs = response.getOutputStream();
        outs.write(("<?xml version=\"1.0\"?><response>" + TranslateMessage.translate("SuccessLowercase")
             + "</response>").getBytes());

        return null;
    }

}
