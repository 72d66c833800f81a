package com.torrotix.codestation2.server.locking;

import com.torrotix.commons.locking.LockAcquirer;

import java.io.Serializable;
import java.util.UUID;

/**
 * The holder of build life locks taken for one artifact store client. Acquirers with the same
 * client id are the same holder.
 */
public class CodestationClientAcquirer
implements LockAcquirer, Serializable {
    private static final long serialVersionUID = 1L;

    private final UUID clientId;

    public CodestationClientAcquirer(final UUID clientId) {
        this.clientId = clientId;
    }

    public UUID getClientId() {
        return this.clientId;
    }

    public int hashCode() {
        return clientId.hashCode();
    }

    public boolean equals(final Object obj) {
        return obj instanceof CodestationClientAcquirer
            && clientId.equals(((CodestationClientAcquirer) obj).clientId);
    }

    public String toString() {
        return "CodestationClient:" + clientId;
    }
}
