/*
 * Drives a running server over HTTP the way a browser and a REST client would. One RunningServer,
 * started once before the tests, and one temporary folder are shared by all tests. Each test signs
 * in for a session cookie, fetches pages, and scrapes ids, cid values and form fields with regular
 * expressions through firstGroup. It then posts forms through server.page and checks status codes,
 * redirect locations and page text. The agent test also launches a separate agent monitor process
 * and shuts it down afterwards.
 */
package com.torrotix.ubuild.main.server;

import static com.torrotix.ubuild.main.server.RunningServer.body;
import static com.torrotix.ubuild.main.server.RunningServer.classPath;
import static com.torrotix.ubuild.main.server.RunningServer.javaTool;
import static com.torrotix.ubuild.main.server.RunningServer.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Pages of a started server, clicked as a browser would: saving an agent's edit form keeps the
 * agent in its fixed pools, signing in after opening a page without a session lands on that page,
 * the changes by user open at a page index past the first, the cleanup form saved with its days
 * field left blank, a proxy saved with a port above 65535 and
 * a template's pre-process saved with a negative quiet period show a field error, a realm moved
 * two places up the authentication order lands there with the others in order, and the secondary
 * realm moves swap two active realms.
 */
public class PagesTest {
    /**
     * The path prefix shared by the realm list page and its move actions.
     */
    private static final String REALMS = "/tasks/admin/security/authentication/AuthenticationRealmTasks/";

