/*
 * Starts one server on a new home with a source plug-in zip staged, signs in once, and builds a
 * process over REST whose source is on a repository with a trigger. The tests then drive admin
 * pages and REST resources on that shared server. The setup leaves the session, the process id and
 * path, and the trigger code in static fields that the tests read, so it must finish before any
 * test runs. The helpers post JSON written with single quotes, open pages with the session, and
 * pull a regex group out of a reply. Two further helpers poll the process activity or a build life
 * every half second, for up to 60 seconds.
 */
package com.torrotix.ubuild.main.server;

import static com.torrotix.ubuild.main.server.RunningServer.body;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrotix.ubuild.domain.security.SecurityHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * On a new server home, started once with a source plug-in staged, the rows the first start
 * creates let an admin use what needs them: statuses are made over REST and on the Statuses page,
 * a build life is archived and unarchived, a new user is edited and a new group saved, the Cleanup
 * page saves, a POST to a repository trigger's URL starts a build of the process whose source
 * uses the repository, a new process template is read at the Location its creation answers, the
 * build and secondary template lists page and filter, and a report keeps a name of its own.
 */
public class BuiltInDataTest {
    /**
     * A class rule, so one server lives through every test; startServerWithAProcess calls start on
     * it and stopServer stops it.
     */
    @ClassRule
    public static RunningServer server = new RunningServer();
    /**
     * Returned by signIn; page passes it with every web-page request.
     */
    private static String session;
    /**
     * Id of the build process made in setup; aBuildLifeIsArchivedAndUnarchived posts a forced
     * request for it.
     */
    private static long processId;
    /**
     * REST path of that process; waitForRun reads its activity.
     */
    private static String process;
    /**
     * Code from the repository trigger; it goes in the query of the /trigger POST.
     */
    private static String triggerCode;

