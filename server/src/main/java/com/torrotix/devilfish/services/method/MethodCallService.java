package com.torrotix.devilfish.services.method;

import com.torrotix.devilfish.server.Service;

import java.lang.reflect.InvocationTargetException;

import org.apache.log4j.Logger;

/**
 * This class is the server side of DVLF's method call service.
 */
public class MethodCallService
implements Service {

    /**
     * Static log4j category instance to be shared by instances of this class.
     */
    private final static Logger log =
        Logger.getLogger(MethodCallService.class.getName());

    /**
     * Return the name of the service this service provides.
     *
     * @return the service name.
     */
    public String getServiceName() {
        return MethodCallServiceConstants.SERVICE_NAME;
    }

    /**
     * Make the method call described by methodCall.  If the result of
     * making the method call causes an exception to be thrown, that
     * exception will be thrown when the client attempts to replay the
     * result of this method call by calling the replay() method on
     * the returned <code>MethodCallResult</code>.
     *
     * @param methodCall the method call that will be attempted.
     *
     * @return the result of the method call
     */
    public MethodCallResult callMethod(MethodCall methodCall) {

        MethodCallResult response = null;

        try {
            // invoke the method
            Object value = methodCall.invoke();
            log.debug("value: " + value);
            response = new MethodCallResult(value);
        }
        catch (NoSuchMethodException exception) {
            log.error(exception.getMessage(), exception);
            response = new MethodCallResult(exception);
        }
        catch (IllegalAccessException exception) {
            log.error(exception.getMessage(), exception);
            response = new MethodCallResult(exception);
        }
        catch (InvocationTargetException exception) {
            // this exception was thrown by the invoked method
            log.error(exception.getMessage(), exception);
            // wrap the exception thrown by the method in a RemoteException
            RemoteException remoteException = new RemoteException(exception);
            response = new MethodCallResult(remoteException);
        }
        catch (Exception e) {
            // catch anything we haven't dealt with specifically yet
            log.error(e.getMessage(), e);
            RemoteException remoteException = new RemoteException(e);
            response = new MethodCallResult(remoteException);
        }

        return response;
    }
}
