/*
 * Runs CommandLineRunner end to end against a FakeServer listening on a local port. The tests
 * cover a missing URL, downloading an artifact set into a temporary folder, uploading a folder as
 * the next change set, and the "not found" message for a build life that is unknown or answered
 * with no content. start gives each test a fresh server and stop shuts it down. run puts the
 * credentials first so every request passes the fake's authorization check.
 */
package com.torrotix.ubuild.codestation.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.cli.DefaultParser;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommandLineRunnerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private FakeServer server;

    @Before
    public void start() throws Exception {
        server = new FakeServer();
    }

    @After
    public void stop() {
        server.stop();
    }

    private void run(String... args) throws Exception {
        // Four extra slots hold the credential options, which go first; the caller's arguments are
        // copied from index 4, so run("download") builds a five-element array.
        String[] all = new String[args.length + 4];
        System.arraycopy(new String[] {"--user", "u", "--password", "p"}, 0, all, 0, 4);
        System.arraycopy(args, 0, all, 4, args.length);
        // The options are parsed with the runner's own option set, so an unknown option fails here
        // before any request is sent.
        new CommandLineRunner(new DefaultParser().parse(CommandLineRunner.createOptions(), all)).run();
    }

    @Test(expected = InvalidCommandLineException.class)
    public void refusesAMissingUrl() throws Exception {
        // With no --url given, the runner must reject the command line before it contacts any
        // server.
        run("--build-life", "7", "download");
    }

    @Test
    public void reportsAnUnknownBuildLife() throws Exception {
        try {
            // The fake knows only build life 7, so it answers 404 for 99.
            run("--url", server.url(), "--build-life", "99", "download");
            // fail() throws AssertionError, an Error rather than an Exception, so the catch below
            // cannot swallow it.
            fail();
        }
        catch (Exception e) {
            assertEquals("Build life 99 was not found.", e.getMessage());
        }
    }

    @Test
    public void downloadsAnArtifactSet() throws Exception {
        File dir = folder.newFolder();
        // The fake's latest change set holds dist/a.txt, and the check expects it as a.txt
        // directly under dir, so the set's own path prefix is dropped on download.
        run("--url", server.url(), "--build-life", "7", "--set", "dist", "--dir", dir.getPath(), "download");
        assertArrayEquals(FakeServer.CONTENT, Files.readAllBytes(new File(dir, "a.txt").toPath()));
    }

    @Test
    public void uploadsAnArtifactSetAsTheNextChangeSet() throws Exception {
        File dir = folder.newFolder();
        new File(dir, "build").mkdir();
        Files.write(new File(dir, "build/b.txt").toPath(), "hi".getBytes(StandardCharsets.UTF_8));
        // The fake serves only under /rest2 and strips exactly that prefix. The upload therefore
        // succeeds only if a URL that already ends in /rest2/ still yields request paths of the
        // form /rest2/....
        run("--url", server.url() + "/rest2/", "--build-life", "7", "--set", "dist", "--dir", dir.getPath(), "upload");

        // The artifact config maps set dist to folder build, so build/b.txt must be staged under
        // the key dist/b.txt.
        assertArrayEquals("hi".getBytes(StandardCharsets.UTF_8), server.staged.get("dist/b.txt"));
        JSONArray entries = new JSONObject(server.committed).getJSONArray("entries");
        Set<String> paths = new HashSet<String>();
        for (int i = 0; i < entries.length(); i++) {
            paths.add(entries.getJSONObject(i).getString("path"));
        }
        // The committed entries must still include dist and dist/a.txt from change set C1 beside
        // the new dist/b.txt, so the upload adds to the latest change set rather than replacing
        // it.
        assertEquals(new HashSet<String>(java.util.Arrays.asList("dist", "dist/a.txt", "dist/b.txt")), paths);
    }

    @Test
    public void reportsABuildLifeAnsweredWithNoContent() throws Exception {
        FakeServer noContent = new FakeServer() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // A 204 with length -1 sends no body, and the runner must report it exactly as it
                // reports a 404.
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
            }
        };
        try {
            run("--url", noContent.url(), "--build-life", "98", "download");
            fail();
        }
        catch (Exception e) {
            assertEquals("Build life 98 was not found.", e.getMessage());
        }
        finally {
            noContent.stop();
        }
    }
}
