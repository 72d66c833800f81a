package com.torrotix.shell;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies an input stream to an output stream until the input ends, in the calling thread or in
 * a thread of its own. Neither stream is closed.
 */
public class StreamPump {

    private final InputStream in;
    private final OutputStream out;
    private Thread thread;
    private volatile IOException failure;

    public StreamPump(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }

    public void pump() throws IOException {
        byte[] buffer = new byte[8192];
        for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
            out.write(buffer, 0, count);
        }
        out.flush();
    }

    /**
     * Starts pumping in a daemon thread.
     */
    public synchronized void pumpAsynchronously() {
        thread = new Thread("StreamPump") {
            @Override
            public void run() {
                try {
                    pump();
                }
                catch (IOException e) {
                    failure = e;
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Waits until the asynchronous pumping is done.
     * @throws IOException if copying failed
     */
    public void waitForCompletion() throws InterruptedException, IOException {
        Thread pumpThread;
        synchronized (this) {
            pumpThread = thread;
        }
        if (pumpThread != null) {
            pumpThread.join();
        }
        if (failure != null) {
            throw failure;
        }
    }
}
