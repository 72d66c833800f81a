package com.torrotix.ubuild.domain;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The InitializationException class is an exception to be thrown when
 * initialization fails. It collects the individual errors that occurred.
 */
public class InitializationException extends Exception {
    /** Serial version UID */
    private static final long serialVersionUID = 2976173722712294699L;

    /**
     * The ErrorInfo class contains a particular piece of information about an
     * error that occurred during initialization.
     */
    public static class ErrorInfo {
        /**
         * Each constructor sets exactly one of message or throwable; file may be null, in which
         * case the "File:" prefix is left out.
         */
        File file = null;        
        String message = null;
        Throwable throwable = null;
      
        ErrorInfo(File file, String message) {
            this.file = file;
            this.message = message;
        }

        ErrorInfo(File file, Throwable throwable) {
            this.file = file;
            this.throwable = throwable;
        }

        /**
         * Prints the information stored by this error to a stream.
         *
         * @param s Stream to print to.
         */
        void printToStackTrace(PrintStream s) {            
            // A message takes precedence over a throwable, and an entry holding neither prints
            // nothing.
            if (message != null) {
                if (file != null) {
                    s.print("File: " + file.getAbsolutePath() + ", ");
                }

                s.println(message);
            }
            else if (throwable != null) {
                if (file != null) {
                    s.print("File: " + file.getAbsolutePath() + ", ");
                }

                // The file prefix has no line break, so it shares a line with the first line of
                // the stack trace.
                throwable.printStackTrace(s);
            }
        }
    }

    /** A list of the error infos contained in this exception. */
    private List errorList = new ArrayList();

    /**
     * Creates a new InitializationException instance.
     */
    public InitializationException() {
        super();
    }

    /** 
     * Creates a new InitializationException with a specified message.
     *
     * @param msg Exception message.
     */
    public InitializationException(String msg) {
        super(msg);
    }

    /** 
     * Creates a new InitializationException with a specified message and throwable.
     *
     * @param msg Exception message.
     * @param t   Exception throwable.
     */
    public InitializationException(String msg, Throwable t) {
        super(msg, t);
    }

    /** 
     * Creates a new InitializationException with a specified throwable.
     *
     * @param t Exception throwable.
     */
    public InitializationException(Throwable t) {
        super(t);
    }

    /**
     * Adds a simple error message to this exception for the given file.
     *
     * @param file    File that is connected to this error message.
     * @param message A description of the error.
     */
    public void addErrorInfo(File file, String message) {
        ErrorInfo info = new ErrorInfo(file, message);
        errorList.add(info);
    }

    /**
     * Adds a throwable to this exception for the given file.
     *
     * @param file      File that is connected to the exception.
     * @param throwable The exception that occurred for this file.
     */
    public void addErrorInfo(File file, Throwable throwable) {
        ErrorInfo info = new ErrorInfo(file, throwable);
        errorList.add(info);
    }

    /**
     * Returns an array of ErrorInfo objects contained by this exception.
     *
     * @return Array of ErrorInfo objects in this exception.
     */
    public ErrorInfo[] getExceptionArray() {
        // The array is sized to the list, so it holds exactly the entries added so far, in
        // insertion order.
        ErrorInfo[] result = new ErrorInfo[errorList.size()];
        errorList.toArray(result);
        return result;
    }

    /**
     * Prints all of the information to a stream.
     *
     * @param s Stream to print to.
     */
    @Override
    public void printStackTrace(PrintStream s) {
        // Holding the stream's lock keeps all entries of this exception together when other
        // threads print to the same stream.
        synchronized (s) {
            super.printStackTrace(s);
            ErrorInfo[] exceptionArray = getExceptionArray();
            for (int i = 0; i < exceptionArray.length; i++) {
                // The exception's own message, cause and stack trace are printed first,
                // followed by the collected entries.
                exceptionArray[i].printToStackTrace(s);
            }
        }
    }
}
