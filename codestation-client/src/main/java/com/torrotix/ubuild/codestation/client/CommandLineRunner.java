package com.torrotix.ubuild.codestation.client;

import com.torrotix.commons.util.StringUtil;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Runs the CodeStation client based on command line input.
 */
public class CommandLineRunner {
    private final CommandLine commandLine;

    /**
     * Runs one action, e.g. {@code CommandLineRunner --url http://host:8080 --user u --password p
     * --build-life 12 --set dist --dir out download}, and exits with 0, or 1 after printing the
     * error.
     */
    public static void main(String[] args) {
        Options options = createOptions();
        int status = 1;
        try {
            status = new CommandLineRunner(new DefaultParser().parse(options, args)).run();
        }
        catch (InvalidCommandLineException | ParseException e) {
            System.err.println(e.getMessage());
            new HelpFormatter().printHelp("CommandLineRunner [options] dependencies|download|upload|uploadAll", options);
        }
        catch (Exception e) {
            System.err.println("CodeStation client error: " + e.getMessage());
        }
        System.exit(status);
    }

    /**
     * @return the options the runner reads, each taking one value
     */
    static Options createOptions() {
        Options options = new Options();
        for (String name : new String[] {"url", "auth-token", "user", "password", "dir", "set",
                "build-life", "codestation-build-life", "project", "build-process", "stamp", "status", "label"}) {
            options.addOption(Option.builder().longOpt(name).hasArg().argName(name).build());
        }
        return options;
    }

    /**
     * Construct a command line runner.
     */
    public CommandLineRunner(CommandLine commandLine) {
        this.commandLine = commandLine;
    }

    /**
     * Exactly one positional argument, the action, is required and matched case-insensitively. The
     * method returns 0 on success and signals every error by throwing.
     */
    public int run() throws Exception, InvalidCommandLineException {
        // Gather parameters 
        String[] args = commandLine.getArgs();
        if (args == null || args.length == 0) {
            throw new InvalidCommandLineException("Expected a CodeStation action as a argument: " 
                    + "dependencies, download, upload");
        }
        else if (args.length > 1) {
            throw new InvalidCommandLineException("Expected a single CodeStation action to perform "
                    + "as a argument. Perhaps a option was specified incorrectly. "
                    + "Found arguments: " + Arrays.toString(args));
        }

        String command = args[0];
        
        // The URL and credentials are checked and the client is built before the action is
        // matched. Even an unrecognized action fails first if they are missing.
        String url = parseUrl();
        AuthenticationCredentials credentials = parseCredentials();
            
        // Create the client
        CodestationClient client = 
            new CodestationClient(url, credentials);
        
        if ("dependencies".equalsIgnoreCase(command)) {
            // Dependencies
            File destination = parseBaseDirectory();
            
            // A build config is used only when both --project and --build-process are given.
            // Otherwise the build life options are tried.
            BuildProcess config = parseBuildConfig(client.getBuildProcessLookup());
            if (config != null) {
                client.downloadDependencies(config, destination);
            }
            else {
                BuildLife buildLife = parseBuildLife(client.getBuildLifeLookup());
                if (buildLife != null) {
                    client.downloadDependencies(buildLife, destination);
                }
                else {
                    throw new InvalidCommandLineException(
                        "Either a build config or a build life must be specified.");
                }
            }
        }
        else if ("download".equalsIgnoreCase(command)) {
            // Download
            BuildLife buildLife = parseBuildLife(client.getBuildLifeLookup());
            String artifactSet = parseArtifactSet();
            File[] destinations = new File[]{parseBaseDirectory()};
            
            System.out.println("Downloading " + artifactSet + " of " + buildLife);
            // Files go under --dir, or "." when it is absent.
            client.downloadArtifacts(buildLife, artifactSet, destinations);
        }
        else if ("upload".equalsIgnoreCase(command)) {
            // Upload
            BuildLife buildLife = parseBuildLife(client.getBuildLifeLookup());
            String artifactSet = parseArtifactSet();
            File baseDirectory = parseBaseDirectory();
            
            // If --set is omitted, artifactSet is null and every configured set is uploaded.
            client.uploadArtifactSet(buildLife, artifactSet, baseDirectory);
        }
        else if ("uploadAll".equalsIgnoreCase(command)) {
            // Upload All
            BuildLife buildLife = parseBuildLife(client.getBuildLifeLookup());
            File baseDirectory = parseBaseDirectory();
            
            client.uploadAllArtifacts(buildLife, baseDirectory);
        }
        else {
            throw new InvalidCommandLineException("Unrecognized CodeStation action: " + command);
        }
        
        return 0;
    }

    /**
     * @return the artifact set to operate on
     */
    private String parseArtifactSet() {
        return commandLine.getOptionValue("set");
    }

    /**
     * @return the base directory to operate on
     */
    private File parseBaseDirectory() {
        // Without --dir, the current working directory is used.
        return new File(commandLine.getOptionValue("dir", "."));
    }

