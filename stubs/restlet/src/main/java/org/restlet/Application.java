/*
 * Stands in for the Restlet library (org.restlet), which no registry here serves: only the members
 * the web application calls.
 */
package org.restlet;

/** An application: its root Restlet, made once by {@link #createRoot()}, handles every call. */
public abstract class Application extends Restlet {
    private Restlet root;

    public abstract Restlet createRoot();

    @Override
    public void handle(Request request, Response response) {
        Restlet r;
        synchronized (this) {
            if (root == null) {
                root = createRoot();
            }
            r = root;
        }
        r.handle(request, response);
    }
}
