/*
 * Wraps the git command-line tool to clone a repository into a new directory, check out a revision
 * or tag, and read the latest tag or HEAD commit hash from a working copy. Each method builds an
 * argument list from the settings fixed at construction and starts git with ProcessBuilder. It
 * then consumes standard output, waits for the exit status and turns a non-zero status into an
 * IOException carrying the process's error text. cloneRepo returns the directory that the other
 * methods take as workDir. The encoded password is masked in the printed clone command and in
 * clone error messages.
 */
package com.torrotix.air.plugin.command;

import com.torrotix.commons.util.IO;
import com.torrotix.integration.origami.commons.util.processes.Processes;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Keeps no state between calls; each method spawns its own git process and destroys it before
 * returning.
 */
public class GitClient {
    private final String gitPath;
    private final String url;
    private final String branch; // optional
    /**
     * Expected to appear verbatim inside url; cloneRepo replaces every occurrence with asterisks
     * before printing the command or an error.
     */
    private final String encodedGitPassword;
    private final Boolean recursive;
    private final Boolean trustAllCerts;

    public GitClient(String gitPath, String url, String branch, Boolean recursive, Boolean trustAllCerts, String encodedGitPassword) throws IOException {
        this.gitPath = gitPath;
        this.url = url;
        this.branch = branch;
        this.recursive = recursive;
        this.trustAllCerts = trustAllCerts;
        this.encodedGitPassword = encodedGitPassword;
    }

    /**
     * Returns the nearest tag reachable from HEAD, trimmed, or an empty string if git exits with
     * status 0 but prints nothing.
     */
    public String getLatestTag(File workDir) throws IOException {
        String result = null;
        List<String> command = Arrays.asList(gitPath, "describe", "--tags", "--abbrev=0");

        ProcessBuilder builder = new ProcessBuilder(command);
        builder.directory(workDir);

        Processes processes = new Processes();
        Process process = builder.start();

        try {
            Future<String> errorFuture = processes.getErrorStringFuture(process);
            Reader reader = new InputStreamReader(process.getInputStream());
            BufferedReader bufReader = new BufferedReader(reader);

            // result stays empty until a line with non-blank text arrives, so leading blank lines
            // are skipped; after that the else branch only reads lines to consume the rest of
            // stdout.
            result = "";
            for (
                String nextLine = "";
                (nextLine = bufReader.readLine()) != null;
                ) {
                if (result.equals("")) {
                    result = nextLine.trim();
                }
                else {
                    nextLine = bufReader.readLine();
                }
            }

            int status = process.waitFor();

            if (status != 0) {
                throw new IOException("GIT error: " + errorFuture.get());
            }
        }
        catch (InterruptedException e) {
            // Interruption is reported as InterruptedIOException so callers only need to handle
            // IOException.
            throw (IOException) new InterruptedIOException().initCause(e);
        }
        catch (IOException e) {
            throw e;
        }
        catch (Exception e) {
            // Other failures, such as an ExecutionException from the error future, are wrapped in
            // an IOException that keeps the original as its cause.
            throw (IOException) new IOException(e.getMessage()).initCause(e);
        }
        finally {
            // Kills the child if reading or waiting threw; after a normal exit this has no effect.
            process.destroy();
        }

        return result;
    }

    /**
     * git log -n 1 --format=%H prints the full hash of the HEAD commit, which is returned trimmed.
     */
    public String getLatestVersion(File workDir) throws IOException {
        String result = null;
        List<String> command = Arrays.asList(gitPath, "log", "-n", "1", "--format=%H");

        ProcessBuilder builder = new ProcessBuilder(command);
        builder.directory(workDir);

        Processes processes = new Processes();
        Process process = builder.start();

        try {
            Future<String> errorFuture = processes.getErrorStringFuture(process);
            Reader reader = new InputStreamReader(process.getInputStream());
            BufferedReader bufReader = new BufferedReader(reader);

            String firstLine;
            // Stops at the first line whose trimmed text is non-empty, or at end of stream,
            // leaving "" if there is none.
            for (result = ""; result.equals("") && (firstLine = bufReader.readLine()) != null; ) {
                result = firstLine.trim();
            }

            // Reading to the end keeps git from blocking on a full output pipe before waitFor
            // returns.
            for (
                String nextLine = "";
                (nextLine = bufReader.readLine()) != null;
                ) {
                // Do nothing, but must read in remaining data.
            }

            int status = process.waitFor();

            if (status != 0) {
                throw new IOException("GIT error: " + errorFuture.get());
            }
        }
        catch (InterruptedException e) {
            throw (IOException) new InterruptedIOException().initCause(e);
        }
        catch (ExecutionException e) {
            throw (IOException) new IOException(e.getMessage()).initCause(e);
        }
        finally {
            process.destroy();
        }

        return result;
    }

