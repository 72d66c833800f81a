/*
 * Serves a plug-in zip from a local HTTP server under plugin-files, points the server.url system
 * property at it, and runs an agent command for the zip's step through AutomationPluginRuntime and
 * the runnable command factory. The step's script echoes an environment variable to stdout and
 * writes its input greeting and working folder to the output properties file. The test then checks
 * the status and exit code, the output properties, the working folder and that the secure value is
 * masked in stdOut.txt. The old server.url is put back in the finally block.
 */
package com.torrotix.air.plugin_command.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandMessage;
import com.torrotix.air.devilfish.cmd.RunnableAgentCommand;
import com.torrotix.air.devilfish.cmd.RunnableAgentCommandFactoryImpl;
import com.torrotix.air.plugin_command.xml.AutomationPluginRuntimeMarshallEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.impl.client.HttpClients;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An agent's runtime fetches a plug-in zip from the server's plugin-files and runs its command in
 * the work folder, as the agent's plug-in server does for an exec_step.
 */
public class AutomationPluginRuntimeTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void runsThePluginCommandAndReturnsItsOutputProperties() throws Exception {
        File served = temp.newFolder("server-plugins");
        // Named id_version.zip, com.example.say_3.zip for the id and version the command asks for
        // below.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(served, "com.example.say_3.zip")))) {
            zip.putNextEntry(new ZipEntry("plugin.xml"));
            // The command runs say.sh from the plug-in with the input and output property files as
            // $1 and $2; the runtime fills the ${...} placeholders.
            zip.write(("<plugin><header><identifier id='com.example.say' version='3' name='Say'/></header>"
                    + "<automation-properties/><step-type name='Say'><command program='/bin/sh'>"
                    + "<arg value='${PLUGIN_HOME}/say.sh'/><arg value='${PLUGIN_INPUT_PROPS}'/>"
                    + "<arg value='${PLUGIN_OUTPUT_PROPS}'/></command></step-type></plugin>").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("say.sh"));
            // Prints TOKEN to stdout, copies the greeting value from the input file into said, and
            // records the working folder as where.
            zip.write(("echo \"token=$TOKEN\"\n"
                    + "echo \"said=$(grep '^greeting=' \"$1\" | cut -d= -f2)\" > \"$2\"\n"
                    + "echo \"where=$(pwd)\" >> \"$2\"\n").getBytes(StandardCharsets.UTF_8));
        }
        // Port 0 lets the system pick a free port, read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/plugin-files/", exchange -> {
            // The path after /plugin-files/ names a file in the served folder.
            File file = new File(served, exchange.getRequestURI().getPath().substring("/plugin-files/".length()));
            // A missing file gets 404 with length -1, meaning no body; a found one sends its exact
            // length.
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, file.isFile() ? file.length() : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (file.isFile()) {
                    Files.copy(file.toPath(), out);
                }
            }
        });
        server.start();
        // Kept so the finally block can restore the old value, or clear it if there was none.
        String serverUrl = System.getProperty("server.url");
        System.setProperty("server.url", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            AutomationPluginRuntime runtime = new AutomationPluginRuntime(
                    new FetcherHttp(temp.newFolder("plugins"), HttpClients.createDefault(), null),
                    AutomationPluginRuntimeMarshallEngine.getInstance(), new PluginJavaOpts(null));
            // The check on where shows the command ran in this folder.
            File work = new File(temp.getRoot(), "work");
            AgentCommandMessage cmd = new AgentCommandMessage();
            cmd.setId(UUID.randomUUID());
            cmd.setPluginId("com.example.say");
            cmd.setPluginVer("3");
            cmd.setStepName("Say");
            cmd.setWorkDirName(work.getPath());
            cmd.setProps(Collections.singletonMap("greeting", "hello"));
            // TOKEN's value is also listed as secure, so it must be masked wherever the script
            // prints it.
            cmd.setEnvProps(Collections.singletonMap("TOKEN", "s3cr3t"));
            cmd.setSecureValues(Collections.singleton("s3cr3t"));
            File stepDir = new File(temp.getRoot(), "step");
            RunnableAgentCommand command = new RunnableAgentCommandFactoryImpl(runtime)
                .create(cmd, new StepExecutionInfo(cmd.getId()), stepDir);
            command.run();

            Properties out = command.getOutputProps();
            assertEquals(out.toString(), "Success", out.getProperty("Status"));
            assertEquals("0", out.getProperty("exitCode"));
            assertEquals("hello", out.getProperty("said"));
            // Canonical paths are compared because pwd may print the folder by a resolved path
            // that differs from the one given.
            assertEquals(work.getCanonicalPath(), new File(out.getProperty("where")).getCanonicalPath());
            String log = new String(Files.readAllBytes(new File(stepDir, "stdOut.txt").toPath()), StandardCharsets.UTF_8);
            // The secure value shows as **** in the log and is nowhere left in plain text.
            assertTrue(log, log.contains("token=****"));
            assertFalse(log, log.contains("s3cr3t"));
        }
        finally {
            server.stop(0);
            if (serverUrl == null) {
                System.clearProperty("server.url");
            }
            else {
                System.setProperty("server.url", serverUrl);
            }
        }
    }
}
