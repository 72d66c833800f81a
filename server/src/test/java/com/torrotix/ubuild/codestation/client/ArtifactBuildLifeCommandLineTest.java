/*
 * Drives the whole path over HTTP against one started server, in a fixed order because each
 * request needs a value scraped from the one before. It signs in, posts the project form with that
 * form's cid and team space id, and reads the project id back from the REST API. It then posts the
 * build life form, takes the build life id from the save's redirect, and creates the artifact set
 * through the API. Finally it runs the command line twice on temporary folders, once to upload and
 * once to download.
 */
package com.torrotix.ubuild.codestation.client;

import static com.torrotix.ubuild.main.server.RunningServer.body;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrotix.ubuild.main.server.RunningServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.DefaultParser;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Against a started server: an artifact project and its build life made on the Artifact projects
 * pages, an artifact set made through the REST API; the command line uploads the set into the
 * build life named by --codestation-build-life and downloads it again.
 */
public class ArtifactBuildLifeCommandLineTest {
    /**
     * Captures the digits of the hidden cid field that each new-form page carries; the matching
     * save post must send that value back.
     */
    private static final String CID = "name=\"cid\" value=\"(\\d+)\"";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Rule
    public RunningServer server = new RunningServer();

    @Test
    public void uploadsIntoAnArtifactBuildLifeAndDownloadsIt() throws Exception {
        server.start();
        String session = server.signIn();
        String page = body(server.page(session, "/tasks/codestation2/CodestationTasks/newCodestationProject", null));
        // A 302 shows the save was accepted and redirected; the team space id comes from the same
        // form page as the cid.
        assertEquals(302, server.page(session, "/tasks/codestation2/CodestationTasks/saveCodestationProject",
                "cid=" + find(CID, page) + "&name=libs&description=&teamSpaceId="
                + find("name=\"teamSpaceId\" value=\"([^\"]+)\"", page)).getResponseCode());
        String projectId = find("\"id\":(\\d+)", body(server.api("GET", "/rest2/codestation-projects/libs", null)));
        String cid = find(CID, body(server.page(session, "/tasks/codestation2/buildlife/CodestationBuildLifeTasks"
                + "/newCodestationBuildLife?codestationProjectId=" + projectId, null)));
        HttpURLConnection save = server.page(session, "/tasks/codestation2/buildlife/CodestationBuildLifeTasks"
                + "/saveCodestationBuildLife", "cid=" + cid + "&stamp=1.0&description=");
        // The redirect's Location header carries the new id, so a Location ending in
        // "codestationBuildLifeId=5" yields "5".
        String buildLifeId = find("codestationBuildLifeId=(\\d+)", save.getHeaderField("Location"));
        assertEquals(200, server.api("POST", "/rest2/artifactsets", "{\"name\":\"dist\",\"description\":\"\"}")
                .getResponseCode());

        File build = folder.newFolder("build");
        new File(build, "dist/lib").mkdirs();
        byte[] jar = "a jar's bytes".getBytes("UTF-8");
        Files.write(new File(build, "dist/lib/a.jar").toPath(), jar);
        File out = folder.newFolder("out");
        // The jar is written at build/dist/lib/a.jar, and the assertion below expects it back at
        // out/lib/a.jar.
        run(buildLifeId, "--set", "dist", "--dir", build.getPath(), "upload");
        run(buildLifeId, "--set", "dist", "--dir", out.getPath(), "download");
        assertArrayEquals(jar, Files.readAllBytes(new File(out, "lib/a.jar").toPath()));
        server.stop();
    }

    /** What CommandLineRunner's main does, without its System.exit. */
    private void run(String buildLifeId, String... args) throws Exception {
        // The eight common entries go first, then the caller's; the upload call adds five, so the
        // parser gets 13 strings.
        String[] common = {"--url", server.baseUrl(), "--user", "admin", "--password", "admin",
                "--codestation-build-life", buildLifeId};
        String[] all = new String[common.length + args.length];
        System.arraycopy(common, 0, all, 0, common.length);
        System.arraycopy(args, 0, all, common.length, args.length);
        // Builds the runner from the parsed options and expects run() to return exit code 0.
        assertEquals(0, new CommandLineRunner(new DefaultParser().parse(CommandLineRunner.createOptions(), all)).run());
    }

    /**
     * Returns group 1 of the first match; when nothing matches, the test fails with the regex and
     * the whole searched text in its message.
     */
    private static String find(String regex, String text) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        assertTrue(regex + " not in " + text, matcher.find());
        return matcher.group(1);
    }
}
