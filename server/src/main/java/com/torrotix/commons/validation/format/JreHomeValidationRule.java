/*
 * Rejects a blank value, then requires a bin directory under the trimmed value that holds a
 * regular file named java or java.exe.
 */
package com.torrotix.commons.validation.format;

import com.torrotix.commons.validation.ValidationException;
import com.torrotix.commons.validation.ValidationRule;

import java.io.File;

/**
 * Met by the home directory of a Java runtime: a directory holding bin/java or bin/java.exe.
 */
public class JreHomeValidationRule implements ValidationRule {

    public JreHomeValidationRule() {
    }

    @Override
    public void validate(String value) throws ValidationException {
        // Whitespace-only text counts as blank, and the later checks use the trimmed text.
        if (value == null || value.trim().length() == 0) {
            throw new ValidationException("No Java home given");
        }
        File bin = new File(value.trim(), "bin");
        // A directory named java does not count, since isFile is false for it.
        if (!new File(bin, "java").isFile() && !new File(bin, "java.exe").isFile()) {
            throw new ValidationException("'" + value + "' is not the home directory of a Java runtime");
        }
    }
}
