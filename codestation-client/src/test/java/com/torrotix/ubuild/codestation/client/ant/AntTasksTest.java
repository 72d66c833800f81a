/*
 * Runs DependenciesTask inside a bare Ant project whose base directory is a temporary folder,
 * against a FakeServer with credentials u/p, and checks that build life 7's dependency is
 * delivered to disk.
 */
package com.torrotix.ubuild.codestation.client.ant;

import static org.junit.Assert.assertArrayEquals;

import com.torrotix.ubuild.codestation.client.FakeServer;

import java.io.File;
import java.nio.file.Files;

import org.apache.tools.ant.Project;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AntTasksTest {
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

    @Test
    public void deliversTheDependenciesOfABuildLife() throws Exception {
        Project project = new Project();
        project.init();
        project.setBaseDir(folder.getRoot());
        DependenciesTask task = new DependenciesTask();
        task.setProject(project);
        task.setServer(server.url());
        task.setUserName("u");
        task.setPassword("p");
        task.setBuildLife("7");
        task.execute();
        // The dependencies XML delivers set dist into lib, and the set prefix is dropped, so
        // dist/a.txt must arrive as lib/a.txt under the base directory.
        assertArrayEquals(FakeServer.CONTENT, Files.readAllBytes(new File(folder.getRoot(), "lib/a.txt").toPath()));
    }
}
