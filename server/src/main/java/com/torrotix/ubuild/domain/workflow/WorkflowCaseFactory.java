/*
 * Gives callers WorkflowCase lookups without SQL: each method takes the unit of work from
 * UnitOfWork.getCurrent(). It then either asks that unit of work to restore by id or class, or
 * hands it a delegate that names a WorkflowCaseDaoSql finder with its parameter types and
 * arguments. Overloads that take domain objects wrap them in a Handle and forward to the handle
 * versions. The method names and type arrays in the delegates must match the DAO signatures
 * exactly.
 */
package com.torrotix.ubuild.domain.workflow;

import com.google.inject.Inject;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.persistent.Factory;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.persistence.GenericDelegate;
import com.torrotix.ubuild.persistence.UnitOfWork;

public class WorkflowCaseFactory
extends Factory {
    /**
     * Shared instance returned by getInstance; the constructor is protected, so code outside the
     * package and its subclasses reaches the factory through getInstance.
     */
    @Inject 
    private static WorkflowCaseFactory instance = new WorkflowCaseFactory();
    public static WorkflowCaseFactory getInstance() {
        return instance;
    }
    
    protected WorkflowCaseFactory() {
        super();
    }
    
    /**
     * 
     * @param id
     * @return a WorkflowCase corresponding to the requested ID
     * @throws PersistenceException
     */
    public WorkflowCase restore(Long id)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        WorkflowCase result = 
           scope.restore(WorkflowCase.class, id);
        return result;
    } //restore
    
    /**
     * 
     * @return an array of all WorkflowCases.
     * @throws PersistenceException
     */
    public WorkflowCase[] restoreAll()
    throws PersistenceException {
        // The unit of work returns Persistent[], and each element is cast while it is copied into
        // a typed WorkflowCase[]. An element that is not a WorkflowCase throws ClassCastException,
        // and an empty result gives an empty array.
        UnitOfWork scope = UnitOfWork.getCurrent();
        WorkflowCase[] result = null;
        Persistent[] temp = scope.restoreAll(WorkflowCase.class);
        WorkflowCase workflowCase = null;
        result = new WorkflowCase[temp.length];
        for (int i = 0; i < temp.length; i++) {
            workflowCase = (WorkflowCase) temp[i];
            result[i] = workflowCase;
        }
        return result;
    } //restoreAll
    
    public WorkflowCase[] restoreAllForProject(Project project)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        WorkflowCase[] result = null;
        // Start 0 and count Integer.MAX_VALUE request the whole range; the name and the Handle,
        // int, int types match WorkflowCaseDaoSql.restoreAllForProject.
        GenericDelegate delegate = new GenericDelegate(WorkflowCase.class,
                "restoreAllForProject", new Class[] { Handle.class, int.class, int.class },
                Handle.valueOf(project), Integer.valueOf(0), Integer.valueOf(Integer.MAX_VALUE));
        result = (WorkflowCase[]) scope.executeDelegate(delegate);
        return result;
    }
    
    public WorkflowCase[] restoreAllForWorkflow(Workflow workflow)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        WorkflowCase[] result = null;
        // Same full-range request as restoreAllForProject, aimed at the DAO's
        // restoreAllForWorkflow(Handle, int, int).
        GenericDelegate delegate = new GenericDelegate(WorkflowCase.class,
                "restoreAllForWorkflow", new Class[] { Handle.class, int.class, int.class },
                Handle.valueOf(workflow), Integer.valueOf(0), Integer.valueOf(Integer.MAX_VALUE));
        result = (WorkflowCase[]) scope.executeDelegate(delegate);
        return result;
    }

    /**
     * status must not be null, because its name is taken here; the DAO receives only that string.
     */
    public WorkflowCase[] restoreAllForStatus(WorkflowStatusEnum status)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        WorkflowCase[] result = null;
        GenericDelegate delegate = new GenericDelegate(WorkflowCase.class, "restoreAllForStatus",
                new Class[] { String.class }, status.getName());
        result = (WorkflowCase[]) scope.executeDelegate(delegate);
        return result;
    }
    
    public WorkflowCase restoreOriginatingForBuildLife(BuildLife buildLife) 
    throws PersistenceException {
        return restoreOriginatingForBuildLife(new Handle(buildLife));
    }
    
    public WorkflowCase restoreOriginatingForBuildLife(Handle buildLife)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        WorkflowCase result = null;
        GenericDelegate delegate = new GenericDelegate(WorkflowCase.class, 
                "restoreOriginatingForBuildLife", new Class[] { Handle.class }, buildLife);
        result = (WorkflowCase) scope.executeDelegate(delegate);
        return result;
    }

    /**
     * With no range, null is passed for start and count, which the Integer parameters of the
     * build-life delegate allow.
     */
    public WorkflowCase[] restoreArrayForBuildLife(BuildLife buildLife)
    throws PersistenceException {
        return restoreArrayForBuildLife(new Handle(buildLife), null, null);
    }
    
    public WorkflowCase[] restoreArrayForBuildLife(BuildLife buildLife, Integer start, Integer count)
    throws PersistenceException {
        return restoreArrayForBuildLife(new Handle(buildLife), start, count);
    }
    
    /**
     * Uses a dedicated delegate class instead of GenericDelegate; the caller's start and count
     * pass through to the DAO unchanged.
     */
    public WorkflowCase[] restoreArrayForBuildLife(Handle handle, Integer start, Integer count)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        WorkflowCase[] result = null;
        WorkflowCaseRestoreArrayForBuildLifeDelegate delegate = 
            new WorkflowCaseRestoreArrayForBuildLifeDelegate(handle, start, count);
        result = (WorkflowCase[]) scope.executeDelegate(delegate);
        return result;
    }
    
    public WorkflowCase[] restoreArrayForProject(Project project, int start, int count)
    throws PersistenceException {
        return restoreArrayForProject(new Handle(project), start, count);
    }
    
    /**
     * Like the build-life variant, but with primitive start and count, so a range must always be
     * given.
     */
    public WorkflowCase[] restoreArrayForProject(Handle handle, int start, int count)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        WorkflowCase[] result = null;
        WorkflowCaseRestoreArrayForProjectDelegate delegate = 
            new WorkflowCaseRestoreArrayForProjectDelegate(handle, start, count);
        result = (WorkflowCase[]) scope.executeDelegate(delegate);
        return result;
    }

    public WorkflowCase restoreForBuildRequest(BuildRequest request)
    throws PersistenceException {
        return restoreForBuildRequest(new Handle(request));
    }
    
    /**
     * Returns the single case for the request, or whatever the DAO's single-row query yields when
     * none matches.
     */
    public WorkflowCase restoreForBuildRequest(Handle requestHandle)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        GenericDelegate delegate = new GenericDelegate(WorkflowCase.class, 
                "restoreForBuildRequest", new Class[] { Handle.class }, requestHandle);
        return (WorkflowCase) scope.executeDelegate(delegate);
    }
} //WorkflowCaseFactory