    @BeforeClass
    public static void startServerWithAProcess() throws Exception {
        // The zip is written before server.start, so it is already under plugin/stage when the
        // server starts.
        File stage = new File(server.home, "plugin/stage");
        stage.mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(stage, "repo.zip")))) {
            zip.putNextEntry(new ZipEntry("plugin.xml"));
            // The descriptor has a url repository property, a source property that refers to the
            // repository property sheet, and a beanshell repository trigger that adds every
            // available source config to the matching set, so any trigger POST matches the
            // process's source.
            zip.write(("<plugin><header><identifier id='test.repo' version='1' name='Repo'/></header>"
                    + "<repository-properties><property name='url'/></repository-properties>"
                    + "<source-properties><property name='repo' type='propsheetref' prop-sheet-def='repository'/>"
                    + "</source-properties>"
                    + "<repository-trigger language='beanshell'>"
                    + "matchingSourceConfigSet.addAll(availableSourceConfigSet);</repository-trigger></plugin>")
                    .getBytes(StandardCharsets.UTF_8));
        }
        // Only the server started here has the staged plug-in; signIn needs a running server.
        server.start();
        session = server.signIn();

        // a process with no jobs whose source is on the repository with a trigger
        long script = post("/rest2/workDirScripts", "{'name':'work','description':'','body':'work'}")
                .getLong("id");
        // The repository is named repo and uses the plug-in by its name Repo; the source config
        // refers to it by that name.
        long repository = post("/rest2/repositories",
                "{'name':'repo','sourcePlugin':'Repo','teams':[],'properties':{'url':'u'}}").getLong("id");
        // An empty body is enough to make the trigger; only its triggerCode is kept.
        triggerCode = post("/rest2/repositories/repo/trigger", "{}").getString("triggerCode");
        // The template's repo property holds the repository id, which ties the source to the
        // repository and its trigger.
        long sourceTemplate = post("/rest2/sourceTemplates", "{'name':'source','description':'',"
                + "'plugin':'test.repo','work-dir-script':'" + script + "',"
                + "'plugin-properties':[{'name':'repo','value':'" + repository + "'}],"
                + "'properties':[]}").getLong("id");
        // The process template is made by name, and the buildProcesses POST refers to it as build.
        post("/rest2/processTemplates", "{'name':'build','description':'','active':true,'type':'Build',"
                + "'properties':[],'artifact-set-configuration':[]}");
        // The project below refers to this template by its name, project.
        post("/rest2/templates", "{'name':'project','description':'','build-pre-process':[],"
                + "'properties':[],'teams':[]}");
        long project = post("/rest2/projects", "{'name':'project','description':'','template':'project',"
                + "'teams':[]}").getLong("id");
        // Only the numeric id is kept; the source config and the process requests use it.
        processId = post("/rest2/projects/" + project + "/buildProcesses",
                "{'name':'build','description':'','template':'build','teams':[]}").getLong("id");
        process = "/rest2/projects/" + project + "/buildProcesses/" + processId;
        // This step puts the source template, on repository repo, onto the process, so the trigger
        // has a source config to match.
        post(process + "/sourceConfigs", "{'name':'source','templateId':'" + sourceTemplate
                + "','repository':'repo'}");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void statusesAreMadeOverRestAndOnTheStatusesPage() throws Exception {
        post("/rest2/statuses", "{'name':'Tested'}");
        post("/rest2/statuses", "{'name':'Released','color':'green'}");
        // The form pages answer 200 when they save a status, while the REST calls are checked only
        // by post's below-300 rule.
        assertEquals(200, page("/tasks/admin/status/StatusTasks/saveStatus", "name=Deployed").getResponseCode());
        assertEquals(200, page("/tasks/admin/status/StatusTasks/saveStatus", "name=Verified").getResponseCode());
        String list = body(page("/tasks/admin/status/StatusTasks/viewList", null));
        // Success, Failure and Archived are not made in this test, so they must come from the rows
        // that the first start creates.
        for (String name : new String[] {"Success", "Failure", "Archived", "Tested", "Released",
                "Deployed", "Verified"}) {
            assertTrue(name, list.contains(name));
        }
    }

    @Test
    public void aBuildLifeIsArchivedAndUnarchived() throws Exception {
        // The request is forced, so a run starts without changes in the source; its activity shows
        // the Manual source.
        post("/rest2/processRequests", "{'processId':" + processId + ",'forced':'true'}");
        long buildLife = waitForRun("Manual");
        // An after value of 0 accepts the first end date that is set.
        long ended = waitForEnd(buildLife, 0);
        String tasks = "/tasks/project/BuildLifeTasks/";
        // Archiving through the page answers with a 302 redirect, and REST then reports the status
        // Archived.
        assertEquals(302, page(tasks + "archiveBuildLife?buildLifeId=" + buildLife, null).getResponseCode());
        assertEquals("Archived", new JSONObject(body(server.api("GET", "/rest2/build-lives/" + buildLife, null)))
                .getString("status"));
        // After the unarchive, the wait is for an end date later than the first run's end.
        assertEquals(302, page(tasks + "unarchiveBuildLife?buildLifeId=" + buildLife, null).getResponseCode());
        // the process runs again on the build life
        waitForEnd(buildLife, ended);
    }

    @Test
    public void aNewUserIsEditedAndANewGroupSaved() throws Exception {
        String tasks = "/tasks/admin/security/UserTasks/";
        // The user is created in the server's own authentication realm, named by its id.
        String realm = "authenticationRealmId=" + SecurityHelper.UBUILD_AUTHENTICATION_REALM_ID;
        // The empty edit form carries a number in a hidden cid field; saveUser must be posted with
        // that same cid.
        String cid = find("name=\"cid\" value=\"(\\d+)\"", body(page(tasks + "editUser?" + realm, null)));
        HttpURLConnection save = page(tasks + "saveUser",
                "cid=" + cid + "&" + realm + "&userNm=alice&userPswd=pw&userPswdConfirm=pw");
        assertEquals(302, save.getResponseCode());
        // The page that the save redirects to links the new user as editUser?cid=N, and N opens
        // that user's edit form.
        cid = find("editUser\\?cid=(\\d+)", body(page(save.getHeaderField("Location"), null)));
        assertEquals(200, page(tasks + "editUser?cid=" + cid, null).getResponseCode());
        // A second save on the same cid, without passwords, changes only the actual name.
        assertEquals(302, page(tasks + "saveUser", "cid=" + cid + "&userNm=alice&actualName=Alice").getResponseCode());

        String groups = "/tasks/admin/security/GroupTasks/";
        String form = body(page(groups + "editGroup", null));
        // The group form gives its own cid, and its first option value is used as the
        // authorization realm.
        assertEquals(302, page(groups + "saveGroup", "cid=" + find("name=\"cid\" value=\"(\\d+)\"", form)
                + "&groupName=developers&authorizationRealmId=" + find("<option value=\"([^\"]+)\"", form))
                .getResponseCode());
        assertTrue(body(page(groups + "viewGroups", null)).contains("developers"));
    }

    @Test
    public void theCleanupPageSaves() throws Exception {
        String tasks = "/tasks/admin/cleanup/CleanupTasks/";
        // An empty scheduleId is sent along with keepLockableResources=45; the view must then show
        // 45 in a table cell.
        assertEquals(302, page(tasks + "saveCleanup", "scheduleId=&keepLockableResources=45").getResponseCode());
        assertTrue(body(page(tasks + "viewCleanup", null)).contains("<td>45</td>"));
    }

    @Test
    public void aPostToTheRepositoryTriggerStartsABuild() throws Exception {
        // The trigger is reached without a session and with no body; 202 means that it was
        // accepted.
        HttpURLConnection trigger = (HttpURLConnection) server.url("/trigger?code=" + triggerCode).openConnection();
        trigger.setRequestMethod("POST");
        assertEquals(202, trigger.getResponseCode());
        // The trigger's run shows the Repository request source; finding one within 60 s is the
        // check.
        waitForRun("Repository");
    }

    @Test
    public void theLocationOfANewProcessTemplateLeadsToIt() throws Exception {
        // server.api is called directly here, so the quotes are swapped by hand, as post does.
        HttpURLConnection created = server.api("POST", "/rest2/processTemplates", ("{'name':'located',"
                + "'description':'','active':true,'type':'Build','properties':[],'artifact-set-configuration':[]}")
                .replace('\'', '"'));
        // The reply body is the assertion message, so a failure shows why the creation was
        // refused.
        assertEquals(body(created), 201, created.getResponseCode());
        // The Location holds a full URL, and getPath keeps only the path that server.api expects.
        HttpURLConnection read = server.api("GET", new URL(created.getHeaderField("Location")).getPath(), null);
        assertEquals(200, read.getResponseCode());
        assertEquals("located", new JSONObject(body(read)).getString("name"));
    }

    @Test
    public void buildAndSecondaryTemplatesArePagedAndFiltered() throws Exception {
        for (String name : new String[] {"paged b", "paged a"}) {
            post("/rest2/processTemplates", "{'name':'" + name + "','description':'','active':true,"
                    + "'type':'Build','properties':[],'artifact-set-configuration':[]}");
        }
        for (String name : new String[] {"paged d", "paged c"}) {
            post("/rest2/processTemplates", "{'name':'" + name + "','description':'','active':true,"
                    + "'type':'Secondary','properties':[]}");
        }
        // Only the templates whose name contains paged are listed, one per page. Build templates
        // paged b and paged a give paged b on page 2, and secondary templates paged d and paged c
        // give paged c on page 1, which shows the rows are in ascending name order.
        String query = "?filterFields=name&filterValue_name=paged&rowsPerPage=1&pageNumber=";
        JSONArray records = new JSONObject(body(server.api("GET", "/rest2/buildProcessTemplates" + query + 2,
                null))).getJSONArray("records");
        assertEquals(1, records.length());
        assertEquals("paged b", records.getJSONObject(0).getString("name"));
        records = new JSONObject(body(server.api("GET", "/rest2/secondaryProcessTemplates" + query + 1, null)))
                .getJSONArray("records");
        assertEquals(1, records.length());
        assertEquals("paged c", records.getJSONObject(0).getString("name"));
    }

    @Test
    public void aReportIsNotRenamedToAnotherReportsName() throws Exception {
        post("/rest2/reporting/reports", "{'name':'first'}");
        post("/rest2/reporting/reports", "{'name':'second'}");
        String reports = "/rest2/reporting/reports/";
        // Renaming second to the existing name first is refused with 400.
        assertEquals(400, server.api("PUT", reports + "second", "{\"name\":\"first\"}").getResponseCode());
        // The same PUT with its own name is accepted and stores the new description.
        assertEquals(200, server.api("PUT", reports + "second", "{\"name\":\"second\",\"description\":\"kept\"}")
                .getResponseCode());
        // The refused rename left the report named first in place.
        assertEquals(200, server.api("GET", reports + "first", null).getResponseCode());
        assertEquals("kept", new JSONObject(body(server.api("GET", reports + "second", null))).getString("description"));
    }

    /** Posts the JSON (single quotes for double) as the admin and returns the reply. */
    private static JSONObject post(String path, String json) throws Exception {
        // Each single quote becomes a double quote, so values cannot contain an apostrophe.
        HttpURLConnection connection = server.api("POST", path, json.replace('\'', '"'));
        String reply = body(connection);
        // Any status below 300 passes, and the path and reply form the failure message.
        assertTrue(path + ": " + reply, connection.getResponseCode() < 300);
        // The reply must be a JSON object, even when the caller ignores it.
        return new JSONObject(reply);
    }

    private static HttpURLConnection page(String path, String form) throws Exception {
        // Every page call carries the session that setup signed in with.
        return server.page(session, path, form);
    }

    private static String find(String regex, String text) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        // Fails the test when there is no match; otherwise the first match's group 1 is returned.
        assertTrue(regex, matcher.find());
        return matcher.group(1);
    }

    /**
     * Waits for a run of the process from the request source and returns its build life. (The
     * process's and build life's replies are errors while a new run has no status yet.)
     */
    private static long waitForRun(String source) throws Exception {
        // The deadline is checked at the top of each pass, so a slow reply can run past 60 s by
        // one poll.
        long deadline = System.currentTimeMillis() + 60000;
        while (true) {
            assertTrue("no " + source + " run within 60 s", System.currentTimeMillis() < deadline);
            HttpURLConnection reply = server.api("GET", process + "/activity", null);
            // A non-200 reply is read as an empty list, so polling goes on instead of failing.
            JSONArray runs = new JSONArray(reply.getResponseCode() == 200 ? body(reply) : "[]");
            for (int i = 0; i < runs.length(); i++) {
                // optString gives an empty string when requestSource is missing, so such a run
                // never matches.
                if (source.equals(runs.getJSONObject(i).optString("requestSource"))) {
                    // The first run in array order with that source wins.
                    return runs.getJSONObject(i).getLong("buildLifeId");
                }
            }
            Thread.sleep(500);
        }
    }

    /** Waits for the build life's last run to end after the given time and returns its end. */
    private static long waitForEnd(long buildLife, long after) throws Exception {
        long deadline = System.currentTimeMillis() + 60000;
        while (true) {
            assertTrue("no run of build life " + buildLife + " ended within 60 s",
                    System.currentTimeMillis() < deadline);
            HttpURLConnection reply = server.api("GET", "/rest2/build-lives/" + buildLife, null);
            if (reply.getResponseCode() == 200) {
                JSONObject json = new JSONObject(body(reply));
                // A null endDate becomes 0, so a run that has not ended never passes the check,
                // since after is never below 0.
                long ended = json.isNull("endDate") ? 0 : json.getLong("endDate");
                // With after 0, the first end is returned; after the unarchive, after holds that
                // end, so only a later run's end is returned.
                if (ended > after) {
                    return ended;
                }
            }
            Thread.sleep(500);
        }
    }
}
