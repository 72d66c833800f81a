package com.torrotix.shell;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An executable and its arguments, each passed to the process as it is (no shell parsing).
 */
public class CommandLine {

    private final List<String> arguments = new ArrayList<String>();

    public CommandLine(String executable) {
        arguments.add(executable);
    }

    public void addArgument(String argument) {
        arguments.add(argument);
    }

    /**
     * Adds an option and its value, e.g. "-alias", "server".
     */
    public void addArgument(String option, String value) {
        arguments.add(option);
        arguments.add(value);
    }

    /**
     * @return the executable followed by the arguments
     */
    public List<String> getCommand() {
        return Collections.unmodifiableList(arguments);
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        for (String argument : arguments) {
            if (result.length() > 0) {
                result.append(' ');
            }
            result.append(argument.indexOf(' ') < 0 ? argument : "\"" + argument + "\"");
        }
        return result.toString();
    }
}
