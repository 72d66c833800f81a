package com.torrotix.air.mw.monitor;

import com.torrotix.air.mw.common.MonitorPort;
import com.torrotix.air.mw.common.ShutdownReason;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Runs the worker as a child process and keeps one loopback socket to it; closing that socket is
 * how shutdown is requested. A Monitor starts at most one worker.
 */
public class Monitor implements MonitorPort {
	
    /** Logging */
    private static final Logger log = Logger.getLogger(Monitor.class);
    
	/** working directory for the worker process */
	private final File workerDirectory;
    
	/** command line for the worker process */
	private final List<String> workerCommand;
	
    /**
     * Max delay (ms) the monitor will wait for the worker to finish after
     * requesting a shutdown.
     */
    private final long maxShutdownDelay;
    
    /**
	 * Standard output sink for the worker process.
	 * Standard error is merged into it.
	 */
	private final OutputStream outputSink;

  	
	/** wraps the worker process */
	private WorkerProcess process;

	/** terminates the worker after maxShutdownDelay if the worker process didn't exit */
    private Thread shutdownTimer;

	/** connects to the worker process */
    private Socket workerSocket;
    
    /**
     * Sole Constructor.
     * 
     * @param workerCommand
     * Command to launch worker process. May not be null.
     *
     * @param workerDirectory
     * Working directory for the worker process. May not be null.
     *
     * @param outputSink
     * Standard output sink to receive bytes produced by the worker process (including standard error).
     * May not be null.
     *
     * @param maxShutdownDelay
     * Specifies the maximum time the monitor will wait for the worker process to exit
     * after shutdown is requested.
     * The value is in milliseconds and must be positive.
     */
    public Monitor(List<String> workerCommand, File workerDirectory, OutputStream outputSink, long maxShutdownDelay) {
        
        // Check arguments.
        if (workerCommand == null) {
            throw new NullPointerException("workerCommand");
        }
        
        if (workerDirectory == null) {
            throw new NullPointerException("workingDirectory");
        }
        
        if (outputSink == null) {
            throw new NullPointerException("outputSink");
        }
        
        if (maxShutdownDelay <= 0) {
            throw new IllegalArgumentException();
        }

        // Make copies of collection values for defense.
        this.workerCommand = new ArrayList<String>(workerCommand);
        this.workerDirectory = workerDirectory;
        this.outputSink = outputSink;
        this.maxShutdownDelay = maxShutdownDelay;
    }
    
    

	
	/**
	 * Start the worker process.
	 * Blocks until the worker process has connected.
	 */
    @Override
	public synchronized void startWorker() throws IOException {
		// A second call fails, so the port option below is only ever inserted once into
		// workerCommand.
		if (this.process != null) {
			throw new IllegalStateException();
		}
	
        // A null host name resolves to the loopback address, so only local processes can connect.
        InetAddress loopback = InetAddress.getByName(null);
        // With no property or an unparsable value the port stays 0, which lets the system pick a
        // free port.
        String portString = System.getProperty("agent.worker.port");
        int workerPort = 0;
        
        
        if (portString != null) {
            
            try {
                workerPort = Integer.parseInt(portString);
            }
            catch (NumberFormatException e) {
                System.out.println("Port string was not a valid integer! Using 0.");
                workerPort = 0;
            }
        }
        
        ServerSocket serverSocket = new ServerSocket(workerPort, 0, loopback);
        
        
        try {
            // Read back the bound port, since a requested port of 0 is only resolved by binding.
            int port = serverSocket.getLocalPort();
            String portOption = "-Dcom.torrotix.air.mw.common.Monitor.port=" + port;

            
            // Index 1 is just after the executable, so the option reaches the worker JVM as a
            // system property rather than a program argument. An empty command makes this throw
            // IndexOutOfBoundsException.
            this.workerCommand.add(1, portOption);

            this.process = new WorkerProcess(this.workerCommand, this.workerDirectory);
            if (log.isDebugEnabled()) {
                log.debug("Worker process started");
            }
            this.shutdownTimer = null;
            // Output is drained before blocking in accept, so a worker that writes a lot before it
            // connects is not stalled on a full pipe.
            Pump.asynchronous(this.process, this.outputSink);

            // Closes the listening socket once the worker exits, so accept cannot outlive it.
            final ServerSocket listening = serverSocket;
            final WorkerProcess started = this.process;
            Thread acceptGuard = new Thread() {
                @Override
                public void run() {
                    try {
                        started.await(0L);
                        listening.close();
                    }
                    catch (InterruptedException swallow) {
                        // nothing to close
                    }
                    catch (IOException swallow) {
                        // anything that happens we don't care
                    }
                }
            };
            acceptGuard.setDaemon(true);
            acceptGuard.start();

            // Blocks with no timeout until the worker connects or exits.
            this.workerSocket = serverSocket.accept();
            if (log.isDebugEnabled()) {
                log.debug("Worker connected to monitor");
            }
        } 
        finally {
            // Only one connection is accepted. The listening socket is closed whether or not
            // accept succeeded.
            serverSocket.close();
        }
	}
	

