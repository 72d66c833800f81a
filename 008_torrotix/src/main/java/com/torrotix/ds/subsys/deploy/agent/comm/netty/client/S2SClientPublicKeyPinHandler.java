/*
 * Checks a peer server's TLS certificate against the public key pin stored for that server ID. The
 * base class calls startPinCheck with a promise. This handler keeps the promise and passes itself
 * to the database operator together with the channel's event loop. The operator then drives
 * transaction, followed by transactionSuccess or transactionFailure, and those callbacks settle
 * the promise. The result is true only when the server is known and its pin matches the peer
 * certificate.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.client;

import java.util.Objects;

import com.torrotix.air.devilfish.agentcomm.PublicKeyPinHandlerBase;
import com.torrotix.air.devilfish.agentcomm.PublicKeyPinHelper;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.ds.persistence.database.DBOperation;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.subsys.deploy.server.Server;
import com.torrotix.ds.subsys.deploy.server.ServerFactory;

import io.netty.channel.ChannelHandlerContext;
import io.netty.util.concurrent.Promise;

import org.apache.log4j.Logger;

/**
 * Handles public key verification of server to server client connections.
 */
public class S2SClientPublicKeyPinHandler extends PublicKeyPinHandlerBase
        implements DBOperation {
    private static final Logger log = Logger.getLogger(
        S2SClientPublicKeyPinHandler.class);
        
    private final ServerFactory serverFactory;
    private final UserLookupWrapper userLookup;
    private final DBOperator dbOperator;
    private final ServerId peerServerId;
    /**
     * Written by transaction and read by transactionSuccess; it stays false unless a matching pin
     * is found.
     */
    private boolean publicKeyValid;
    private Promise<Boolean> pinCheckPromise;

    public S2SClientPublicKeyPinHandler(ServerFactory serverFactory,
            UserLookupWrapper userLookup, DBOperator dbOperator,
            ServerId peerServerId) {
        super("SSL");
        Objects.requireNonNull(serverFactory);
        Objects.requireNonNull(userLookup);
        Objects.requireNonNull(dbOperator);
        Objects.requireNonNull(peerServerId);

        this.serverFactory = serverFactory;
        this.userLookup = userLookup;
        this.dbOperator = dbOperator;
        this.peerServerId = peerServerId;
    }

    /**
     * Kicks off the public key fingerprint verification and registers a
     * {@link Promise} for the result.
     *
     * @param ctx the channel handler context for the connection
     * @param promise the promise to be resolved or rejected when the
     *     fingerprint verification is complete
     */
    @Override
    protected void startPinCheck(ChannelHandlerContext ctx,
            Promise<Boolean> promise) {
        // Stored before the operator runs, because the transaction callbacks need it to settle the
        // result.
        this.pinCheckPromise = promise;

        // Start the public key fingerprint verification in a database
        // transaction
        dbOperator.run(ctx.channel().eventLoop(), this);
    }

    @Override
    public void transaction(TxContext context) throws Exception {
        // The lookup runs as the system user. The finally block sets the user back to null even if
        // the lookup or pin check throws.
        userLookup.setUser(userLookup.getSystemUser());
        try {
            Server server = serverFactory.getServerForServerId(peerServerId);
            // An unknown server ID is not an error here: the promise later succeeds with false
            // rather than failing.
            if (server == null) {
                log.error("Server identity does not match known server:"
                    + " serverId=" + peerServerId);
                publicKeyValid = false;
            } else {
                var helper = new PublicKeyPinHelper(
                    server.getServerPublicKeyPin());
                publicKeyValid = helper.checkPinnedPublicKey(
                    getPeerCertificate());
            }
        } finally {
            userLookup.setUser(null);
        }
    }

    @Override
    public void transactionSuccess() throws Exception {
        // Completes the check with the boolean recorded during the transaction.
        pinCheckPromise.setSuccess(publicKeyValid);
    }

    @Override
    public void transactionFailure(Throwable cause) {
        // When the operator reports failure, the promise fails with that cause instead of
        // completing with false.
        pinCheckPromise.setFailure(cause);
    }
}