    /**
     * As a class rule, the folder is created once before all tests and removed after them.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    @ClassRule
    public static RunningServer server = new RunningServer();

    @BeforeClass
    public static void startServer() throws Exception {
        server.start();
    }

    @Test
    public void savingTheAgentsEditFormKeepsItsPools() throws Exception {
        File agentHome = folder.newFolder("agent");
        Process agent = startAgent(agentHome);
        try {
            String agentId = null;
            // Polls the agent list once a second until it shows an id, failing after two minutes;
            // firstGroup returns null while no agent is listed, which keeps the loop going.
            long deadline = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(2);
            while (agentId == null) {
                assertTrue("the agent did not connect within 2 minutes", System.currentTimeMillis() < deadline);
                Thread.sleep(1000);
                agentId = firstGroup("\"id\":(\\d+)", body(server.api("GET", "/rest2/agents", null)));
            }
            // Creates, over REST, a fixed pool holding only this agent and keeps the new pool's id
            // from the response.
            HttpURLConnection pool = server.api("POST", "/rest2/fixedAgentPools",
                    "{\"name\":\"pool1\",\"description\":\"\",\"teams\":[],\"agents\":[" + agentId + "]}");
            String poolId = firstGroup("\"id\":(\\d+)", body(pool));

            String session = server.signIn();
            String page = body(server.page(session, "/tasks/admin/agent/AgentTasks/editAgent?agent_id=" + agentId, null));
            // The (?s) flag lets the match span line breaks, and the non-greedy group stops at the
            // first closing form tag, so only the saveAgent form's body is taken.
            String form = firstGroup("(?s)<form[^>]*AgentTasks/saveAgent\">(.*?)</form>", page);
            StringBuilder fields = new StringBuilder();
            Matcher input = Pattern.compile("<input ([^>]*)>").matcher(form);
            while (input.find()) {
                String attributes = input.group(1);
                String type = firstGroup("type=\"([^\"]*)\"", attributes);
                // Rebuilds the post as a browser would send it: submit inputs and unchecked
                // checkboxes are left out, and every other input adds its URL-encoded name and
                // value, joined by "&". For example, inputs a=1 and b="x y" give a=1&b=x+y.
                if ("submit".equals(type) || ("checkbox".equals(type) && !attributes.contains(" checked"))) {
                    continue;
                }
                fields.append(fields.length() == 0 ? "" : "&")
                        .append(URLEncoder.encode(firstGroup("name=\"([^\"]*)\"", attributes), "UTF-8")).append('=')
                        .append(URLEncoder.encode(firstGroup("value=\"([^\"]*)\"", attributes), "UTF-8"));
            }
            HttpURLConnection save = server.page(session, "/tasks/admin/agent/AgentTasks/saveAgent", fields.toString());
            // A 302 redirect marks the save as accepted.
            assertEquals(302, save.getResponseCode());

            String members = body(server.api("GET", "/rest2/fixedAgentPools/" + poolId, null));
            // After the save, the pool must still list exactly this agent.
            assertTrue(members, members.contains("\"agents\":[" + agentId + "]"));
        }
        finally {
            // The agent is stopped in finally, so it does not outlive a failed assertion.
            stopAgent(agentHome, agent);
        }
    }

    @Test
    public void signingInLandsOnThePageAskedFor() throws Exception {
        String asked = "/tasks/admin/agent/AgentTasks/viewList";
        // Opened without a session and without following redirects, so the status code and the new
        // session cookie are seen directly.
        HttpURLConnection open = (HttpURLConnection) server.url(asked).openConnection();
        open.setInstanceFollowRedirects(false);
        open.setRequestProperty("User-Agent", "Mozilla/5.0");
        // Without a session the asked page answers 200 with the sign-in form in place of its own
        // content.
        assertEquals(200, open.getResponseCode());
        assertTrue(body(open).contains("param_username"));
        // Only the name=value part before the first semicolon is kept, to send back as the session
        // cookie.
        String session = open.getHeaderField("Set-Cookie").split(";")[0];

        HttpURLConnection signIn = server.page(session, "/tasks/admin/security/LoginTasks/authenticate",
                "param_username=admin&param_password=admin");
        // Signing in with that same session must redirect to the page first asked for.
        assertEquals(302, signIn.getResponseCode());
        assertTrue(signIn.getHeaderField("Location"), signIn.getHeaderField("Location").endsWith(asked));
    }

    @Test
    public void theChangesByUserPageOpensAtAPageIndexPastTheFirst() throws Exception {
        String session = server.signIn();
        // Page index 2 is past the first page of changes, which must still render with 200.
        assertEquals(200, server.page(session,
                "/tasks/changeset/ChangeSetTasks/viewChangeSetsByUsers?changeSetsPageIndex=2", null).getResponseCode());
    }

    @Test
    public void savingTheCleanupFormWithBlankDaysShowsAFieldError() throws Exception {
        String session = server.signIn();
        // The days field is left out of the post, so the form must come back with 200 and the
        // required-value message.
        HttpURLConnection save = server.page(session, "/tasks/admin/cleanup/CleanupTasks/saveCleanup",
                "scheduleId=&keepLockableResources=");
        assertEquals(200, save.getResponseCode());
        assertTrue(body(save).contains("A value is required."));
    }

    @Test
    public void savingAProxyWithAPortAbove65535ShowsAFieldError() throws Exception {
        String session = server.signIn();
        String tasks = "/tasks/admin/proxy/ProxySettingsTasks/";
        String list = body(server.page(session, tasks + "viewProxySettings", null));
        // The cid is taken from the newProxy link on the list page, and that page is opened first
        // so the save below posts to the same cid.
        String cid = firstGroup("newProxy\\?cid=(\\d+)", list);
        assertEquals(200, server.page(session, tasks + "newProxy?cid=" + cid, null).getResponseCode());
        HttpURLConnection save = server.page(session, tasks + "saveProxy",
                "cid=" + cid + "&name=office&host=proxy.local&port=70000");
        assertEquals(200, save.getResponseCode());
        assertTrue(body(save).contains("The port must be a number."));
        assertFalse(body(server.page(session, tasks + "viewProxySettings", null)).contains("office"));
    }

    @Test
    public void savingATemplatesPreProcessWithANegativeQuietPeriodShowsAFieldError() throws Exception {
        // Creates a template over REST and keeps its id from the response.
        String template = firstGroup("\"id\":(\\d+)", body(server.api("POST", "/rest2/templates",
                "{\"name\":\"quiet\",\"description\":\"\",\"build-pre-process\":[],\"properties\":[],\"teams\":[]}")));
        String session = server.signIn();
        String tasks = "/tasks/admin/project/template/ProjectTemplateTasks/";
        // The cid comes from the hidden cid input on the template's pre-process page.
        String cid = firstGroup("name=\"cid\" value=\"(\\d+)\"",
                body(server.page(session, tasks + "viewBuildPreProcess?projectTemplateId=" + template, null)));
        HttpURLConnection save = server.page(session, tasks + "saveBuildPreProcess", "cid=" + cid
                + "&property=host&quietPeriodDuration=-5&mergePeriodDuration=0&timeoutDuration=0");
        assertEquals(200, save.getResponseCode());
        assertTrue(body(save).contains("The quiet period must be between 0 and 86400 seconds."));
    }

    @Test
    public void aRealmMovedTwoPlacesUpLandsThereWithTheOthersInOrder() throws Exception {
        String session = server.signIn();
        String internal = "/tasks/admin/security/authentication/anthill/AnthillAuthenticationRealmTasks/";
        // The first option on the new-realm page supplies the authorization realm used for each
        // realm saved here.
        String authorization = firstGroup("<option value=\"([^\"]+)\"",
                body(server.page(session, internal + "newAuthenticationRealm", null)));
        for (String name : new String[] {"second", "third"}) {
            assertEquals(302, server.page(session, internal + "saveAuthenticationRealm",
                    "name=" + name + "&description=&authorizationRealm=" + authorization).getResponseCode());
        }
        List<String> order = activeRealms(session);
        int last = order.size() - 1;
        // Moves the last active realm to index last-2. For [A,B,C,D], last is 3, so old=3&new=1
        // should give [A,D,B,C], the same result the remove-then-add on the next line builds.
        assertEquals(302, server.page(session, REALMS + "moveRealm?old=" + last + "&new=" + (last - 2), null)
                .getResponseCode());
        order.add(last - 2, order.remove(last));
        assertEquals(order, activeRealms(session));
    }

    @Test
    public void theSecondaryRealmMovesSwapTwoActiveRealms() throws Exception {
        String session = server.signIn();
        String internal = "/tasks/admin/security/authentication/anthill/AnthillAuthenticationRealmTasks/";
        String authorization = firstGroup("<option value=\"([^\"]+)\"",
                body(server.page(session, internal + "newAuthenticationRealm", null)));
        assertEquals(302, server.page(session, internal + "saveAuthenticationRealm",
                "name=secondary&description=&authorizationRealm=" + authorization).getResponseCode());
        List<String> order = activeRealms(session);
        int last = order.size() - 1;
        // The secondary realm's id is read from the list link whose text is "secondary".
        String id = firstGroup("authenticationRealmId=([^\"]*)\">secondary<",
                body(server.page(session, REALMS + "viewList", null)));
        // The expected order swaps its last two entries after each move, so every move must swap
        // the two last active realms. For [A,B,S]: up gives [A,S,B], down gives [A,B,S], and
        // old=2&new=1 gives [A,S,B].
        for (String move : new String[] {"moveSecondaryRealmUp?authenticationRealmId=" + id,
                "moveSecondaryRealmDown?authenticationRealmId=" + id,
                "moveSecondaryRealm?old=" + last + "&new=" + (last - 1)}) {
            HttpURLConnection moved = server.page(session, REALMS + move, null);
            assertEquals(move, 302, moved.getResponseCode());
            // Each secondary move redirects to viewSecondaryList.
            assertTrue(moved.getHeaderField("Location"), moved.getHeaderField("Location").endsWith("/viewSecondaryList"));
            Collections.swap(order, last - 1, last);
            assertEquals(move, order, activeRealms(session));
        }
    }

    /** The names of the active authentication realms, in the order the list page shows them. */
    private static List<String> activeRealms(String session) throws IOException {
        // Only the text before the "<h2>Inactive" heading is searched, so inactive realms are not
        // counted; the page must contain that heading, or substring throws.
        String page = body(server.page(session, REALMS + "viewList", null));
        Matcher name = Pattern.compile("viewAuthenticationRealm\\?authenticationRealmId=[^\"]*\">([^<]*)<")
                .matcher(page.substring(0, page.indexOf("<h2>Inactive")));
        List<String> names = new ArrayList<>();
        while (name.find()) {
            names.add(name.group(1));
        }
        return names;
    }

