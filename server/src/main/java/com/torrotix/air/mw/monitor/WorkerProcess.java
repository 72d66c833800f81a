package com.torrotix.air.mw.monitor;

import com.torrotix.air.mw.common.ShutdownReason;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Owns the child process and a waiter thread. Whether the waiter is alive decides whether the
 * worker counts as running.
 */
public class WorkerProcess {
	/** the worker process */
	private final Process process;
	
	/** wait for the process to terminate */
	private final Thread waitThread;

	/** the shutdown reason of the worker process */
	private ShutdownReason reason;
	
	public WorkerProcess(List<String> command,
			File directory)
					throws IOException {
        
		super();
		
		// check arguments
		if (command == null) {
			throw new NullPointerException("commandLine");
		}
		if (command.isEmpty()) {
			throw new IllegalArgumentException("commandLine");
		}
		
		ProcessBuilder builder = new ProcessBuilder();

		// setup the command
		builder.command().addAll(command);

		// working directory
		builder.directory(directory);

		// Standard error is merged into the process input stream, so getInputStream carries both
		// and getErrorStream yields nothing.
		builder.redirectErrorStream(true);

		// start the process
		this.process = builder.start();

		// start a thread to wait for this process
        this.waitThread = new Thread("ProcessWaiter") {
            @Override
            public void run() {
                try {
                    
                    // wait for the process to terminate
                    WorkerProcess.this.process.waitFor();
                    int code = WorkerProcess.this.process.exitValue();
                    // Only the first recorded reason is kept, so a code seen here after destroy()
                    // is dropped.
                    ShutdownReason reason = ShutdownReason.forCode(code);
                    setShutdownReason(reason);
                }
                catch (InterruptedException swallow) {
                    // must have been aggressive shutdown (destroy())
                }
            }
        };
        
        this.waitThread.setDaemon(true);

        this.waitThread.start();
	}


	public boolean isRunning() {
		return this.waitThread.isAlive();
	}

	
	/**
	 * Wait up to the specified number of milliseconds for the process to complete.
	 */
	public boolean await(long millis) throws InterruptedException {
	    // A value of 0 waits without limit. Returns true once the waiter has ended.
	    this.waitThread.join(millis);
	    
		return !this.waitThread.isAlive();
	}


    /**
     * Abort the worker process.
     */
    public synchronized void destroy() {
        
        // make sure no other value is used
        setShutdownReason(ShutdownReason.MONITOR_FORCED_SHUTDOWN);
        
        this.process.destroy();
        
        // Lets isRunning and await report the end at once, without waiting for the process to
        // exit.
        this.waitThread.interrupt();
    }


	public InputStream getInputStream() {
		return this.process.getInputStream();
	}

	
	public OutputStream getOutputStream() {
		return this.process.getOutputStream();
	}

	
	public InputStream getErrorStream() {
		return this.process.getErrorStream();
	}

	
	public synchronized ShutdownReason getShutdownReason() {
	    ShutdownReason result = this.reason;
	    
		if (result == null) {
		    // RUNNING until the waiter or destroy() records a reason.
		    result = ShutdownReason.RUNNING;
		}
		return result;
	}
    
    private synchronized void setShutdownReason(ShutdownReason reason) {
        // make sure only one value is set
        if (this.reason == null) {
            this.reason = reason;
        }
    }
}
