/*
 * Routes one accepted connection to a service: it reads a service name from the socket, looks the
 * service up in the registry, finds or builds a matching Handler by reflection, answers OK and
 * passes the connection on. A missing service or handler gets SERVICE_NOT_FOUND. A failure inside
 * the handler is logged and sent back as INTERNAL_ERROR, followed by an InternalServiceException
 * built from the root cause. Handlers are cached by service name in this instance's map, and
 * lookups that fail are not cached, so they are retried on the next connection.
 */
package com.torrotix.devilfish.server.dvlf;

import com.torrotix.commons.net.ConnectionHandlerBase2;
import com.torrotix.commons.net.ThreadedServer;
import com.torrotix.devilfish.common.InternalServiceException;
import com.torrotix.devilfish.common.NetworkUtils;
import com.torrotix.devilfish.common.StatusCode;
import com.torrotix.devilfish.server.Service;
import com.torrotix.devilfish.server.ServiceRegistry;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A connection handler that is a router for devilfish service
 * connections.
 */
public class DelegatingConnectionHandler 
extends ConnectionHandlerBase2 {
    private static final Logger log = Logger.getLogger(DelegatingConnectionHandler.class);
    private final ServiceRegistry registry;
    /**
     * Synchronized only for single get and put calls, so two connections for an uncached service
     * may each build a handler, and the later put replaces the earlier entry.
     */
    private Map<String,Handler> serviceName2handler = Collections.synchronizedMap(new HashMap<String,Handler>());
    
    
    public DelegatingConnectionHandler(
            ThreadedServer server,
            ServiceRegistry registry) {
        super(server);
        this.registry = registry;
    }
    
    
    /**
     * This gets the input and output streams.
     * It will do determination of the appropriate service handler.
     * If the service handler implements SocketHandler, then the socket
     * will be handed off to be handled otherwise each stream will need to be
     * wrapped in a buffered stream.
     * @return the socket if it needs to be closed.  null if no need to close.
     */
    public Socket handleConnection2(Socket socket) 
    throws IOException {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        
        try {
            String serviceName = NetworkUtils.readServiceName(in);
            // get service by name
            Service service =  this.registry.getService(serviceName);
            // doesn't exist?  error
            if (service != null) {
                // determine handler for service
                Handler handler = getHandler4Service(service);
                if (handler != null) {
                    try {
                        // OK goes out before the handler runs, so a client can see OK and then, if
                        // the handler fails, INTERNAL_ERROR.
                        NetworkUtils.writeStatus(StatusCode.OK, out);
                        if (handler instanceof SocketHandler) {
                            SocketHandler socketHandler = (SocketHandler) handler;
                            socketHandler.handleSocket(socket);
                            // a SocketHandler handles the socket and will close them
                            socket = null;
                            in = null;
                            // Nulling all three keeps the finally block from closing what the
                            // SocketHandler now owns and makes the method return null. If
                            // handleSocket throws, these lines are skipped, so the catch writes to
                            // the raw stream and the finally closes it.
                            out = null;
                        }
                        else {
                            in = new BufferedInputStream(socket.getInputStream());
                            // Replies the handler leaves in this buffer reach the client when the
                            // finally block flushes it.
                            out = new BufferedOutputStream(socket.getOutputStream());
                            // handle connection
                            handler.handleConnection(in, out, socket.getRemoteSocketAddress());
                        }
                    }
                    // internal error
                    catch (Throwable t) {
                        log.error(t,t);
                        StatusCode status = StatusCode.INTERNAL_ERROR;
                        NetworkUtils.writeStatus(status, out);
                        Throwable throwable = t;
                        // Walks to the deepest cause: an IOException wrapping a
                        // FileNotFoundException with message x yields the text
                        // java.io.FileNotFoundException: x.
                        while (throwable.getCause() != null) {
                            throwable = throwable.getCause();
                        }
                        String message = throwable.getClass().getName() + ": " + throwable.getMessage();
                        InternalServiceException newException = new InternalServiceException(message);
                        newException.setStackTrace(throwable.getStackTrace());
                        NetworkUtils.writeObject(newException, out);
                    }
                }
                // not found?  error
                else {
                    StatusCode status = StatusCode.SERVICE_NOT_FOUND;
                    NetworkUtils.writeStatus(status, out);
                } 
            }
            // not found?  error
            else {
                StatusCode status = StatusCode.SERVICE_NOT_FOUND;
                NetworkUtils.writeStatus(status, out);
            }
        }
        finally {
            // Closing a socket's stream closes the socket itself, which is why the SocketHandler
            // path nulls these first.
            if (in != null) {
                try { in.close(); }
                catch (IOException ioe) { }
                finally { in = null; }
            }
            if (out != null) {
                try { out.flush(); }
                catch (IOException ioe) { }
                
                try { out.close(); }
                catch (IOException ioe) { }
                finally { out = null; }
            }
        }
        
        // Returned unchanged on every path except a successful SocketHandler hand-off.
        return socket;
    }
    
    
    /**
     * @see com.torrotix.commons.net.ConnectionHandlerBase2#handleConnection(java.io.InputStream, java.io.OutputStream)
     */
    @Override
    public void handleConnection(InputStream in, OutputStream out)
    throws IOException {
        // Work is done in handleConnection2; this two-stream form has no socket or service name to
        // route by, so it always throws.
        throw new UnsupportedOperationException();
    }
    
    /**
     * Finds the handler named "&lt;service package&gt;.dvlf.&lt;service class&gt;Handler"
     * and creates it with the service, caching it by service name.
     */
    private Handler getHandler4Service(Service service) {
        // see if the handler is cached
        Handler result = serviceName2handler.get(service.getServiceName());
        if (result == null) {
            String fqServiceClassName = service.getClass().getName();
            
            String servicePackageName = null;
            String serviceClassName = null;
            
            int packageIndex = fqServiceClassName.lastIndexOf('.');
            if (packageIndex > 0) {
                servicePackageName = fqServiceClassName.substring(0,packageIndex);
                serviceClassName = fqServiceClassName.substring(packageIndex+1);
            }
            else {
                servicePackageName = "";
                serviceClassName = fqServiceClassName;
            }
            
            // For example, a.b.FooService becomes a.b.dvlf.FooServiceHandler.
            String fqHandlerClassName = servicePackageName + ".dvlf." + serviceClassName + "Handler";
            
            try {
                Class<?> handlerClass = Class.forName(fqHandlerClassName);
                
                // Matches only a public constructor whose single parameter type is exactly the
                // service's runtime class; one declared on a superclass or interface type is not
                // found.
                Constructor<?> constructor = handlerClass.getConstructor(service.getClass());
                result = (Handler) constructor.newInstance(service);
                serviceName2handler.put(service.getServiceName(), result);
            } 
            catch (ClassNotFoundException e) {
                // Each failure here is logged and leaves result null, which the caller reports as
                // SERVICE_NOT_FOUND. Exceptions thrown by the handler's constructor arrive wrapped
                // in InvocationTargetException.
                log.error(e,e);
            } 
            catch (SecurityException e) {
                log.error(e,e);
            } 
            catch (NoSuchMethodException e) {
                log.error(e,e);
            } 
            catch (IllegalArgumentException e) {
                log.error(e,e);
            } 
            catch (InstantiationException e) {
                log.error(e,e);
            } 
            catch (IllegalAccessException e) {
                log.error(e,e);
            } 
            catch (InvocationTargetException e) {
                log.error(e,e);
            }
        }
        
        return result;
    }
}
