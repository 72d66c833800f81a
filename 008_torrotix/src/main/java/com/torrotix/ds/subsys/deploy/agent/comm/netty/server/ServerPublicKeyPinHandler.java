/*
 * Decides, per connection, whether the peer certificate's public key matches the pin stored for
 * its identity. startPinCheck derives a server id or agent id from the peer identity. It either
 * fails at once when neither exists, or hands itself to the DBOperator as a DBOperation whose
 * transaction, transactionSuccess, transactionFailure and retryOnFailure callbacks carry the
 * check. The result is delivered by completing the promise given to startPinCheck, and on success
 * the peer's ids are stored as channel attributes. The fields carry state between these callbacks,
 * so one instance serves one channel.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.PublicKeyPinHandlerBase;
import com.torrotix.air.devilfish.agentcomm.PublicKeyPinHelper;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.ds.persistence.database.DBOperation;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.KnownServer;
import com.torrotix.ds.subsys.deploy.agent.comm.KnownServerSet;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.AttrHelper;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.CertIdentityHelper;
import com.torrotix.ds.subsys.deploy.server.Server;
import com.torrotix.ds.subsys.deploy.server.ServerFactory;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.concurrent.Promise;

import java.net.URI;
import java.security.cert.CertificateException;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.hibernate.exception.ConstraintViolationException;

/**
 * Checks the public key of a connecting server or agent against the pin
 * stored in the database, creating unknown agents on first contact.
 */
public class ServerPublicKeyPinHandler extends PublicKeyPinHandlerBase implements DBOperation {
    private static final Logger log = Logger.getLogger(ServerPublicKeyPinHandler.class);

    private final ServerFactory serverFactory;
    private final AgentFactory agentFactory;
    private final DBOperator dbOperator;
    private final CertIdentityHelper certIdentityHelper;
    private final KnownServerSet knownServerSet;
    private final UserLookupWrapper userLookup;
    private final AttrHelper attrHelper;

    /**
     * Completed either directly in startPinCheck, or later by transactionSuccess or
     * transactionFailure.
     */
    private Promise<Boolean> pinCheckPromise;
    private boolean publicKeyValid;
    private ServerId peerServerId;
    private AgentId peerAgentId;
    private URI peerServerUri;
    private boolean createdAgent;


    public ServerPublicKeyPinHandler(ServerFactory serverFactory,
                                AgentFactory agentFactory,
                                DBOperator dbOperator,
                                CertIdentityHelper certIdentityHelper,
                                KnownServerSet knownServerSet,
                                UserLookupWrapper userLookup,
                                AttrHelper attrHelper) {
        // "SSL" matches the name ServerChannelInitializer gives the TLS handler.
        super("SSL");

        this.serverFactory = Objects.requireNonNull(serverFactory);
        this.agentFactory = Objects.requireNonNull(agentFactory);
        this.dbOperator = Objects.requireNonNull(dbOperator);
        this.certIdentityHelper = Objects.requireNonNull(certIdentityHelper);
        this.knownServerSet = Objects.requireNonNull(knownServerSet);
        this.userLookup = Objects.requireNonNull(userLookup);
        this.attrHelper = Objects.requireNonNull(attrHelper);
    }


    /**
     * When the certificate yields both ids, both are stored, but transaction and
     * transactionSuccess test the server id first, so such a peer is treated as a server.
     */
    protected void startPinCheck(ChannelHandlerContext ctx, Promise<Boolean> promise) {
        pinCheckPromise = promise;

        // set up
        peerServerId = certIdentityHelper.getServerId(getPeerIdentity());
        peerAgentId = certIdentityHelper.getAgentId(getPeerIdentity());

        // if no server or agent id then the check fails
        if ((peerServerId == null) && (peerAgentId == null)) {
            pinCheckPromise.setSuccess(false);
        }
        // start db operation
        else {
            // The channel's event loop is passed along with this operation, and the promise stays
            // pending until one of the transaction callbacks completes it.
            dbOperator.run(ctx.channel().eventLoop(), this);
        }
    }


