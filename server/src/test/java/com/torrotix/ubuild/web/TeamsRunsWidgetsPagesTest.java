/*
 * Runs one server for the whole class, with a dashboard plug-in staged before its start, and signs
 * the admin in before each test. Page requests go through page, which fails on anything but 200.
 * REST calls go through json, which sends the session cookie and fails on a status of 300 or more.
 * Ids that later steps need are read from JSON bodies, or from page HTML with find. The widget
 * test stops and starts the shared server and then signs in again.
 */
package com.torrotix.ubuild.web;

import static com.torrotix.ubuild.main.server.RunningServer.body;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrotix.ubuild.main.server.RunningServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * On a started server, as the admin signed in to the pages: a team is made, renamed and deleted
 * from the Teams page (its form sends the team to /rest2/team), and a project given to a new team
 * is listed by /rest2; runs deleted from the search page lead back to that page; a dashboard
 * widget's required setting is refused empty, and its changed setting reads back after saving and
 * after a restart.
 */
public class TeamsRunsWidgetsPagesTest {
    private static final String TEAMS = "/tasks/admin/security/TeamTasks/";
    private static final String SEARCH = "/tasks/search/SearchTasks/";
    private static final String DASHBOARD = "/tasks/dashboard/NewDashboardTasks/";

    /**
     * A class rule, so every test shares one server and one home directory; startServer stages the
     * plug-in into that home before the first start.
     */
    @ClassRule
    public static RunningServer server = new RunningServer();
    private String session;

    @BeforeClass
    public static void startServer() throws Exception {
        // The zip goes into plugin/stage before start, so the Note plug-in is present once the
        // server is up.
        stageDashboardPlugin(new File(server.home, "plugin/stage/note.zip"));
        server.start();
    }

    @Before
    public void signIn() throws Exception {
        session = server.signIn();
    }

    @Test
    public void teamIsMadeRenamedAndDeletedFromTheTeamsPageAndOwnsAProject() throws Exception {
        // The Teams page links to the new-team form, and that form names /rest2/team; the team is
        // then made by a direct POST there.
        assertTrue(page(TEAMS + "viewTeams", null).contains(TEAMS + "newTeam"));
        assertTrue(page(TEAMS + "newTeam", null).contains("\"/rest2/team\""));
        String id = new JSONObject(json("POST", "/rest2/team", "{\"name\":\"made\",\"description\":\"d\"}"))
                .getString("id");
        assertTrue(page(TEAMS + "viewTeam?teamSpaceId=" + id, null).contains("Team made"));
        json("PUT", "/rest2/team/" + id, "{\"name\":\"renamed\",\"description\":\"d\"}");
        String edit = page(TEAMS + "editTeam?teamSpaceId=" + id, null);
        // After the PUT, the edit page shows the new name as its heading and offers a Delete
        // button.
        assertTrue(edit.contains("<h1>renamed</h1>") && edit.contains(">Delete</button>"));
        json("DELETE", "/rest2/team/" + id, null);
        assertFalse(page(TEAMS + "viewTeams", null).contains(id));
        // Checked both on the page and in the REST list, so a team removed from only one of them
        // fails.
        assertFalse(json("GET", "/rest2/team", null).contains(id));

        // A second team named owners, which project then sets as owner of a new project.
        json("POST", "/rest2/team", "{\"name\":\"owners\"}");
        project("owned", "owners");
        assertTrue(json("GET", "/rest2/team", null).contains("\"owners\""));
        // The team is addressed by its name; only the first mapping is checked.
        JSONArray mappings = new JSONArray(json("GET", "/rest2/team/owners/resourceMappings/Project", null));
        assertEquals("owned", mappings.getJSONObject(0).getJSONObject("resource").getString("name"));
    }

    @Test
    public void deletingRunsFromTheSearchPageLeadsBackToIt() throws Exception {
        String project = project("built", null);
        // The build process refers to the process template bt, so that template is made first.
        json("POST", "/rest2/processTemplates", "{\"name\":\"bt\",\"description\":\"\",\"active\":true,"
                + "\"type\":\"Build\",\"properties\":[],\"artifact-set-configuration\":[]}");
        String process = new JSONObject(json("POST", "/rest2/projects/" + project + "/buildProcesses",
                "{\"name\":\"b\",\"description\":\"\",\"template\":\"bt\",\"teams\":[]}")).getString("id");
        json("POST", "/rest2/processRequests", "{\"processId\":" + process + ",\"forced\":\"true\"}");
        String run = null;
        // The run may not be listed at once, so the search page is polled once a second, up to 60
        // times, until a workflow_case_id value appears; find gives null until then.
        for (int i = 0; i < 60 && run == null; i++) {
            Thread.sleep(1000);
            run = find("name=\"workflow_case_id\" value=\"(\\d+)\"",
                    page(SEARCH + "viewBuildLifeActivityHistory?search=Search", null));
        }
        assertTrue("no run on the search page", run != null);
        // The delete is a form post that carries the paging and search parameters. The answer must
        // be a 302 whose Location points back at the history page.
        HttpURLConnection delete = server.page(session, SEARCH + "deleteOperations",
                "workflow_case_id=" + run + "&page=0&resultsPerPage=20&search=Search");
        assertEquals(302, delete.getResponseCode());
        String back = delete.getHeaderField("Location");
        assertTrue(back, back.startsWith(SEARCH + "viewBuildLifeActivityHistory?"));
        String after = page(back, null);
        // The run's id must no longer appear as a value on the page that the redirect leads to.
        assertTrue(after.contains("<h1>Process runs</h1>") && !after.contains("value=\"" + run + "\""));
    }

