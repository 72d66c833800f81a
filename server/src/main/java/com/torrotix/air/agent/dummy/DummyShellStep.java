/*
 * Treats a script body as lines and acts only on those that are exactly a sleep command, pausing
 * the current thread for each in turn. Lines are trimmed and filtered once, on first use, then
 * cached for later calls.
 */
package com.torrotix.air.agent.dummy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DummyShellStep {
    /**
     * Accepts integer or decimal seconds such as sleep 3, sleep 3. or sleep .5; exponent forms
     * like 1.0E7 do not match.
     */
    private static final Pattern SLEEP = Pattern.compile("sleep\\s+(\\d+\\.?|\\d*\\.\\d+)");
    private final String scriptBody;
    private List<String> commands;

    public DummyShellStep(String scriptBody) {
        this.scriptBody = scriptBody;
    }

    public boolean hasCommands() {
        return !getCommands().isEmpty();
    }

    public void run() throws Exception {
        for(String cmd: getCommands()) {
            Matcher sleep = SLEEP.matcher(cmd);
            // matches() must succeed before doSleep can read group(1).
            if(sleep.matches()) {
                doSleep(sleep);
            }
        }
    }

    List<String> getCommands() {
        if(this.commands == null) {
            List<String> commands = new ArrayList<String>();
            for(String line: splitBody()) {
                line = line.trim();
                if(line.length() > 0 && isCommand(line)) {
                    commands.add(line);
                }
            }
            this.commands = commands;
        }
        return this.commands;
    }

    List<String> splitBody() {
        try {
            List<String> lines = new ArrayList<String>();
            BufferedReader r = new BufferedReader(new StringReader(scriptBody));
            String line;
            while((line = r.readLine()) != null) {
                lines.add(line);
            }
            return lines;
        } catch(IOException e) {
            throw new RuntimeException(e);
        }
    }

    boolean isCommand(String cmd) {
        return SLEEP.matcher(cmd).matches();
    }

    void doSleep(Matcher cmd) throws InterruptedException {
        double duration = Double.parseDouble(cmd.group(1));
        // Seconds are converted to milliseconds and truncated, e.g. 1.5 becomes 1500 and 0.0004
        // becomes 0.
        Thread.sleep((long) (duration * 1000.0));
    }
}
