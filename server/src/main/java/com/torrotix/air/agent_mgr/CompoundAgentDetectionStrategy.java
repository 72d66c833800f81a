/*
 * Fans one detector interface out to several child strategies in the order given, and hands each
 * of them the same manager.
 */
package com.torrotix.air.agent_mgr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class CompoundAgentDetectionStrategy implements AgentDetectionStrategy {
    static Logger log = Logger.getLogger(CompoundAgentDetectionStrategy.class);
    
    final List<AgentDetectionStrategy> strategyList;

    /**
     * Copies the varargs into a list, so later changes to the passed array do not affect the
     * children.
     */
    public CompoundAgentDetectionStrategy(AgentDetectionStrategy... strategies) {
        this.strategyList = new ArrayList<AgentDetectionStrategy>();
        Collections.addAll(strategyList, strategies);
    }

    @Override
    public void setAgentManager(AgentManager agentManager) {
        for (AgentDetectionStrategy strategy : strategyList) {
            strategy.setAgentManager(agentManager);
        }
    }

    /**
     * Every child is attempted even after a failure. Failures are logged, and only the last one is
     * rethrown once all children have been tried, so earlier errors appear only in the log.
     */
    @Override
    public void start() throws Exception {
        Exception lastException = null;
        for (AgentDetectionStrategy strategy : strategyList) {
            try {
                strategy.start();
            } 
            catch (Exception e) {
                log.error("Error starting child agent detection strategy.", e);
                lastException = e;
            }
        }
        if (lastException != null) {
            throw lastException;
        }
    }

    @Override
    public void stop() {
        for (AgentDetectionStrategy strategy : strategyList) {
            strategy.stop();
        }
    }
}
