/*
 * Runs a shell command string on the remote host over a JSch exec channel, copying the remote
 * standard output to one PrintStream and standard error to another, and returns the remote exit
 * status. exec polls the channel, printing whatever output is available, and reads the exit status
 * once the channel has closed and no unread output remains.
 */
package com.torrotix.sshclient;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.Session;

import java.io.InputStream;
import java.io.PrintStream;

public class ExecCommand implements Command {

    private final String commands;
    private final PrintStream output;
    private final PrintStream error;

    public ExecCommand(String commands, PrintStream output, PrintStream error) {
        this.commands = commands;
        this.output = output;
        this.error = error;
    }

    public int exec(Session session) throws Exception {
        int rval = -1;

        // Execute the command remotely, and output the results locally.
        ChannelExec channel = (ChannelExec) session.openChannel("exec");
        channel.setCommand(commands);
        channel.setInputStream(null);
        // The true flag keeps the caller's error stream open after the channel closes.
        channel.setErrStream(error, true);
        InputStream in = channel.getInputStream();
        channel.connect(3000);
        
        try {
            byte[] bytes = new byte[1024];
            while (true) {
                if (in.available() > 0) {
                    int bytesRead = in.read(bytes);
                    if (bytesRead >= 0) {
                        String s = new String(bytes, 0, bytesRead);
                        output.print(s);
                        output.flush();
                        continue;
                    }
                }
                // After the channel closes, loop back while data is still buffered so trailing
                // output is printed before the exit status is read.
                if (channel.isClosed()) {
                    if (in.available() > 0) {
                        continue;
                    }
                    rval = channel.getExitStatus();
                    break;
                }
                // Output is polled once a second, so printing can lag the remote command by up to
                // one second.
                Thread.sleep(1000);
            }
        }
        finally {
            channel.disconnect();
        }
        return rval;
    }
}
