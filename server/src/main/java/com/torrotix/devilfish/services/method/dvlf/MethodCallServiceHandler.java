package com.torrotix.devilfish.services.method.dvlf;

import com.torrotix.commons.io.StreamPumper;
import com.torrotix.devilfish.common.NetworkUtils;
import com.torrotix.devilfish.common.StatusCode;
import com.torrotix.devilfish.server.dvlf.Handler;
import com.torrotix.devilfish.services.method.MethodCall;
import com.torrotix.devilfish.services.method.MethodCallResult;
import com.torrotix.devilfish.services.method.MethodCallService;
import com.torrotix.devilfish.services.method.MethodCallServiceConstants;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketAddress;

import org.apache.log4j.Logger;

/**
 * MethodCallServiceHandler is a Handler that provides handling for remote
 * method calls.
 */
public class MethodCallServiceHandler
implements Handler {

    /**
     * Static logger instance to be shared by all instances of this class.
     */
    private static final Logger log =
        Logger.getLogger(MethodCallServiceHandler.class.getName());

    /** the service that processes the remote method call */
    private MethodCallService service = null;

    /**
     * Construct a MethodCallServiceHandler.
     *
     * @param service the <code>MethodCallService</code> this service
     * delegates remote method calls to.
     */
    public MethodCallServiceHandler(MethodCallService service) {
        this.service = service;
    }

    /**
     * Processes a single connection.  If the service method requested
     * by the client is to execute a method call, then the method call
     * will be executed, otherwise it is an illegal service method
     * request.
     *
     * @param in The <code>InputStream</code> to communicate with the
     * client.
     * @param out The <code>OutputStream</code> to communicate with
     * the client.
     * @param remoteAddress The <code>SocketAddress</code> of the end that
     * connected to us.
     *
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public void handleConnection(InputStream in,
                                 OutputStream out,
                                 SocketAddress remoteAddress)
    throws IOException, ClassNotFoundException {

        // read the requested service method name
        String msgType = NetworkUtils.readServiceMethodName(in);
        if (MethodCallServiceConstants.METHOD.equals(msgType)) {
            NetworkUtils.writeStatus(StatusCode.OK, out);
            doMethod(in, out);
        }
        else {
            NetworkUtils.writeStatus(StatusCode.SERVICE_METHOD_NOT_FOUND, out);
        }
    }

    /**
     * Make the method call requested in the stream.
     *
     * If the result of making the method call is an
     * <code>InputStream</code> then its contents are pumped back to
     * the client.  Otherwise the <code>MethodCallResult</code> is
     * written to the stream.
     *
     * @param in the stream containing a <code>MethodCall</code>
     * instance that is to be made.
     * @param out response stream.
     *
     * @throws IOException if there is an error communicating with the
     * client.
     * @throws ClassNotFoundException if this class was unable to
     * instantiate instance(s) of class sent in the stream.
     */
    private void doMethod(InputStream in, OutputStream out)
    throws IOException, ClassNotFoundException {

        MethodCallResult response = null;

        MethodCall methodCall = (MethodCall)NetworkUtils.readObject(in);

        // make the method call
        response = this.service.callMethod(methodCall);

        Object value = response.getValue();

        log.debug("value: " + value);

        if (value == null || !(value instanceof InputStream)) {
            writeObjectResult(response, out);
        }
        else {
            NetworkUtils.writeStatus(StatusCode.OK, out);

            NetworkUtils.writeObject(MethodCallServiceConstants.INPUT_STREAM_RESULT, out);
            BufferedInputStream bin = new BufferedInputStream((InputStream)value);
            try {
                StreamPumper.pump(bin, out);
            }
            finally {
                try {
                    bin.close();
                }
                catch (IOException iox) {
                }
            }
        }
    }

    /**
     * Write the MethodCallResult to the stream.
     *
     * @param response the MethodCallResult we're writing to the stream
     * @param out OutputStream stream to write to.
     *
     * @throws IOException if there is an error communicating with the
     * client.
     */
    private void writeObjectResult(MethodCallResult response, OutputStream out)
    throws IOException {

        NetworkUtils.writeStatus(StatusCode.OK, out);

        NetworkUtils.writeObject(MethodCallServiceConstants.OBJECT_RESULT, out);
        NetworkUtils.writeObject(response, out);
    }
}
