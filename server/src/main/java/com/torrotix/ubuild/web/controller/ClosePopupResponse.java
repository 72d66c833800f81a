/*
 * Forwards the request to the fixed closePopup.jsp snippet through the ForwardResponse
 * constructor.
 */
package com.torrotix.ubuild.web.controller;

import org.apache.log4j.Logger;

public class ClosePopupResponse extends ForwardResponse {
    private static final Logger controllerLog =
        Logger.getLogger(ControllerServlet.class.getName());

    public ClosePopupResponse() {
        super("/WEB-INF/snippets/closePopup.jsp");
    }
}
