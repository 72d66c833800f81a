/*
 * Stands in for the Restlet library (org.restlet), which no registry here serves: only the members
 * the web application calls.
 */
package org.restlet;

/** Something that handles a call. */
public abstract class Restlet {
    private Context context;

    protected Restlet() {
    }

    protected Restlet(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public abstract void handle(Request request, Response response);
}