    @Test
    public void widgetSettingReadsBackAfterSavingAndAfterARestart() throws Exception {
        // The first columnId on the edit view of dashboard -1 gives the column, and the option
        // labelled Note on the new-widget form gives the staged plug-in's id.
        String column = find("columnId=(-?\\d+)", page(DASHBOARD + "editView?dashboardId=-1", null));
        String plugin = find("option value=\"([^\"]+)\">Note<",
                page(DASHBOARD + "newDashboardWidget?dashboardId=-1&columnId=" + column, null));
        HttpURLConnection create = server.page(session, DASHBOARD + "createDashboardWidget", "columnId=" + column
                + "&pluginId=" + plugin + "&name=note&property:title=Hello");
        // The message carries the column, the plug-in id and the body, so a wrong value from
        // either lookup shows on failure.
        assertEquals(column + " " + plugin + " " + body(create), 302, create.getResponseCode());
        String widget = find("name=\"dashboardWidgetId\" value=\"(\\d+)\"",
                page(DASHBOARD + "editView?dashboardId=-1", null));
        // An empty title must come back with the required message, and the stored value Hello must
        // stay.
        assertTrue(page(DASHBOARD + "saveDashboardWidget",
                "dashboardWidgetId=" + widget + "&name=note&property:title=").contains("Title is required."));
        assertTrue(page(DASHBOARD + "editView?dashboardId=-1", null).contains("value=\"Hello\""));
        assertTrue(page(DASHBOARD + "saveDashboardWidget",
                "dashboardWidgetId=" + widget + "&name=note&property:title=Changed").contains("The widget was saved."));
        assertTrue(page(DASHBOARD + "editView?dashboardId=-1", null).contains("value=\"Changed\""));
        // After the restart the session field is replaced by a fresh sign-in, and the saved value
        // is read again.
        server.stop();
        server.start();
        session = server.signIn();
        assertTrue(page(DASHBOARD + "editView?dashboardId=-1", null).contains("value=\"Changed\""));
    }

    /** A project of a new template, given to the team unless null; returns its id. */
    private String project(String name, String team) throws Exception {
        // The template is named after the project plus -template, and the project refers to it by
        // that name.
        json("POST", "/rest2/templates", "{\"name\":\"" + name + "-template\",\"description\":\"\","
                + "\"build-pre-process\":[],\"properties\":[],\"teams\":[]}");
        // The teams array is empty when team is null; otherwise it holds the one team name in
        // quotes.
        return new JSONObject(json("POST", "/rest2/projects", "{\"name\":\"" + name + "\",\"description\":\"\","
                + "\"template\":\"" + name + "-template\",\"teams\":[" + (team == null ? "" : "\"" + team + "\"")
                + "]}")).getString("id");
    }

    /** A dashboard plug-in with one required setting, Title, staged for the server's start. */
    private static void stageDashboardPlugin(File zip) throws IOException {
        // The stage folder may not yet exist in the server home.
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("plugin.xml"));
            // plugin.xml declares one required text property, title, which the widget test's Title
            // is required message depends on; content/index.jsp holds the widget's markup.
            out.write(("<plugin><header><identifier id=\"com.example.note\" version=\"1\" name=\"Note\"/>"
                    + "</header><dashboard-properties><property name=\"title\" type=\"text\" label=\"Title\""
                    + " required=\"true\"/></dashboard-properties></plugin>").getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("content/index.jsp"));
            out.write("<p>note</p>".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A page as the signed-in admin, posting the form unless null; answers 200 with the body. */
    private String page(String path, String form) throws IOException {
        HttpURLConnection connection = server.page(session, path, form);
        String body = body(connection);
        // The path and body go into the message, so a failing page shows what the server answered.
        assertEquals(path + ": " + body, 200, connection.getResponseCode());
        return body;
    }

    /** A JSON call as the page's script makes it, with the session; answers 200 with the body. */
    private String json(String method, String path, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) server.url(path).openConnection();
        connection.setRequestMethod(method);
        // The session string is sent as the Cookie header as it stands.
        connection.setRequestProperty("Cookie", session);
        if (json != null) {
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        String body = body(connection);
        // Any status below 300 passes, so 201 or 204 is accepted as well as 200.
        assertTrue(method + " " + path + ": " + body, connection.getResponseCode() < 300);
        return body;
    }

    private static String find(String regex, String text) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        // Gives the first match's first group, or null when nothing matches; the run poll relies
        // on that null.
        return matcher.find() ? matcher.group(1) : null;
    }
}
