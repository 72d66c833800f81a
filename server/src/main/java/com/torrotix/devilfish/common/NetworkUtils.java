/*
 * Runs a line-based handshake and an object exchange over raw byte streams. A client writes a
 * service name and then a method name, each ending in CRLF and flushed, and reads back a status
 * line after each one. The server side reads those names with readServiceName and
 * readServiceMethodName and replies with writeStatus. Every text read goes through readTo, which
 * consumes bytes up to and including the terminator. Payloads then move as Java-serialized
 * objects, read with a chosen class loader that is tried before default class resolution.
 */
package com.torrotix.devilfish.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;

public class NetworkUtils {
    
    /**
     * Terminator after every name and status line; readTo strips it from what it returns.
     */
    public static String HEADER_SEPARATOR_STR = "\r\n";
    public static String HEADER_END_STR = "====";
    public static String PROPERTY_SEPARATOR = ": ";
    
    public static void writeServiceName(String serviceName, OutputStream output, InputStream in)
    throws IOException, ServiceNotFoundException {
        // The writer is flushed but not closed, so the caller's stream stays open for the status
        // read and later traffic.
        OutputStreamWriter writer = new OutputStreamWriter(output);
        
        writer.write(serviceName);
        writer.write(HEADER_SEPARATOR_STR);
        // Flushing before readStatus matters: unflushed bytes would leave the peer waiting for the
        // name while this side blocks on the reply.
        writer.flush();
        
        StatusCode serviceStatus = readStatus(in);
        
        // Only SERVICE_NOT_FOUND raises here and every other known code returns normally;
        // readStatus itself throws IOException for unknown or unreadable codes.
        if (StatusCode.SERVICE_NOT_FOUND.equals(serviceStatus)) {
            throw new ServiceNotFoundException(serviceName);
        }
    }

    public static String readServiceName(InputStream input)
    throws IOException {
        return readTo(input, HEADER_SEPARATOR_STR);
    }

    public static void writeServiceMethodName(String msgType, OutputStream output, InputStream in)
    throws IOException, ServiceNotFoundException {
        OutputStreamWriter writer = new OutputStreamWriter(output);
        
        writer.write(msgType);
        writer.write(HEADER_SEPARATOR_STR);
        writer.flush();
        
        StatusCode methodStatus = readStatus(in);
        if (methodStatus.equals(StatusCode.SERVICE_METHOD_NOT_FOUND)) {
            // A missing method is reported with the same exception type as a missing service,
            // carrying the method name.
            throw new ServiceNotFoundException(msgType);
        }
    }

    public static String readServiceMethodName(InputStream input)
    throws IOException {
        return readTo(input, HEADER_SEPARATOR_STR);
    }
    
    public static void writeStatus(StatusCode status, OutputStream output)
    throws IOException {
        OutputStreamWriter writer = new OutputStreamWriter(output);
        
        // The numeric code goes out as decimal text, so a code of 7 is sent as "7" followed by
        // CRLF.
        writer.write(String.valueOf(status.getCode()));
        writer.write(HEADER_SEPARATOR_STR);
        writer.flush();
    }

    public static StatusCode readStatus(InputStream input)
    throws IOException {
        StatusCode result = null;
        
        // If the stream ends before CRLF, readTo returns whatever arrived, possibly "", which
        // parseInt rejects and which then becomes an IOException.
        String codeStr = readTo(input, HEADER_SEPARATOR_STR);
        try {
            int code = Integer.parseInt(codeStr);
            result = StatusCode.getStatusCode(code);
            if (result == null) {
                // This IOException is outside the NumberFormatException catch and so propagates
                // unchanged.
                throw new IOException("unknown status code: " + codeStr);
            }
        }
        catch (NumberFormatException e) {
            throw new IOException("could not read status code: " + codeStr);
        }
        
        return result;
    }
    
    public static void writeObject(Serializable serializable, OutputStream output)
    throws IOException {
        // Each ObjectOutputStream writes its own stream header, so every writeObject call must be
        // met by a readObject that builds a fresh ObjectInputStream.
        ObjectOutputStream objStream = new ObjectOutputStream(output);
        
        objStream.writeObject(serializable);
        objStream.flush();
    }

    public static Serializable readObject(InputStream input)
    throws IOException, ClassNotFoundException {
        // The context class loader may be null, in which case resolveClass below goes straight to
        // default resolution.
        return readObject(input, Thread.currentThread().getContextClassLoader());
    }

    public static Serializable readObject(InputStream input, ClassLoader classLoader)
    throws IOException, ClassNotFoundException {
        final ClassLoader loader = classLoader;
        // Constructing the ObjectInputStream reads the stream header at once and blocks until it
        // arrives.
        ObjectInputStream objStream = new ObjectInputStream(input) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc)
            throws IOException, ClassNotFoundException {
                if (loader != null) {
                    try {
                        // Loads the class without initializing it; a class this loader cannot find
                        // falls through to the standard lookup.
                        return Class.forName(desc.getName(), false, loader);
                    }
                    catch (ClassNotFoundException e) {
                        // fall back to the default resolution
                    }
                }
                return super.resolveClass(desc);
            }
        };
        
        Serializable serializable = (Serializable) objStream.readObject();
        
        return serializable;
    }
    
    /**
     * Reads from the stream until a specified read-to string is read.
     * When the read-to string is read, the string is removed from the end of the return value.
     * @param input InputStream to read from.
     * @param readTo The String read up to.
     * @return The String value before the read-to value.
     * @throws IOException
     */
    public static String readTo(InputStream input, String readTo)
    throws IOException {
        // read into the buffer until a complete header message is ready
        // and then return the message
        
        StringBuffer readBuf = new StringBuffer();
        String result = "";
        
        // readToPos counts how many leading chars of readTo match the end of the buffer, and on a
        // mismatch it restarts and checks the current char against the first one. Trace with
        // "\r\n" and input "ab\r\r\nX": positions go 0, 0, 1, then reset to 1, then 2. The loop
        // stops after "ab\r\r\n", returns "ab\r" and leaves "X" unread. readTo must be non-empty,
        // or charAt(0) throws.
        int readToPos = 0;
        int i = -1;
        while ((i = input.read()) != -1) {
            // Each byte maps to the char with the same value, 0 to 255, with no charset decoding.
            char c = (char) i;
            readBuf.append(c);
            
            if (c == readTo.charAt(readToPos)) {
                readToPos++;
            }
            else {
                readToPos = 0;
                if (c == readTo.charAt(readToPos)) {
                    readToPos++;
                }
            }
            
            if (readToPos == readTo.length()) {
                break;
            }
        }
        
        // Checked again because the loop also ends at end of stream; then nothing is stripped and
        // the partial text is returned as it is.
        if (readToPos == readTo.length()) {
            // remove the read-to string from the read buffer
            result = readBuf.substring(0, readBuf.length() - readTo.length());
        }
        else {
            result = readBuf.toString();
        }
        
        return result;
    }
}
