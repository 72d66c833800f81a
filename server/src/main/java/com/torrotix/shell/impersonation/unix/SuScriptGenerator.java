package com.torrotix.shell.impersonation.unix;

import com.torrotix.integration.origami.commons.util.unix.Unix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Writes the shell script that su or sudo runs as the impersonated user: it exports the
 * environment, changes to the work directory and executes the command line.
 */
class SuScriptGenerator {
    private static final Logger log = Logger.getLogger(SuScriptGenerator.class);

    private final Unix unix;
    private final List<String> commandLine;
    private final Map<String, String> environment;
    private final File workDir;
    private final Charset charset;

    SuScriptGenerator(Unix unix, List<String> commandLine, Map<String, String> environment, File workDir,
            Charset charset) {
        this.unix = unix;
        this.commandLine = commandLine;
        this.environment = environment;
        this.workDir = workDir;
        this.charset = charset;
    }

    /**
     * @param file the script file to write, in the generator's charset
     * @throws IOException if the file cannot be written or sh cannot be found
     */
    void writeTo(File file) throws IOException {
        StringBuilder script = new StringBuilder();
        script.append("#!").append(unix.shPath()).append('\n');
        for (Map.Entry<String, String> entry : environment.entrySet()) {
            String name = entry.getKey();
            // sh stops at an export of a name it cannot hold
            if (!name.matches("[A-Za-z_][A-Za-z0-9_]*")) {
                log.warn("Environment variable not passed to the script, invalid name: " + name);
                continue;
            }
            script.append(name).append('=').append(Unix.escapeSh(entry.getValue())).append('\n');
            script.append("export ").append(name).append('\n');
        }
        script.append("cd ").append(Unix.escapeSh(workDir.getAbsolutePath())).append(" || exit 1\n");
        script.append("exec");
        for (String argument : commandLine) {
            script.append(' ').append(Unix.escapeSh(argument));
        }
        script.append('\n');

        Writer out = new OutputStreamWriter(new FileOutputStream(file), charset);
        try {
            out.write(script.toString());
        }
        finally {
            out.close();
        }
    }
}
