package com.torrotix.ubuild.codestation.client;

import static org.junit.Assert.assertArrayEquals;

import com.sun.jersey.api.core.ClassNamesResourceConfig;
import com.sun.jersey.spi.container.servlet.ServletContainer;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.integration.origami.commons.fileutils.filelister.FileListerBuilder;
import com.torrotix.ubuild.web.servlet.InitServlet;
import com.torrotix.vfs.RepositoryFactory;
import com.torrotix.vfs.client.Client;
import com.torrotix.vfs.store.NonCopyingStagingDirectoryFactory;
import com.torrotix.vfs.util.VFSHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Uploads an artifact set with the client and downloads it again, against the server's artifact
 * store resources served as the web application serves them.
 */
public class ArtifactClientAgainstServerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void uploadsAnArtifactSetAndDownloadsItAgain() throws Exception {
        VFSHelper.getInstance().registerVFSRepository(folder.newFolder(), "codestation",
                new NonCopyingStagingDirectoryFactory(), false);
        ServiceRegistry.getInstance().registerService(VFSHelper.getInstance().getFileStore("codestation"));
        RepositoryFactory repositoryFactory = VFSHelper.getInstance().getRepositoryFactory("codestation");
        ServiceRegistry.getInstance().registerService(repositoryFactory);
        String repoId = repositoryFactory.createRepository().getId().toString();

        // Port 0 makes Jetty bind any free port; the real port is read back from the first
        // connector after start.
        Server server = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        // With init order 1, InitServlet is initialised before the Jersey servlet at order 4 when
        // the server starts.
        context.addServlet(InitServlet.class, "/init").setInitOrder(1);
        ServletHolder vfs = context.addServlet(ServletContainer.class, "/rest2/vfs/*");
        vfs.setInitParameter("com.sun.jersey.config.property.resourceConfigClass", ClassNamesResourceConfig.class.getName());
        // The class names are separated by semicolons, and only these listed classes are
        // registered with the Jersey container.
        vfs.setInitParameter(ClassNamesResourceConfig.PROPERTY_CLASSNAMES, "com.torrotix.vfs.server.rest.StagingResource;"
                + "com.torrotix.vfs.server.rest.RepositoryResource;com.torrotix.vfs.server.rest.FilesResource;"
                + "com.torrotix.vfs.server.rest.FileListMessageBodyWriter");
        vfs.setInitOrder(4);
        server.setHandler(context);
        server.start();
        try {
            Client client = new Client(new UrlMaker().makeCodestationBaseUrl(
                    "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort()));
            File build = folder.newFolder();
            byte[] content = "built".getBytes(StandardCharsets.UTF_8);
            Files.write(new File(build, "a.txt").toPath(), content);
            new ArtifactUploader(client).uploadArtifacts(repoId, "dist", build, new String[] {"**/*"}, null,
                    FileListerBuilder.Directories.INCLUDE_ALL, FileListerBuilder.Permissions.NONE,
                    FileListerBuilder.Symlinks.AS_LINK, "SHA-256", null);

            File lib = folder.newFolder();
            // The file is expected at the top of the download folder, under the same relative path
            // it had under build.
            new ArtifactDownloader(client).downloadArtifacts(repoId, "dist", null, null, lib);
            assertArrayEquals(content, Files.readAllBytes(new File(lib, "a.txt").toPath()));
        }
        finally {
            // Stopping in finally releases Jetty's port and threads even when an upload, download
            // or assertion throws.
            server.stop();
        }
    }
}
