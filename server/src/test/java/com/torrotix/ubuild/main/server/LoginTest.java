/*
 * Starts a Derby network database in a fresh temporary home on a free port and wires Hibernate
 * through Guice from system properties. It hands the session factory to the shared unit-of-work
 * factory and injects it into a server object, then runs that server's security setup inside a
 * committed system unit of work. The tests then authenticate "admin" through the access manager,
 * expecting the initial password to pass and any other to be refused. The order matters:
 * properties before the database starts, and the session factory in place before any unit of work
 * is opened.
 */
package com.torrotix.ubuild.main.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.inject.Guice;
import com.torrotix.persistence.hibernate.HibernateUtil2;
import com.torrotix.security.AccessManagerFactory;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.authentication.HttpLoginCallbackHandler;
import com.torrotix.ubuild.domain.security.UBuildUserFactory;
import com.torrotix.ubuild.main.UBuildServerModule;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.persistence.UnitOfWorkFactory;
import com.torrotix.ubuild.persistence.UnitOfWorkFactoryDefault;
import com.torrotix.ubuild.services.database.DatabaseService;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.security.auth.login.LoginException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the server's database, persistence and security on an empty Derby home as its start does,
 * which creates the built-in data, then logs in through the JAAS login it wires.
 */
public class LoginTest {
    private static DatabaseService database;
    static HibernateUtil2 util;
    /** The server these parts were wired on, for tests that wire more of it. */
    static UBuildServer server;

    @BeforeClass
    public static void startSecurity() throws Exception {
        File home = Files.createTempDirectory("derby-home").toFile();
        // Port 0 asks the operating system for any free port; the socket is closed at once so the
        // database can bind that number itself.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        // These properties come before the database starts and before PersistenceModule is built
        // from System.getProperties(); create=true in the URL makes Derby create the ubuild
        // database on first connect.
        System.setProperty("install.server.db.type", "derby");
        System.setProperty("install.server.db.derby.port", String.valueOf(port));
        System.setProperty("install.server.db.derby.home", home.getPath());
        System.setProperty("install.server.db.driver", "org.apache.derby.jdbc.ClientDriver");
        System.setProperty("install.server.db.url", "jdbc:derby://localhost:" + port + "/ubuild;create=true");
        System.setProperty("install.server.db.user", "ubuild");
        System.setProperty("install.server.db.password", "ubuild");
        database = DatabaseService.getInstance();
        database.startDatabase();

        // The persistence module runs in a child injector so it can use the server module's
        // bindings; the session factory it yields goes to the shared unit-of-work factory so later
        // units of work reach this database.
        util = Guice.createInjector(new UBuildServerModule())
                .createChildInjector(new PersistenceModule(System.getProperties()))
                .getInstance(HibernateUtil2.class);
        ((UnitOfWorkFactoryDefault) UnitOfWorkFactory.getInstance())
                .setHibernateSessionFactory(util.getSessionFactory());
        server = new UBuildServer();
        // The server's hibernateUtil field is set by reflection so configureSecurity uses this
        // same Hibernate setup.
        Field hibernateUtil = UBuildServer.class.getDeclaredField("hibernateUtil");
        hibernateUtil.setAccessible(true);
        hibernateUtil.set(server, util);
        // configureSecurity runs inside a system unit of work that is committed, so the built-in
        // data it creates is stored before any login; if it throws, the unit of work is closed
        // without a commit.
        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        try {
            server.configureSecurity();
            uow.commit();
        }
        finally {
            uow.close();
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        // The session factory is closed before the database stops, while its connections can still
        // reach it.
        util.getSessionFactory().close();
        database.stopDatabase();
    }

    /**
     * Opens a system unit of work for the lookup and checks that the current user is the system
     * user. It then authenticates "admin" with a callback handler that carries the given password.
     * A refused password surfaces as a LoginException thrown out of authenticate.
     */
    private SecurityUser login(String password) throws Exception {
        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        try {
            assertTrue(UBuildUserFactory.getSystemUser().isUBuild());
            return AccessManagerFactory.getAccessManager()
                    .authenticate(new HttpLoginCallbackHandler(null, "admin", password), "admin");
        }
        finally {
            uow.close();
        }
    }

    @Test
    public void theInitialAdminPasswordLogsIn() throws Exception {
        assertEquals("admin", login(BuiltInData.INITIAL_ADMIN_PASSWORD).getName());
    }

    /**
     * Passes only if authenticate throws LoginException for the wrong password.
     */
    @Test(expected = LoginException.class)
    public void aWrongPasswordIsRefused() throws Exception {
        login("wrong");
    }
}
