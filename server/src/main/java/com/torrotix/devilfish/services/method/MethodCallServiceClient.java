package com.torrotix.devilfish.services.method;

import com.torrotix.commons.net.SocketClosingInputStream;
import com.torrotix.devilfish.client.DvlfServiceEndpoint;
import com.torrotix.devilfish.client.ServiceEndpointUtils;
import com.torrotix.devilfish.common.InternalServiceException;
import com.torrotix.devilfish.common.NetworkUtils;
import com.torrotix.devilfish.common.StatusCode;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.Socket;

/**
 * This class provides a client for using the DVLF's MethodCallService.
 */
public class MethodCallServiceClient
implements Serializable {

    private static final long serialVersionUID = 1L;

    // the endpoint this service will contact when executing a method
    // call.
    private DvlfServiceEndpoint endpoint = null;

    /**
     * Construct a MethodCallServiceClient object.
     *
     * @param endpoint the endpoint that this service client is to
     * use.
     */
    public MethodCallServiceClient(DvlfServiceEndpoint endpoint) {
        this.endpoint = endpoint;
    }

    /**
     * Get the name of this service.
     *
     * @return the name of this service.
     */
    public String getServiceName() {
        return MethodCallServiceConstants.SERVICE_NAME;
    }

    /**
     * Execute the specified <code>MethodCall</code> and return the
     * result of that method call.
     *
     * @param methodCall
     *
     * @return the result of the method call
     *
     * @throws IOException
     * @throws InternalServiceException
     */
    public MethodCallResult executeMethodCall(MethodCall methodCall)
    throws IOException, InternalServiceException {

        MethodCallResult result = null;

        Socket socket = null;
        OutputStream output = null;
        SocketClosingInputStream input = null;
        try {

            socket = ServiceEndpointUtils.getInstance().getSocketConnection(this.endpoint);


            // Create the message to send to the DVLF Server
            output = socket.getOutputStream();
            BufferedOutputStream out = new BufferedOutputStream(output);

            input =
                new SocketClosingInputStream(new BufferedInputStream(socket.getInputStream()),
                                             socket);

            // identify this request as being for this service
            NetworkUtils.writeServiceName(getServiceName(), out, input);

            // identify this request as being to perform a method call 
            NetworkUtils.writeServiceMethodName(MethodCallServiceConstants.METHOD, out, input);

            // send the the method call to the service.
            NetworkUtils.writeObject(methodCall, out);

            // read the service status to see if the request was processed
            StatusCode status = NetworkUtils.readStatus(input);

            if (!status.equals(StatusCode.OK)) {
                if (status.equals(StatusCode.INTERNAL_ERROR)) {
                    InternalServiceException exception = null;
                    try {
                        exception = (InternalServiceException)NetworkUtils.readObject(input);
                    }
                    catch (ClassNotFoundException cnfe) {
                        // this is a programming error.
                        throw (IllegalStateException) new IllegalStateException().initCause(cnfe);
                    }
                    throw exception;
                }
                else {
                    throw new InternalServiceException("Unrecognized status code from service: "
                                                       + status);
                }
            }

            try {
                String resultType = (String)NetworkUtils.readObject(input);
                if (resultType.equals(MethodCallServiceConstants.INPUT_STREAM_RESULT)) {
                    result = new MethodCallResult(input);
                    // the stream now belongs to the result, so it must
                    // not be closed below.
                    input = null;
                }
                else if (resultType.equals(MethodCallServiceConstants.OBJECT_RESULT)) {
                    result = (MethodCallResult)NetworkUtils.readObject(input);
                }
            }
            catch (ClassNotFoundException cnfe) {
                // this is a programming error.
                throw (IllegalStateException) new IllegalStateException().initCause(cnfe);
            }
        }
        finally {
            ServiceEndpointUtils.getInstance().closeInputStream(input);
        }

        return result;
    }
}