	/**
	 * Request worker process shutdown.
	 */
    @Override
	public void shutdownWorker() {
		// check state
		checkAndGetWorkerProcess();
		
		// have the worker get ready to shutdown, then prepare the timer
		shutdown();
	}


	/**
	 * Force termination of the worker process.
	 */
    @Override
	public void terminateWorker() {
        
	    // if worker completed orderly shutdown, don't terminate
	    if (isWorkerAlive()) {
            // Read into a local so the null check and the interrupt use the same thread object.
            Thread shutdownTimer = this.shutdownTimer;
            
	        if (shutdownTimer != null) {
                
	            // don't need to wait for shutdown after terminate()
	            shutdownTimer.interrupt();
	        }
            
	        // terminate worker
	        terminate();
	    }
	}

	
	/**
	 * Blocks until worker process terminates.
	 */
    @Override
	public ShutdownReason waitForWorkerShutdown() throws InterruptedException {
		// A timeout of 0 makes join wait without limit.
		return waitForWorkerShutdown(0L);
	}


	/**
	 * Will wait until worker process terminates or the specified timeout.
     *
     * @param millis
     * How long to wait on the worker process.
     *
     * @throws InterruptedException
     * Thrown if interrupted during waiting on the worker.
     *
     * @return
     * The shutdown reason of the worker process.
	 */
    @Override
	public ShutdownReason waitForWorkerShutdown(long millis) throws InterruptedException {
        
	    WorkerProcess process = checkAndGetWorkerProcess();
	    
		process.await(millis);

		return process.getShutdownReason();
	}


    /**
     * Check if the worker process has not shutdown.
     *
     * @return
     * True if the worker has not shutdown.
     */
    @Override
    public boolean isWorkerAlive() {
        
        WorkerProcess process = checkAndGetWorkerProcess();
        
        // This follows the waiter thread. After destroy() interrupts it, this turns false even
        // before the process itself has ended.
        return process.isRunning();
    }
    
    
    /**
     * Get why the worker process shutdown.
     *
     * @return
     * The reason why the worker process shutdown. Never null.
     */
	@Override
    public ShutdownReason getShutdownReason() {
        
        WorkerProcess process = checkAndGetWorkerProcess();
        
		return process.getShutdownReason();
	}

    //
    // Private helpers
    //
    
    /**
     * Check that {@link #startWorker()} has been called and return the process.
     */
    private synchronized WorkerProcess checkAndGetWorkerProcess() {
        if (this.process == null) {
            throw new IllegalStateException();
        }
        
        return this.process;
    }


    private void shutdown() {
        
        // tell the worker process we want to shutdown
        signalShutdown();
        
        // start shutdown timer (wait for the worker to exit the process)
        startShutdownTimer();
    }


    private void terminate() {
        
        // tell the worker process to exit
        signalShutdown();
        
        // force the worker to exit right now
        this.process.destroy();
    }


    private synchronized void startShutdownTimer() {
        
        // Repeated shutdown requests reuse the running timer instead of starting another.
        if (this.shutdownTimer == null) {
            this.shutdownTimer = new Thread() {
                @Override
                public void run() {
                    waitForShutdown();
                }
            };
            
            this.shutdownTimer.start();
        }
    }


    private synchronized void signalShutdown() {
        
        // Closing the socket is the whole shutdown signal; nothing is written to it. Closing an
        // already closed socket has no effect, so this may run more than once.
        Socket workerSocket = this.workerSocket;
        if (workerSocket != null) {
            try {
                workerSocket.close();
            }
            catch (Exception swallow) {
                // anything that happens we don't care
            }
        }
    }


    /**
     * Waits up to maxShutdownDelay for the worker to exit, then terminates it if it is still running.
     */
    private void waitForShutdown() {
        
        try {
            // Returns true as soon as the waiter thread ends, whether the process exited or was
            // destroyed.
            boolean normalShutdown = this.process.await(this.maxShutdownDelay);
            if (!normalShutdown) {
                terminate();
            }
        }
        catch (InterruptedException swallow) {
            // Interrupted by terminateWorker, which terminates on its own. Restore the flag and
            // skip terminate here.
            Thread.currentThread().interrupt();
        }
    }
}
