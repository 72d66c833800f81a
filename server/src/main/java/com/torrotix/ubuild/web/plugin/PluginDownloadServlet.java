/*
 * Streams a file from the configured plugin directory to the client, using the request's extra
 * path after the servlet mapping as that file's location relative to the directory.
 */
package com.torrotix.ubuild.web.plugin;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.commons.util.IO;
import com.torrotix.ubuild.runtime.scripting.PropertyEvaluator;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PluginDownloadServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    @Override
    public void service(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        String filePath = request.getPathInfo();
        if (filePath == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        // Any path containing ".." is refused before a file is opened; this is a plain substring
        // test, so a name such as "a..b" is refused too.
        if (filePath.contains("..")) {
            throw new ServletException(TranslateMessage.translate("PluginIllegalPathException",
                                                                  filePath));
        }

        File pluginBaseDir = new File(PropertyEvaluator.resolve("server/plugin.dir"));
        File requestPluginFile = new File(pluginBaseDir, filePath);

        IO.copy(requestPluginFile, response.getOutputStream());
    }
}
