/*
 * Manages one keystore file by running the JDK keytool as a child process. It generates a key pair
 * for each agent that is not ignored, exports the server's or the agents' certificates to files,
 * and imports a certificate under a given alias. A single shared instance holds the keystore path
 * and the keytool path. Each operation builds a keytool command line, starts it, copies its stdout
 * and stderr to the console on separate threads, then waits for the process and both copies to
 * finish.
 */
package com.torrotix.ubuild.services.ssl;

import com.torrotix.integration.origami.commons.util.JdkUtil;
import com.torrotix.shell.CommandLine;
import com.torrotix.shell.Shell;
import com.torrotix.shell.StreamPump;
import com.torrotix.ubuild.UBuildException;
import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.agent.AgentFactory;

import java.io.File;

import org.apache.log4j.Logger;

public class SSLCertificateService {

    private static final Logger log =
        Logger.getLogger(SSLCertificateService.class.getName());


    private static SSLCertificateService sslCertificateService = null;


    /**
     * The first call fixes the keystore location; every later call returns that same instance and
     * ignores its argument.
     */
    public static SSLCertificateService getInstance(String keyStoreLocation) {
        if (sslCertificateService == null) {
            sslCertificateService = new SSLCertificateService(keyStoreLocation);
        }

        return sslCertificateService;
    }


    public static String getAlias(String name) {
        // Spaces become underscores, so "Build Box 1" gives "Build_Box_1". Generation and export
        // both derive aliases here, so an agent's alias is the same in both.
        return name.replace(' ', '_');
    }

    File keyStoreFile = null;
    String keyToolExecutable = null;

    private SSLCertificateService(String keyStoreLocation) {
        super();

        keyStoreFile = new File(keyStoreLocation);
        // The keytool path is resolved once and reused by every command this instance runs.
        keyToolExecutable = JdkUtil.getInstance().getJdkExecutable("keytool");
    }



    public void generateAgentCertificates() throws Exception {
        try {
            // Each agent gets its own key pair whose alias and distinguished name both come from
            // the converted name, for example CN=Build_Box_1.
            Agent[] agents = AgentFactory.getInstance().restoreAllNotIgnored();
            for (int i = 0; i < agents.length; i++) {
                String name = getAlias(agents[i].getName());
                CommandLine cmdLine = new CommandLine(keyToolExecutable);
                cmdLine.addArgument("-genkey");
                cmdLine.addArgument("-alias", name);
                cmdLine.addArgument("-dname", "CN="+name);
                cmdLine.addArgument("-keyalg", "RSA");
                cmdLine.addArgument("-keypass", "changeit");
                cmdLine.addArgument("-storepass", "changeit");
                cmdLine.addArgument("-keystore", keyStoreFile.getAbsolutePath());

                Shell shell = new Shell(cmdLine);

                log.debug("executing: " + cmdLine);
                shell.execute();

                StreamPump outPump =
                    new StreamPump(
                            shell.getInputStream(), System.out);
                StreamPump errPump =
                    new StreamPump(
                            shell.getErrorStream(), System.err);

                // Both streams are drained on their own threads before waiting on the process, so
                // the child is not left blocked on a full output pipe.
                outPump.pumpAsynchronously();
                errPump.pumpAsynchronously();
                shell.waitForCompletion();
                // Waiting on the pumps after the process ensures all output is copied before the
                // next agent's command starts.
                outPump.waitForCompletion();
                errPump.waitForCompletion();
            }
        }
        catch (Exception e) {
            // Any failure stops the loop, so agents handled before it keep their generated keys.
            throw new UBuildException(
                "Exception while generating agent certificates", e);
        }
    }


    public void exportServerCertificate(File destDir) throws Exception {
        // The server certificate is exported under the alias "server" into server.crt in the given
        // directory.
        exportCertificate("server", new File(destDir, "server.crt"));
    }


    public void exportAgentCertificates(File destDir) throws Exception {
        Agent[] agents = AgentFactory.getInstance().restoreAllNotIgnored();
        for (int i = 0; i < agents.length; i++) {
            String name = getAlias(agents[i].getName());
            // Each file is named after the alias, for example Build_Box_1.crt. Each export wraps
            // its own failure, and the first failure stops the remaining agents.
            exportCertificate(name, new File(destDir, name + ".crt"));
        }
    }


    public void exportCertificate(String name, File certFile) throws Exception {
        try {
            CommandLine cmdLine = new CommandLine(keyToolExecutable);
            cmdLine.addArgument("-export");
            cmdLine.addArgument("-alias", name);
            // Absolute paths keep the command independent of the child process's working
            // directory.
            cmdLine.addArgument("-file", certFile.getAbsolutePath());
            cmdLine.addArgument("-storepass", "changeit");
            cmdLine.addArgument("-keystore", keyStoreFile.getAbsolutePath());

            Shell shell = new Shell(cmdLine);

            log.debug("executing: " + cmdLine);
            shell.execute();

            StreamPump outPump =
                new StreamPump(
                        shell.getInputStream(), System.out);
            StreamPump errPump =
                new StreamPump(
                        shell.getErrorStream(), System.err);

            outPump.pumpAsynchronously();
            errPump.pumpAsynchronously();
            shell.waitForCompletion();
            outPump.waitForCompletion();
            errPump.waitForCompletion();
        }
        catch (Exception e) {
            throw new UBuildException(
                "Exception while exporting certificate", e);
        }
    }


    public void importCertificate(String name, File certFile) throws Exception {
        try {
            CommandLine cmdLine = new CommandLine(keyToolExecutable);
            cmdLine.addArgument("-import");
            // -noprompt lets keytool accept the certificate without asking for confirmation, since
            // nothing writes to the process's input.
            cmdLine.addArgument("-noprompt");
            cmdLine.addArgument("-alias", name);
            cmdLine.addArgument("-file", certFile.getAbsolutePath());
            cmdLine.addArgument("-storepass", "changeit");
            cmdLine.addArgument("-keystore", keyStoreFile.getAbsolutePath());

            Shell shell = new Shell(cmdLine);

            log.debug("executing: " + cmdLine);
            shell.execute();

            StreamPump outPump =
                new StreamPump(
                        shell.getInputStream(), System.out);
            StreamPump errPump =
                new StreamPump(
                        shell.getErrorStream(), System.err);

            outPump.pumpAsynchronously();
            errPump.pumpAsynchronously();
            shell.waitForCompletion();
            outPump.waitForCompletion();
            errPump.waitForCompletion();
        }
        catch (Exception e) {
            throw new UBuildException(
                "Exception while importing certificate", e);
        }
    }
}