    @Override
    public void transaction(TxContext context) throws Exception {
        // Reset at the start of each attempt, so retryOnFailure only sees an agent created by the
        // attempt that failed.
        createdAgent = false;

        // set user to system user
        userLookup.setUser(userLookup.getSystemUser());
        try {
            // check pins based on the client type
            if (peerServerId != null) {
                checkPinnedServerPublicKey();
            }
            else if (peerAgentId != null) {
                checkPinnedAgentPublicKey();
            }
            else {
                // Not reached through startPinCheck, which starts the operation only when at least
                // one id is set.
                throw new RuntimeException("BUG: no valid client ID in pin check transaction");
            }
        }
        // make sure to unset the user
        finally {
            userLookup.setUser(null);
        }
    }


    /**
     * Channel attributes and known-server bookkeeping happen only for a valid key. The promise is
     * completed with publicKeyValid in both cases, so a pin mismatch yields false rather than a
     * failure.
     */
    @Override
    public void transactionSuccess() throws Exception {
        // update the channels and session map
        if (publicKeyValid) {
            ChannelHandlerContext ctx = getChannelHandlerContext();
            Channel ch = ctx.channel();

            // add additional server info to the channel
            if (peerServerId != null) {
                attrHelper.setServerId(ch, peerServerId);
                attrHelper.setRemoteId(ch, peerServerId);

                // keep a list of known servers
                if (!knownServerSet.isKnownServer(peerServerId)) {
                    log.info(String.format("New server connected: id=%s uri=%s",
                                           peerServerId, peerServerUri));

                    knownServerSet.addKnownServer(new KnownServer(peerServerId, peerServerUri));
                }
            }
            else if (peerAgentId != null) {
                attrHelper.setAgentId(ch, peerAgentId);
                attrHelper.setRemoteId(ch, peerAgentId);
            }
            else {
                throw new RuntimeException("BUG: no valid client ID after pin check transaction");
            }
        }

        // complete the promise
        pinCheckPromise.setSuccess(publicKeyValid);
    }


    @Override
    public void transactionFailure(Throwable cause) {
        // Any transaction error that is not retried ends the check as a failed promise.
        pinCheckPromise.setFailure(cause);
    }


    @Override
    public boolean retryOnFailure(Throwable cause) {
        // a transaction may be invalidated due to the creation of the agent.
        // retry the operation
        if ((cause instanceof ConstraintViolationException) && createdAgent) {
            return true;
        }

        return DBOperation.super.retryOnFailure(cause);
    }


    /**
     * An id with no matching server record fails the check. Otherwise the peer certificate is
     * compared with that server's client public-key pin, and the server URI is kept only when it
     * matches.
     */
    private void checkPinnedServerPublicKey() throws CertificateException {
        Server server = serverFactory.getServerForServerId(peerServerId);
        if (server == null) {
            log.error("Server identity does not match known server: serverId="
                                    + peerServerId);
            publicKeyValid = false;
            return;
        }

        PublicKeyPinHelper helper = new PublicKeyPinHelper(server.getClientPublicKeyPin());
        publicKeyValid = helper.checkPinnedPublicKey(getPeerCertificate());

        // save off the uri
        if (publicKeyValid) {
            peerServerUri = server.getUri();
        }
    }


    /**
     * Unlike servers, unknown agents are created on first contact; for example, endpoint id e1
     * creates an agent named agent-e1 with endpoint e1. The helper built from the agent then
     * passes the certificate to checkOrSetPinnedPublicKeyAndCertificate, whose result sets
     * publicKeyValid.
     */
    private void checkPinnedAgentPublicKey() throws CertificateException {
        // look up the agent
        Agent agent = agentFactory.getAgentForAgentId(peerAgentId);

        // the agent doesn't exist yet - create it
        if (agent == null) {
            String endpointId = peerAgentId.getEndpointId();

            log.info("Found a new agent with endpoint " + endpointId);
            agent = agentFactory.createAgent("agent-" + endpointId, endpointId);

            createdAgent = true;
        }

        // check the public key
        PublicKeyPinHelper helper = new PublicKeyPinHelper(agent);
        publicKeyValid = helper.checkOrSetPinnedPublicKeyAndCertificate(getPeerCertificate());
    }
}
