package com.torrotix.air.mw.monitor;

import com.torrotix.air.mw.common.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper to parse an arguments file.
 * Expects UTF-8.
 * Allows comments with '#' and ignores blank lines.
 *
 */
public final class Arguments {
	
    /**
     * Anything from the first '#' on is dropped, leading and trailing
     * whitespace is removed, and null is returned in its place if the
     * string is empty. Null input is allowed.
     */
    private static String trimToNull(String str) {
        // Everything after a '#' is discarded, so an argument can never contain '#'. Example: "
        // -Xmx512m  # heap" becomes "-Xmx512m".
        if (str != null) {
            int pound = str.indexOf('#');
            if (pound != -1) {
                str = str.substring(0, pound);
            }
            str = str.trim();
            if (str.length() == 0) {
                str = null;
            }
        }
        return str;
    }
    
	/**
	 * Read the given argument file.
	 */
    public static List<String> read(File file) throws IOException {
        // The stream opened here is closed by the overload below.
        return read(new FileInputStream(file));
    }

    /**
     * Read the given arguments. The input stream is consumed and closed.
     */
    public static List<String> read(InputStream in) throws IOException {
        List<String> arguments = new ArrayList<String>();
        BufferedReader reader = Util.buffer(Util.reader(in, Util.UTF8));
        try {
            String line = null;
            while ((line = reader.readLine()) != null) {
                // Each remaining line is one whole argument. Inner spaces are kept, and nothing is
                // split or unquoted.
                line = trimToNull(line);
                if (line != null) {
                    arguments.add(line);
                }
            }
        }
        finally {
            reader.close();
        }
        return arguments;
    }

	private Arguments() {
		// utility class
	}

}
