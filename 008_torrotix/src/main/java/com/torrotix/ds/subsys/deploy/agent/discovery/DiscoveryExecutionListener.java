/*
 * Updates the stored DiscoveryExecutionRecord whenever an agent discovery command succeeds, fails,
 * is cancelled or is acknowledged. Each callback begins a transaction, switches the current user
 * to the system user, loads the record by the command or dialogue id, changes its status or acked
 * flag, resets the user to nobody, and commits. Errors are logged and swallowed, and the
 * transaction's end() runs in every case. The resource id and command name feed the log messages
 * and are attached to outgoing commands through addStateToAgentCommand.
 */
package com.torrotix.ds.subsys.deploy.agent.discovery;

import com.torrotix.air.devilfish.common.SaDialogue;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommand;
import com.torrotix.ds.subsys.deploy.agent.comm.PluginExecutionListenerAdapter;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.UUID;

import org.apache.log4j.Logger;

public abstract class DiscoveryExecutionListener extends PluginExecutionListenerAdapter {
    private static final long serialVersionUID = 1199564517323087649L;
    private static Logger log = Logger.getLogger(DiscoveryExecutionListener.class);

    /**
     * Set only by the constructors and read-only afterwards.
     */
    private UUID resourceId;
    private String commandName;
    
    /**
     * The record's resource and command must be non-null, or this constructor throws.
     */
    public DiscoveryExecutionListener(DiscoveryExecutionRecord record) {
        resourceId = record.getResource().getId();
        commandName = record.getCommand().getName();
    }
    
    public DiscoveryExecutionListener(UUID resourceId, String commandName) {
        this.resourceId = resourceId;
        this.commandName = commandName;
    }

    public UUID getResourceId() {
        return resourceId;
    }

    public String getCommandName() {
        return commandName;
    }

    /**
     * @see com.torrotix.ds.subsys.deploy.agent.comm.PluginExecutionListenerAdapter#commandSucceeded(com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommand)
     */
    @Override
    public void commandSucceeded(AgentCommand cmd) {
        TxManager txman = UDTxManagerLookup.get();
        // begin() sits outside the try block, so a failure here propagates to the caller and skips
        // end().
        txman.begin();
        try {
            // The inner finally resets the user even when the lookup fails, so the system identity
            // does not outlive the update; it is reset to nobody, not to any earlier user.
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                DiscoveryExecutionRecordFactory recordFactory = getDiscoveryExecutionRecordFactory();
                DiscoveryExecutionRecord record =
                        recordFactory.getExecutionRecordForId(cmd.getId());
                record.setStatus(DiscoveryExecutionRecord.DiscoveryExecutionStatus.SUCCESS);
            } finally {
                UserLookup.setUser(UserLookup.getNobodyUser());
            }
            // Commit is reached only when no exception occurred; otherwise only end() runs.
            txman.commit();
        } catch (Throwable e) {
            log.error("Error completing discovery task", e);
        } finally {
            txman.end();
        }
    }
    
    @Override
    public void commandFailed(AgentCommand cmd) {
        // Logged before the transaction, so the failure is reported even if the status update
        // fails.
        log.error("Error running discovery on resource " + resourceId
                + " for command " + commandName + ". Check the log of the agent"
                + " for more information.");
        
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                DiscoveryExecutionRecordFactory recordFactory = getDiscoveryExecutionRecordFactory();
                DiscoveryExecutionRecord record =
                        recordFactory.getExecutionRecordForId(cmd.getId());
                record.setStatus(DiscoveryExecutionRecord.DiscoveryExecutionStatus.FAILURE);
            } finally {
                UserLookup.setUser(UserLookup.getNobodyUser());
            }
            txman.commit();
        } catch (Throwable e) {
            log.error("Error failing discovery task", e);
        } finally {
            txman.end();
        }
    }
    
    @Override
    public void commandCanceled(AgentCommand cmd) {
        // A cancellation is logged at error level, the same as a failure.
        log.error("Discovery step for resource " + resourceId + " and command " + commandName
                + " was cancelled.");
        
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                DiscoveryExecutionRecordFactory recordFactory = getDiscoveryExecutionRecordFactory();
                DiscoveryExecutionRecord record =
                        recordFactory.getExecutionRecordForId(cmd.getId());
                record.setStatus(DiscoveryExecutionRecord.DiscoveryExecutionStatus.CANCELLED);
            } finally {
                UserLookup.setUser(UserLookup.getNobodyUser());
            }
            txman.commit();
        } catch (Throwable e) {
            log.error("Error cancelling discovery task", e);
        } finally {
            txman.end();
        }
    }
    @Override
    public void addStateToAgentCommand(AgentCommand cmd) {
        // Stamps the outgoing command with this listener's resource id.
        cmd.setResourceId(resourceId);
    }
    
    public void pluginCommandExecAckReceived(SaDialogue dialogue) {
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                UUID dialogueId = dialogue.getDialogueId();
                DiscoveryExecutionRecordFactory recordFactory = getDiscoveryExecutionRecordFactory();
                DiscoveryExecutionRecord record =
                        recordFactory.getExecutionRecordForId(dialogueId);
                if (log.isDebugEnabled()) {
                    log.debug("DiscoveryExecutionRecord " + record.getId() + " was acked.");
                }
                // Only the acked flag changes; the status is left as it is.
                record.setAcked(true);
            } finally {
                UserLookup.setUser(UserLookup.getNobodyUser());
            }
            txman.commit();
        } catch (Throwable e) {
            log.error("Error acknowledging receipt of discovery task by agent", e);
        } finally {
            txman.end();
        }
    }
    
    private DiscoveryExecutionRecordFactory getDiscoveryExecutionRecordFactory() {
        return FactoryLookup.getDiscoveryExecutionRecordFactory();
    }
}