    /**
     * Returns group 1 of the first match, or null when the text has no match.
     */
    private static String firstGroup(String regex, String text) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }

    /** An agent home and its watchdog, as the README's Agent section makes and starts them. */
    private static Process startAgent(File home) throws Exception {
        // Builds the agent home layout: bin, conf/agent, var/temp and var/log.
        File bin = new File(home, "bin");
        File conf = new File(home, "conf/agent");
        bin.mkdirs();
        conf.mkdirs();
        new File(home, "var/temp").mkdirs();
        new File(home, "var/log").mkdirs();
        write(new File(home, "conf/installed.version"), "installed.version=1.0\n");
        write(new File(home, "conf/worker-classpath.xml"), "<classpath>\n  <path>.</path>\n  <path>agent</path>\n</classpath>\n");
        // Points the agent at the server's JMS port and base URL, with a keystore inside the agent
        // home and mutual authentication off.
        write(new File(conf, "installed.properties"), "locked/agent.home=" + home.getPath() + "\n"
                + "locked/agent.brokerUrl=failover:(ah3://localhost:" + server.jmsPort + ")\n"
                + "locked/agent.keystore=" + home.getPath() + "/conf/agent.keystore\n"
                + "locked/agent.keystore.pwd=changeit\n"
                + "locked/agent.mutual_auth=false\n"
                + "server.url=" + server.baseUrl() + "\n");
        // Each line of worker-args.conf is one argument: the classpath, the temp folder, the
        // launcher class and its arguments. The agent's conf folders come before the test
        // classpath.
        write(new File(bin, "worker-args.conf"), "-cp\n" + home.getPath() + "/conf" + File.pathSeparator + conf.getPath()
                + File.pathSeparator + classPath() + "\n-Djava.io.tmpdir=../var/temp\n"
                + "com.torrotix.air.mw.worker.WorkerImplLauncher\n../conf/worker-classpath.xml\n10000\n"
                + "com.torrotix.air.agent.AgentWorker\n");
        // The monitor runs with bin as its working directory, so the ../var/temp and ../conf paths
        // resolve inside the agent home; its output and errors go to monitor.out.
        ProcessBuilder monitor = new ProcessBuilder(javaTool("java"), "-cp", classPath(),
                "com.torrotix.air.agent.AgentMonitor", home.getPath(), "worker-args.conf", "10000")
                .directory(bin).redirectErrorStream(true).redirectOutput(new File(home, "monitor.out"));
        monitor.environment().put("AGENT_HOME", home.getPath());
        return monitor.start();
    }

    /** Stops the agent as the README does, from its bin folder; ends it at once if it stays. */
    private static void stopAgent(File home, Process monitor) throws Exception {
        // A second AgentMonitor run with -shutdown from the same bin folder gets up to a minute.
        // The monitor then gets another minute to exit; if it is still running, its descendants
        // and then the monitor itself are killed.
        new ProcessBuilder(javaTool("java"), "-cp", classPath(), "com.torrotix.air.agent.AgentMonitor", "-shutdown")
                .directory(new File(home, "bin")).inheritIO().start().waitFor(1, TimeUnit.MINUTES);
        if (!monitor.waitFor(1, TimeUnit.MINUTES)) {
            monitor.descendants().forEach(ProcessHandle::destroyForcibly);
            monitor.destroyForcibly();
        }
    }
}
