/*
 * Loads two versions of one plug-in, then asks the admin task to download the files of version 1,
 * the older one. The plug-in zips are written into a temporary plug-in directory that start sets
 * on PluginConfiguration, and each zip is loaded through PluginLoader inside a system unit of
 * work. The servlet session, request and response are dynamic proxies backed by local maps, an
 * error holder and a byte buffer. The buffered body is read back as an object stream: a long file
 * count, then each file's name. The order matters: LoginTest.startSecurity must run before the
 * property and plug-in singletons are given LoginTest.util, and Conversation.unbind runs after the
 * task.
 */
package com.torrotix.ubuild.main.server;

import static org.junit.Assert.assertEquals;

import com.torrotix.air.plugin.server.PluginConfiguration;
import com.torrotix.air.plugin.server.PluginLoader;
import com.torrotix.air.property.PropertyConfiguration;
import com.torrotix.ubuild.domain.security.UBuildUserFactory;
import com.torrotix.ubuild.main.server.properties.PropertySessionLookup;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.web.admin.plugin.PluginTasks;
import com.torrotix.ubuild.web.util.Conversation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The plug-in admin tasks on the database, persistence and security the server's start sets up
 * (see {@link LoginTest}), with plug-ins configured as the server's configurePlugins does: the
 * files of a plug-in version older than the latest are sent for that version.
 */
public class PluginTasksTest {
    /**
     * Made once per class in start and shared with the test, which writes its zips here.
     */
    private static File pluginDir;

    @BeforeClass
    public static void start() throws Exception {
        // Runs first because the next lines hand LoginTest.util to the property and plug-in
        // configurations.
        LoginTest.startSecurity();
        PropertyConfiguration.getInstance().setSessionLookup(new PropertySessionLookup(LoginTest.util));
        PluginConfiguration.getInstance().setHibernateUtil(LoginTest.util);
        pluginDir = Files.createTempDirectory("plugins").toFile();
        PluginConfiguration.getInstance().setPluginDir(pluginDir);
        // The same path is also published under the system property "server/plugin.dir", besides
        // being set on the configuration.
        System.setProperty("server/plugin.dir", pluginDir.getPath());
    }

    @AfterClass
    public static void stop() throws Exception {
        // Shutdown is delegated to LoginTest, whose startSecurity began the setup.
        LoginTest.stop();
    }

    @Test
    public void theFilesOfAnOlderVersionAreSent() throws Exception {
        // Backs the session proxy. The system user is put in it only after the plug-ins are
        // committed.
        final Map<String, Object> attributes = new HashMap<String, Object>();
        UnitOfWork uow = UnitOfWork.createSystemUnitOfWork();
        try {
            // Runs twice and writes tick-1.zip and tick-2.zip. Each holds only a plugin.xml whose
            // version attribute is the loop number, so 2 is the latest version and 1 is older.
            for (int version = 1; version <= 2; version++) {
                File zip = new File(pluginDir, "tick-" + version + ".zip");
                try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
                    out.putNextEntry(new ZipEntry("plugin.xml"));
                    out.write(("<plugin><header><identifier id='com.example.tick' version='" + version
                            + "' name='Tick'/></header><automation-properties/></plugin>")
                            .getBytes(StandardCharsets.UTF_8));
                }
                new PluginLoader(PluginConfiguration.getInstance()).loadPlugin(zip);
            }
            // Commits both loaded versions before the task runs outside this unit of work.
            uow.commit();
            attributes.put("key_current_user", UBuildUserFactory.getSystemUser());
        }
        finally {
            uow.close();
        }

        final Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("PLUGIN_ID", "com.example.tick");
        // Requests version 1, the version older than the latest.
        parameters.put("PLUGIN_VERSION", "1");
        // getAttribute reads from and setAttribute writes to the attributes map; every other
        // method returns null.
        final HttpSession session = proxy(HttpSession.class, (p, method, args) -> {
            if (method.getName().equals("getAttribute")) {
                return attributes.get(args[0]);
            }
            if (method.getName().equals("setAttribute")) {
                attributes.put((String) args[0], args[1]);
            }
            return null;
        });
        // Answers only getSession and getParameter; every other method returns null.
        HttpServletRequest request = proxy(HttpServletRequest.class, (p, method, args) ->
                method.getName().equals("getSession") ? session
                : method.getName().equals("getParameter") ? parameters.get(args[0]) : null);
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        // A one-element array lets the lambda record a status; 0 means sendError was never called.
        final int[] error = {0};
        HttpServletResponse response = proxy(HttpServletResponse.class, (p, method, args) -> {
            // isCommitted returns a primitive boolean, so it needs an explicit false: a null from
            // a proxy handler for a primitive return type throws NullPointerException.
            if (method.getName().equals("isCommitted")) {
                return false;
            }
            if (method.getName().equals("sendError")) {
                error[0] = (Integer) args[0];
            }
            // getOutputStream returns a stream that copies every byte into body.
            return method.getName().equals("getOutputStream") ? new ServletOutputStream() {
                public void write(int b) {
                    body.write(b);
                }
                public boolean isReady() {
                    return true;
                }
                public void setWriteListener(WriteListener listener) {
                }
            } : null;
        });
        try {
            new PluginTasks().downloadPluginFiles(request, response);
        }
        finally {
            // Runs in finally, so it happens whether or not the task throws.
            Conversation.unbind();
        }

        // A status other than 0 means the task called sendError instead of sending the files.
        assertEquals("error sent", 0, error[0]);
        // With one plugin.xml entry in the version 1 zip, the stream holds the count 1 followed by
        // the name "plugin.xml".
        ObjectInputStream files = new ObjectInputStream(new ByteArrayInputStream(body.toByteArray()));
        assertEquals(1, files.readLong());
        assertEquals("plugin.xml", files.readUTF());
    }

    /**
     * Builds a proxy of the single interface on that interface's class loader and casts it with
     * type.cast.
     */
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }
}
