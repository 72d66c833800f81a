/*
 * Starts a server and, through the REST API as admin, makes an artifact set, a build process
 * template, a project template and two projects with one build process each. It then gives the
 * application process a dependency on the library process that retrieves dist. Turning retrieve
 * off with PUT must leave the dependency's artifactRetrieval list empty. Every call goes through
 * call, which turns single quotes into double quotes in the body and requires a 2xx status.
 */
package com.torrotix.ubuild.web.rest.dependency;

import static com.torrotix.ubuild.main.server.RunningServer.body;
import static org.junit.Assert.assertEquals;

import com.torrotix.ubuild.main.server.RunningServer;

import java.net.HttpURLConnection;

import org.codehaus.jettison.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;

/**
 * On a started server, a build process's dependency on another process, made and changed through
 * the REST API as its JSON reads back.
 */
public class DependencyJSONRendererTest {
    @Rule
    public RunningServer server = new RunningServer();

    @Test
    public void anArtifactSetNoLongerRetrievedIsDroppedFromTheDependency() throws Exception {
        server.start();
        // The set dist must exist before a dependency's retrieval entry can name it.
        call("POST", "/rest2/artifactsets", "{'name':'dist','description':''}");
        call("POST", "/rest2/processTemplates", "{'name':'build','description':'','active':true,'type':'Build',"
                + "'properties':[],'artifact-set-configuration':[]}");
        call("POST", "/rest2/templates", "{'name':'project','description':'','build-pre-process':[],"
                + "'properties':[],'teams':[]}");
        // Each process path has the form /rest2/projects/<id>/buildProcesses/<id>, built by
        // process.
        String library = process("library");
        String application = process("application");

        // The library path ends in its process id; replaceAll strips everything up to the last
        // slash, so /rest2/projects/5/buildProcesses/9 gives 9.
        String dependency = call("POST", application + "/dependencies", "{'processId':"
                + library.replaceAll(".*/", "") + ",'artifactRetrieval':[{'artifactSet':'dist','retrieve':true,"
                + "'transitive':false,'locations':['lib']}]}").getString("id");
        String path = application + "/dependencies/" + dependency;
        // Before the change, the one retrieval entry posted for dist is kept.
        assertEquals(1, call("GET", path, null).getJSONArray("artifactRetrieval").length());
        call("PUT", path, "{'artifactRetrieval':[{'artifactSet':'dist','retrieve':false,'transitive':false,"
                + "'locations':[]}]}");
        // An entry whose retrieve is false is not kept, so the array reads back as [].
        assertEquals("[]", call("GET", path, null).getJSONArray("artifactRetrieval").toString());
        server.stop();
    }

    /** A project with one build process; returns the process's path. */
    private String process(String name) throws Exception {
        String project = "/rest2/projects/" + call("POST", "/rest2/projects", "{'name':'" + name + "',"
                + "'description':'','template':'project','teams':[]}").getString("id");
        // Both process calls use the templates named project and build made earlier in the test.
        return project + "/buildProcesses/" + call("POST", project + "/buildProcesses",
                "{'name':'build','description':'','template':'build','teams':[]}").getString("id");
    }

    /** A REST call as the admin; answers below 300 with a JSON object, or nothing. */
    private JSONObject call(String method, String path, String json) throws Exception {
        // Every single quote becomes a double quote, including any single quote inside a value.
        HttpURLConnection connection = server.api(method, path, json == null ? null : json.replace('\'', '"'));
        String body = body(connection);
        // Integer division by 100 accepts any status from 200 to 299.
        assertEquals(method + " " + path + ": " + body, 2, connection.getResponseCode() / 100);
        // A body not starting with { gives null, so ids can be read only from calls that answer
        // with an object.
        return body.trim().startsWith("{") ? new JSONObject(body) : null;
    }
}