    /**
     * Depth 0 gives a full clone, because --depth is only added for positive values.
     */
    public File cloneRepo() throws IOException {
        return cloneRepo(0);
    }

    /**
     * With depth 5, branch "main" and recursive true, the arguments are git clone -v --depth 5
     * --branch main --recursive, then the URL and the target directory.
     */
    public File cloneRepo(int depth) throws IOException {
        File result = getTempDir();

        List<String> command = new ArrayList<String>();

        command.add(gitPath); // initial command, only git path at this point

        // trustAllCerts should be available to be appended before the rest of the command line argument
        if(trustAllCerts) {
            command.add("-c");
            command.add("http.sslVerify=false");
        }

        command.add("clone");
        command.add("-v");

        if (depth > 0) {
            command.add("--depth");
            command.add(Integer.toString(depth));
        }

        // if not empty, add --branch $branch argument
        if ((branch != null) && !branch.trim().equals("")) {
            command.add("--branch");
            command.add(branch);
        }

        // if set, add --recursive
        if (recursive) {
            command.add("--recursive");
        }

        // redact password for display in output
        ArrayList<String> displaybleCommand = new ArrayList<String>(command);

        command.add(url);
        // modify, remove the password from output
        displaybleCommand.add(url.replace(encodedGitPassword, "******"));

        command.add(result.getAbsolutePath());
        displaybleCommand.add(result.getAbsolutePath());

        System.out.println("[Action] Running Command... " + displaybleCommand.toString());

        ProcessBuilder builder = new ProcessBuilder(command);

        Processes processes = new Processes();
        Process process = builder.start();

        try {
            Future<String> errorFuture = processes.getErrorStringFuture(process);
            // Output is discarded but must still be consumed so the child cannot stall while this
            // thread waits.
            IO.copy(process.getInputStream(), IO.NULL);
            int status = process.waitFor();

            if (status != 0) {
                if (recursive) {
                    System.out.println("[Possible Solution] Permission denied errors may be due to the recursive flag and an ssh URL specified in the `.gitmodules` file.");
                }

                // remove the encoded password, so it doesn't show up in the logs
                String cleansedError = errorFuture.get().replace(encodedGitPassword, "******");
                throw new IOException("GIT error: " + cleansedError);
            }
        }
        catch (InterruptedException e) {
            throw (IOException) new InterruptedIOException().initCause(e);
        }
        catch (ExecutionException e) {
            throw (IOException) new IOException(e.getMessage()).initCause(e);
        }
        finally {
            process.destroy();
        }

        return result;
    }

    /**
     * version may be a commit hash as returned by getLatestVersion or a tag as returned by
     * getLatestTag.
     */
    public void checkoutRevisionOrTag(String version, File workDir) throws IOException {
        List<String> command = Arrays.asList(gitPath, "checkout", version);

        ProcessBuilder builder = new ProcessBuilder(command);
        builder.directory(workDir);

        Processes processes = new Processes();
        Process process = builder.start();

        try {
            Future<String> errorFuture = processes.getErrorStringFuture(process);
            IO.copy(process.getInputStream(), IO.NULL);
            int status = process.waitFor();

            if (status != 0) {
                throw new IOException("GIT error: " + errorFuture.get());
            }
        }
        catch (InterruptedException e) {
            throw (IOException) new InterruptedIOException().initCause(e);
        }
        catch (ExecutionException e) {
            throw (IOException) new IOException(e.getMessage()).initCause(e);
        }
        finally {
            process.destroy();
        }
    }

    /**
     * Only builds a path named by a random UUID, relative to the JVM's working directory; nothing
     * is created here, and git clone creates the directory.
     */
    private File getTempDir() throws IOException {
        return new File(UUID.randomUUID().toString());
    }
}
