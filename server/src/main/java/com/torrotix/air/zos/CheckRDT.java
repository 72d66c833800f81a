/*
 * Runs an external executable and reports whether any line of its standard output contains
 * isRDT=true. Standard error is collected through a future while standard output is read, and it
 * is logged as an error when it is not empty. Any exception is logged and gives false.
 */
package com.torrotix.air.zos;

import com.torrotix.integration.origami.commons.util.processes.Processes;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

public class CheckRDT {

	private String fileLocation = null;
	private boolean debugMode = false;
	private static final Logger log = Logger.getLogger(CheckRDT.class);

	public CheckRDT(String location) {
		this.fileLocation = location;
		log.trace("Executable filepath: " + location);
	}

	public boolean isRdtEnvironment() {

		boolean isRDT = false;
		ProcessBuilder procBuilder;

		try {
			Processes processes = new Processes();

			// pass the debug flag to the executable when trace logging is on
			procBuilder = new ProcessBuilder(fileLocation, (log.isTraceEnabled() ? "-d" : ""));

			// The process must start before the error future can attach to its stream.
			Process proc = procBuilder.start();
			Future<String> futureError = processes.getErrorStringFuture(proc);

			BufferedReader inputReader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			String currentLine = null;

			// Reading continues past a match, so all output is drained and logged.
			while ((currentLine = inputReader.readLine()) != null) {
				log.trace(currentLine);

				if (currentLine.contains("isRDT=true")) {
					isRDT = true;
					log.trace("Found 'isRDT=true'");
				}
			}

			inputReader.close();

			// Blocks until the whole error stream has been collected.
			String error = futureError.get();

			if (error != null && !error.isEmpty()) {
				log.error(error);
			}
		}
		catch (Exception ex) {
			log.error("Failed to check if on RD&T zOS environment", ex);
		}

		return isRDT;
	}
}
