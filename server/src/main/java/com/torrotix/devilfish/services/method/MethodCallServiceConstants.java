package com.torrotix.devilfish.services.method;

/**
 * Utility class to hold constant values shared by the client and
 * server side of the DVLF method call service.
 */
public interface MethodCallServiceConstants {

    /** the name of this service, also used as the protocol name */
    public static final String SERVICE_NAME = "Method";

    /** Identifies the client's request to make a method call, when
     * passed to
     * <code>NetworkUtils.writeServiceMethodName()</code>.
     */
    public static final String METHOD = "METHOD";

    /** Identifies the server's response to a client's method call
     * request when the result is an input stream.
     */
    public static final String INPUT_STREAM_RESULT = "INPUT_STREAM_RESULT";

    /** Identifies the server's response to a client's method call
     * request.
     */
    public static final String OBJECT_RESULT = "OBJECT_RESULT";
}