    /**
     * @return the BuildProcess found from the values on the command line, or null if none are given
     * @throws Exception 
     */
    private BuildProcess parseBuildConfig(BuildProcessLookup lookup) throws Exception {
        BuildProcess config = null;
        String projectId = commandLine.getOptionValue("project");
        String buildConfigId = commandLine.getOptionValue("build-process");
        // Both options are required, and a missing one returns null. Empty values are not rejected
        // here, unlike lookupBuildLife.
        if ((projectId != null) && (buildConfigId != null)) {
            config = lookup.findBuildProcess(projectId, buildConfigId);
        }
        return config;
    }

    /**
     * Parse for a build life. There are multiple ways to specify a build life
     * @param buildLifeLookup
     * @return null if no build life information is given
     * @throws Exception
     */
    private BuildLife parseBuildLife(BuildLifeLookup buildLifeLookup) throws Exception {
        // Precedence is --build-life, then --codestation-build-life, then the latest match for
        // --project/--build-process. The first non-null result wins.
        BuildLife buildLife = parseBuildLifeById(buildLifeLookup);
        if (buildLife == null) {
            buildLife = parseCodestationBuildLifeById(buildLifeLookup);
        }
        if (buildLife == null) {
            buildLife = lookupBuildLife(buildLifeLookup);
        }
        if (buildLife == null) {
            throw new InvalidCommandLineException("A build life must be specified by --build-life, "
                    + "--codestation-build-life or --project and --build-process.");
        }
        return buildLife;
    }
    
    /**
     * Parse for a build life by its id
     * @param buildLifeLookup
     * @return null if no build life information is given
     * @throws Exception
     */
    private BuildLife parseBuildLifeById(BuildLifeLookup buildLifeLookup) throws Exception {
        BuildLife buildLife = null;
        String buildLifeId = commandLine.getOptionValue("build-life");
        if (!StringUtil.isEmpty(buildLifeId)) {
            buildLife = buildLifeLookup.findBuildLife(buildLifeId);
            if (buildLife == null) {
                throw new Exception("Build life " + buildLifeId + " was not found.");
            }
        }
        return buildLife;
    }
    
    /**
     * Parse for a build life by its codestation id
     * @param buildLifeLookup
     * @return null if no build life information is given
     * @throws Exception
     */
    private BuildLife parseCodestationBuildLifeById(BuildLifeLookup buildLifeLookup) throws Exception {
        BuildLife codestationBuildLife = null;
        String codestationBuildLifeId = commandLine.getOptionValue("codestation-build-life");
        if (!StringUtil.isEmpty(codestationBuildLifeId)) {
            codestationBuildLife = buildLifeLookup.findCodestationBuildLife(codestationBuildLifeId);
            if (codestationBuildLife == null) {
                throw new Exception("CodeStation build life " + codestationBuildLifeId + " was not found.");
            }
        }
        return codestationBuildLife;
    }

    /**
     * Parse for a build life like {build process id, project id, stamp, status, label}
     * @param buildLifeLookup
     * @return null if no build life information is given
     * @throws Exception
     */
    private BuildLife lookupBuildLife(BuildLifeLookup buildLifeLookup) throws Exception {
        BuildLife buildLife = null;
        String projectId = commandLine.getOptionValue("project");
        String buildConfigId = commandLine.getOptionValue("build-process");
        if (!StringUtil.isEmpty(projectId) && !StringUtil.isEmpty(buildConfigId)) {
            // --stamp, --status and --label are optional and passed through as null when absent.
            String stampPattern = commandLine.getOptionValue("stamp");
            String status = commandLine.getOptionValue("status");
            String label = commandLine.getOptionValue("label");
            buildLife = buildLifeLookup.findLatestBuildLife(projectId, buildConfigId, stampPattern, status, label);
            if (buildLife == null) {
                throw new Exception("No build life of project " + projectId + " and build process "
                        + buildConfigId + " matches.");
            }
        }
        return buildLife;
    }

    /**
     * @return the url
     * @throws InvalidCommandLineException
     */
    private String parseUrl() throws InvalidCommandLineException {
        String url = commandLine.getOptionValue("url");
        if (StringUtil.isEmpty(url)) {
            throw new InvalidCommandLineException("CodeStation URL not provided.");
        }
        return url;
    }

    /**
     * @return the authentication credentials
     * @throws InvalidCommandLineException
     */
    private AuthenticationCredentials parseCredentials() throws InvalidCommandLineException {
        AuthenticationCredentials credentials;
        
        String authToken = commandLine.getOptionValue("auth-token");
        // A non-empty --auth-token takes precedence, and --user/--password are then ignored.
        // Without a token, both user and password must be non-empty, or the command fails.
        if (!StringUtil.isEmpty(authToken)) {
            credentials = AuthenticationCredentials.createAuthTokenCredentials(authToken);
        }
        else {
            String username = commandLine.getOptionValue("user");
            String password = commandLine.getOptionValue("password");
            if (!StringUtil.isEmpty(username) && !StringUtil.isEmpty(password)) {
                credentials = AuthenticationCredentials.createUsernamePasswordCredentials(username, password);
            }
            else {
                throw new InvalidCommandLineException("No authentication credentials provided.");
            }
        }
        
        return credentials;
    }
}
