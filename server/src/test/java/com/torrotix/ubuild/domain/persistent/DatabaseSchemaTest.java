/*
 * Points the server's database settings at a Derby network server on a free port, with a fresh
 * temporary home, through system properties. It then starts DatabaseService, inserts a label with
 * an assigned identity through its DAO, and restores it by that id in the same run. Stopping the
 * database in finally ends the Derby server even when an assertion fails.
 */
package com.torrotix.ubuild.domain.persistent;

import static org.junit.Assert.assertEquals;

import com.torrotix.ubuild.domain.label.Label;
import com.torrotix.ubuild.services.database.DatabaseService;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Starts the server's database on an empty Derby home, as the server start does, which creates
 * the schema; then stores and restores a label through its DAO, statements and base.xml.
 */
public class DatabaseSchemaTest {

    @Test
    public void createsSchemaThenStoresAndRestoresLabel() throws Exception {
        File home = Files.createTempDirectory("derby-home").toFile();
        // Opening a socket on port 0 finds a free port; it is closed again so Derby can bind that
        // port itself.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        System.setProperty("install.server.db.type", "derby");
        System.setProperty("install.server.db.derby.port", String.valueOf(port));
        System.setProperty("install.server.db.derby.home", home.getPath());
        System.setProperty("install.server.db.driver", "org.apache.derby.jdbc.ClientDriver");
        // create=true makes Derby create the ubuild database on the first connection to the empty
        // home.
        System.setProperty("install.server.db.url", "jdbc:derby://localhost:" + port + "/ubuild;create=true");
        System.setProperty("install.server.db.user", "ubuild");
        System.setProperty("install.server.db.password", "ubuild");

        DatabaseService database = DatabaseService.getInstance();
        database.startDatabase();
        try {
            Label label = new Label("release");
            label.setDescription("passed all tests");
            // The identity must be assigned before insert, so the label has an id that restore can
            // use.
            IdentityGenerator.getGenerator(label).assignIdentity(label);
            Dao<Label> dao = Dao.getDao(Label.class);
            dao.insert(label);

            Label restored = dao.restore(label.getId());
            assertEquals("release", restored.getName());
            assertEquals("passed all tests", restored.getDescription());
        }
        finally {
            database.stopDatabase();
        }
    }
}
