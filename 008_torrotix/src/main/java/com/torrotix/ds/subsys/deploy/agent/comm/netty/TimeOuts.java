/*
 * Holds connection timeout values in milliseconds, each built from S (one thousand), so 60*S is
 * sixty seconds.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty;

public final class TimeOuts {
    private static final int S = 1000;

    public static final long HTTP_KEEP_ALIVE = 60*S;

    public static final long HTTP_FIRST_REQUEST = 15*S;

    public static final long WS_READ_IDLE = 90*S;

    public static final long WS_WRITE_IDLE = 30*S;

    public static final long WRITE = 30*S;

    public static final long LOG_UPLOAD_READ = 30*S;

    private TimeOuts() { }
}
