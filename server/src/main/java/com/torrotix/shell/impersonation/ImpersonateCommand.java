package com.torrotix.shell.impersonation;

import com.torrotix.process.NativeProcess;

import java.io.IOException;

/**
 * A command that runs as the user of an {@link ImpersonationToken}.
 */
public interface ImpersonateCommand {

    /**
     * Starts the command as the impersonated user.
     *
     * @return the started process
     * @throws IOException if the command cannot start
     */
    NativeProcess execute() throws IOException;
}
