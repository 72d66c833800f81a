package com.torrotix.sshclient;

import com.jcraft.jsch.Session;

public interface Command {
    /**
     * Execute the command on the remote host.
     *
     * @param session The SSH session.
     * @return the exit code from the command.
     * @throws Exception
     */
    int exec(Session session) throws Exception;
}
