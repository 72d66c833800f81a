package com.torrotix.air.mw.monitor;

import com.torrotix.air.mw.common.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Pump stdout from the process to an output stream or file.
 */
public final class Pump {

	/**
	 * Create an asynchronous thread to copy the given input from the given
	 * process to the given output. The input stream is closed when pumping ends.
	 */
    public static void asynchronous(WorkerProcess process, final OutputStream out)
            throws IOException {
        final InputStream in = process.getInputStream();
        
        Thread thread = new Thread("redirectOutput") {
            @Override
            public void run() {
                try {
                    try {
                        // Runs until the process closes its output, normally when it exits. The
                        // sink is never closed here and stays owned by the caller.
                        Util.copy(in, out);
                    }
                    finally {
                        Util.close(in);
                    }
                }
                catch (Throwable swallow) {
                    // -- Don't let any error impact calling thread
                }
            }
        };
        
        // Daemon, so a still-running copy never keeps the JVM from exiting.
        thread.setDaemon(true);
        
        thread.start();
    }
	
	/**
	 * Copy the given input from the given process to the given file, and
	 * close the input stream.
	 */
    public static void synchronous(Process process, File outFile)
            throws IOException {
	    final InputStream in = process.getInputStream();
        
	    try {
            // Blocks the caller until the process closes its output.
            Util.copy(in, outFile);
        }
	    finally {
            Util.close(in);
        }
	}
	
	private Pump() {
		// utility class
	}

}
