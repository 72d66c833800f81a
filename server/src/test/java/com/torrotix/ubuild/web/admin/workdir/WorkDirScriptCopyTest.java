/*
 * Starts a server, makes two work-dir scripts through the REST API and requests the Copy action
 * for each as the signed-in admin. It then lists all scripts through the API and looks for a copy
 * named after each original. REST calls go through server.api, and page actions go through
 * server.page with the session.
 */
package com.torrotix.ubuild.web.admin.workdir;

import static com.torrotix.ubuild.main.server.RunningServer.body;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrotix.ubuild.main.server.RunningServer;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;

/**
 * On a started server, the admin copies two work-dir scripts through the Copy link of the script
 * list (WorkDirScriptTasks.copyWorkDirScript): each copy is named after its original, so the
 * second copy does not clash with the first.
 */
public class WorkDirScriptCopyTest {
    @Rule
    public RunningServer server = new RunningServer();

    @Test
    public void copiesAreNamedAfterTheirOriginals() throws Exception {
        server.start();
        String session = server.signIn();
        // Each script's body names a path made from its own name, and the copy of each is made
        // before the next script is created.
        for (String name : new String[] {"build dir", "test dir"}) {
            HttpURLConnection created = server.api("POST", "/rest2/workDirScripts",
                    new JSONObject().put("name", name).put("description", "")
                    .put("body", "work/" + name).toString());
            assertEquals(200, created.getResponseCode());
            // The id from the create response is the workDirScriptId that the copy link carries.
            long id = new JSONObject(body(created)).getLong("id");
            HttpURLConnection copy = server.page(session,
                    "/tasks/admin/workdir/WorkDirScriptTasks/copyWorkDirScript?workDirScriptId=" + id, null);
            // The copy action answers with a 302 redirect rather than a page.
            assertEquals(302, copy.getResponseCode());
        }

        HttpURLConnection list = server.api("GET", "/rest2/workDirScripts", null);
        assertEquals(200, list.getResponseCode());
        JSONArray scripts = new JSONArray(body(list));
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < scripts.length(); i++) {
            names.add(scripts.getJSONObject(i).getString("name"));
        }
        // The full name list is the failure message, so a wrong copy name is visible; other names
        // may also be present.
        assertTrue(names.toString(), names.contains("Copy of build dir"));
        assertTrue(names.toString(), names.contains("Copy of test dir"));
        server.stop();
    }
}
