/*
 * Checked exception carrying an optional message and cause through the four usual Exception
 * constructor forms; being checked, callers must catch or declare it.
 */
package com.torrotix.ubuild.services.agent;

public class RequiredAgentOfflineException extends Exception
{
    private static final long serialVersionUID = 3219195521109654807L;

    
    public RequiredAgentOfflineException() { }
    
    
    public RequiredAgentOfflineException(String message) {
        super(message);
    }
    
    
    public RequiredAgentOfflineException(Throwable cause) {
        super(cause);
    }
    

    public RequiredAgentOfflineException(String message, Throwable cause) {
        super(message, cause);
    }
}
