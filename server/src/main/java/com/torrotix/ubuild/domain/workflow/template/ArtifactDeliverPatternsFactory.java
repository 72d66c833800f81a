/*
 * Loads ArtifactDeliverPatterns through the current UnitOfWork rather than through the DAO
 * directly. Single-object and full loads use the unit of work's own restore calls. The two
 * filtered loads hand it a GenericDelegate that names a DAO method by string, so those names and
 * parameter types must stay in step with ArtifactDeliverPatternsDaoSql.
 */
package com.torrotix.ubuild.domain.workflow.template;

import com.torrotix.ubuild.domain.artifacts.ArtifactSet;
import com.torrotix.ubuild.domain.persistent.Factory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.persistence.GenericDelegate;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.util.Arrays;

public class ArtifactDeliverPatternsFactory extends Factory {
    /**
     * Shared instance returned by getInstance; the package-private constructor still lets classes
     * in this package create others.
     */
    private static ArtifactDeliverPatternsFactory instance = new ArtifactDeliverPatternsFactory();

    public static ArtifactDeliverPatternsFactory getInstance() {
        return instance;
    }

    ArtifactDeliverPatternsFactory() {
    }
    
    public ArtifactDeliverPatterns restore(Long id) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        return scope.restore(ArtifactDeliverPatterns.class, id);
    }
    
    public ArtifactDeliverPatterns[] restoreAll() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Persistent[] temp = scope.restoreAll(ArtifactDeliverPatterns.class);

        // Copied into a typed array because the unit of work returns Persistent[].
        ArtifactDeliverPatterns[] result = new ArtifactDeliverPatterns[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);

        // Sorted with Persistent.NameComparator before returning, rather than left in the order
        // the unit of work supplied.
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }
    
    public ArtifactDeliverPatterns[] restoreAllForWorkflowTemplate(WorkflowTemplate workflowTemplate)
            throws PersistenceException {
        ArtifactDeliverPatterns[] result = null;
        // An unsaved template has no id and so cannot have stored patterns; an empty array is
        // returned without touching the unit of work.
        if (workflowTemplate.getId() == null) {
            result = new ArtifactDeliverPatterns[0];
        } else {
            UnitOfWork scope = UnitOfWork.getCurrent();
            // The method name and Class[] must match
            // ArtifactDeliverPatternsDaoSql.restoreAllForWorkflowTemplate(Long); a mismatch only
            // shows up when the delegate runs.
            GenericDelegate delegate = new GenericDelegate(
                    ArtifactDeliverPatterns.class,
                    "restoreAllForWorkflowTemplate",
                    new Class[] { Long.class }, workflowTemplate.getId());
            result = (ArtifactDeliverPatterns[]) scope
                    .executeDelegate(delegate);
        }
        return result;
    }
    
    public ArtifactDeliverPatterns[] restoreAllForArtifactSet(ArtifactSet set)
            throws PersistenceException {
        ArtifactDeliverPatterns[] result = null;
        // Same rule as for templates: a set with a null id yields an empty array and no query.
        if (set.getId() == null) {
            result = new ArtifactDeliverPatterns[0];
        } else {
            UnitOfWork scope = UnitOfWork.getCurrent();
            GenericDelegate delegate = new GenericDelegate(
                    ArtifactDeliverPatterns.class,
                    "restoreAllForArtifactSet",
                    new Class[] { Long.class }, set.getId());
            result = (ArtifactDeliverPatterns[]) scope
                    .executeDelegate(delegate);
        }
        return result;
    }
    
}
