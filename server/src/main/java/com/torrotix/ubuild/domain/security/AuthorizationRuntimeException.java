/*
 * An unchecked exception for authorization denials. The three static helpers build a message from
 * the current unit of work's user name and the names of the denied actions. Although they are
 * declared to return the exception, each one throws it, so a call never completes normally.
 */
package com.torrotix.ubuild.domain.security;

import com.torrotix.ubuild.persistence.UnitOfWork;

public class AuthorizationRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public static AuthorizationRuntimeException createExceptionForCurrentUser(UBuildAction action, String resource) {
        // Requires a current UnitOfWork with a user; the user's name appears in the message.
        UBuildUser user = UnitOfWork.getCurrent().getUser();
        throw new AuthorizationRuntimeException("User " + user.getName() + " does not have '"
                + action.getName() + "' to " + resource);
    }

    /**
     * Same message as the two-argument form, without the trailing resource.
     */
    public static AuthorizationRuntimeException createExceptionForCurrentUser(UBuildAction action) {
        UBuildUser user = UnitOfWork.getCurrent().getUser();
        throw new AuthorizationRuntimeException("User " + user.getName() + " does not have '"
                + action.getName() + "'");
    }

    /**
     * For actions named A and B, with a user named u, the message is "User u does not have at
     * least one of 'A' or 'B'". With no actions, it ends after "one of ".
     */
    public static AuthorizationRuntimeException createExceptionForCurrentUser(UBuildAction... actions) {
        UBuildUser user = UnitOfWork.getCurrent().getUser();

        StringBuilder sb = new StringBuilder();
        sb.append("User ").append(user.getName()).append(" does not have at least one of ");

        for (int i = 0; i < actions.length; i++) {
            // Places " or " before every action except the first, so separators appear only
            // between names.
            if (i > 0) {
                sb.append(" or ");
            }
            sb.append("'").append(actions[i].getName()).append("'");
        }

        throw new AuthorizationRuntimeException(sb.toString());
    }

    /**
     * Constructor
     */
    public AuthorizationRuntimeException() {
        super();
    }

    /**
     * Constructor
     * @param message
     */
    public AuthorizationRuntimeException(String message) {
        super(message);
    }

    /**
     * Constructor
     * @param message
     * @param cause
     */
    public AuthorizationRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructor
     * @param cause
     */
    public AuthorizationRuntimeException(Throwable cause) {
        super(cause);
    }

}
