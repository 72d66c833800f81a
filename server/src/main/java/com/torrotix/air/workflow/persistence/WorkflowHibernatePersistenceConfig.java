package com.torrotix.air.workflow.persistence;

import org.hibernate.cfg.Configuration;

/**
 * Adds the workflow runtime's persistent classes to a Hibernate configuration. The runtime keeps
 * its workflows, tasks and graphs in the stores it is given; the stores of this server
 * (NoTraceWorkflowRuntimeStore and {@link InMemoryActivityGraphPersistenceService}) hold them in
 * memory, so no class is mapped.
 */
public class WorkflowHibernatePersistenceConfig {

    public void configurePersistentClasses(Configuration configuration) {
    }
}
