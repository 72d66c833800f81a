package com.torrotix.devilfish.services.method;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * This class implements exception handling for remote method calls.
 * It wraps the exception thrown by the remote method, taking over its
 * stack trace and carrying it as the cause, serialized, so that the
 * client gets the exception.
 */
public class RemoteException
extends Exception {

    private static final long serialVersionUID = 5030868515509335778L;
    
    /*
    *  The serialized Thowable to deserialize.
    */
    private byte[] serializedCause;

    /*
    * The cause, rebuilt from serializedCause after deserialization.
    */    
    private transient Throwable deserializedCause;

    public RemoteException() {
        super();
    }

    /**
     * Wrap the exception that was thrown by the server/other end of a
     * remote method call so that it can be transmitted across the
     * network when returned to the calling client.
     *
     */
    public RemoteException(Throwable t) {
        super(t.getCause() == null ? t.getClass().getName() +
                ": " + t.getMessage() : t.getCause().getMessage());
        Throwable cause = t.getCause();
        if (cause == null) {
            cause = t;
        }
        setStackTrace(cause.getStackTrace());
        deserializedCause = cause;
    }

    public RemoteException(String message) {
        super(message);
    }

    @Override
    public Throwable getCause() {
        return deserializedCause;
    }

    /** Deserializes the Throwable cause during readObject. */
    private void deserializeCause() {
        byte[] data = this.serializedCause;
        if (data != null) {
            try {
                ByteArrayInputStream bain =
                        new ByteArrayInputStream(data);
                ObjectInputStream in =
                        new ObjectInputStream(bain);

                Object obj = in.readObject();
                this.deserializedCause = (Throwable) obj;
            }
            catch (Exception e) {
                //Just be silent and leave the cause null.
            }
        }
    }

    /** Serializes the Throwable cause during writeObject. */
    private void serializeCause() {
        try {
            Throwable cause = this.deserializedCause;
            if (cause != null) {
                ByteArrayOutputStream baout = new ByteArrayOutputStream();
                ObjectOutputStream out = new ObjectOutputStream(baout);
                out.writeObject(cause);
                out.close();
                this.serializedCause = baout.toByteArray();
            }
        }
        catch (Exception e) {
            // Just be silent and leave the cause null.
        }
    }

    private void writeObject(ObjectOutputStream out)
            throws IOException {
        serializeCause();
        out.defaultWriteObject();
    }

    private void readObject(ObjectInputStream in) throws IOException,
            ClassNotFoundException {
        in.defaultReadObject();
        deserializeCause();
    }
}
