/*
 * Singleton lookup service for VanillaJobTrace objects, all run through whatever UnitOfWork is
 * current when a method is called. A lookup by id or for every trace goes straight to the unit of
 * work's restore calls; each filtered query is packed into a delegate object that the unit of work
 * executes, and its untyped result is cast to the expected type. Overloads that take a domain
 * object (Project, Persistent requester, BuildProfile) wrap it in a Handle and forward to the
 * Handle overload, so only the Handle versions build delegates. The two calls that return plain
 * ids or a count use GenericNonPersistentDelegate instead of GenericDelegate.
 */
package com.torrotix.ubuild.domain.jobtrace.vanilla;

import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.jobtrace.JobTraceFactory;
import com.torrotix.ubuild.domain.jobtrace.RestoreArrayForProjectDelegate;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.persistence.GenericDelegate;
import com.torrotix.ubuild.persistence.GenericNonPersistentDelegate;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.services.jobs.JobStatusEnum;

public class VanillaJobTraceFactory extends JobTraceFactory {

    /**
     * Created eagerly when the class loads; the constructor is private, so getInstance() is the
     * only way to reach the factory.
     */
    private static VanillaJobTraceFactory instance = new VanillaJobTraceFactory();
    
    public static VanillaJobTraceFactory getInstance() {
        return instance;
    }
    
    private VanillaJobTraceFactory() {
        
    }
    
    @Override
    public JobTrace restore(Long id) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        VanillaJobTrace result = scope.restore(VanillaJobTrace.class, id);
        
        return result;
    }
    
    /**
     * Copies the Persistent[] from the unit of work into a typed array one element at a time. An
     * empty store gives a zero-length array. The cast throws ClassCastException if any element is
     * not a VanillaJobTrace.
     */
    public VanillaJobTrace[] restoreAll() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        VanillaJobTrace[] result = null;
        Persistent[] temp = scope.restoreAll(VanillaJobTrace.class);
        VanillaJobTrace agent = null;
        
        result = new VanillaJobTrace[temp.length];
        for (int i = 0; i < temp.length; i++) {
            agent = (VanillaJobTrace) temp[i];
            result[i] = agent;
        }
        
        return result;
    }

    /**
     * Only wraps the project in a Handle; start and count pass through unchanged.
     */
    public VanillaJobTrace[] restoreArrayForProject(Project project, int start, int count)
            throws PersistenceException {
        return restoreArrayForProject(new Handle(project), start, count);
    }
    
    public VanillaJobTrace[] restoreArrayForProject(Handle handle, int start, int count)
            throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        VanillaJobTrace[] result = null;
        // The delegate carries the class, the project handle and the start/count window, and its
        // result is cast directly to VanillaJobTrace[].
        RestoreArrayForProjectDelegate delegate = new RestoreArrayForProjectDelegate(VanillaJobTrace.class, handle, start, count);
        result = (VanillaJobTrace[]) scope.executeDelegate(delegate);
        
        return result;
    }
    
    public VanillaJobTrace[] restoreAllForStatus(JobStatusEnum status)
    throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        // The method name and parameter types are passed as plain values, so the compiler does not
        // check them. The string and the Class[] must stay in step with whatever the delegate
        // invokes, and status is passed as the single argument.
        GenericDelegate delegate = new GenericDelegate(VanillaJobTrace.class, "restoreAllForStatus", 
                    new Class[] { JobStatusEnum.class }, status);
        return (VanillaJobTrace[]) uow.executeDelegate(delegate);
    }
    
    /**
     * The requester can be any Persistent; it is turned into a Handle before the query.
     */
    public VanillaJobTrace restoreForRequester(Persistent requester)
        throws PersistenceException {
        return restoreForRequester(new Handle(requester));
    }
    
    public VanillaJobTrace restoreForRequester(Handle handle)
        throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericDelegate delegate = new GenericDelegate(VanillaJobTrace.class, "restoreForRequester", 
                    new Class[] { Handle.class }, handle);
        // This query gives a single trace rather than an array, so the delegate result is cast to
        // VanillaJobTrace.
        return (VanillaJobTrace) uow.executeDelegate(delegate);
    }
    
    public VanillaJobTrace[] restoreAllForRequester(Persistent requester)
        throws PersistenceException {
        return restoreAllForRequester(new Handle(requester));
    }
    
    public VanillaJobTrace[] restoreAllForRequester(Handle handle)
        throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericDelegate delegate = new GenericDelegate(VanillaJobTrace.class, "restoreAllForRequester", 
                    new Class[] { Handle.class }, handle);
        return (VanillaJobTrace[]) uow.executeDelegate(delegate);
    }
    
    /**
     * A null project is passed on as a null handle rather than wrapped. The null start and
     * quantity become null Integer arguments for the delegate.
     */
    public VanillaJobTrace[] restoreAllMiscForProject(Project project) throws PersistenceException {
        return restoreAllMiscForProject((project == null? null : new Handle(project)), null, null);
    }

    public VanillaJobTrace[] restoreAllMiscForProject(Project project, Integer start, Integer quantity) throws PersistenceException {
        return restoreAllMiscForProject((project == null? null : new Handle(project)), start, quantity);
    }

    /**
     * start and quantity are boxed Integers, so null can travel through to the delegate. The
     * Class[] lists three entries, one for each argument that follows.
     */
    public VanillaJobTrace[] restoreAllMiscForProject(Handle projectHandle, Integer start, Integer quantity) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericDelegate delegate =
            new GenericDelegate(VanillaJobTrace.class, "restoreAllMiscForProject",
                    new Class[] { Handle.class, Integer.class, Integer.class }, projectHandle, start, quantity);

        return (VanillaJobTrace[]) uow.executeDelegate(delegate);
    }
    
    /**
     * Asks only for ids, so the result is cast to long[] and the non-persistent delegate is used.
     */
    public long[] getIdsMiscForProject(Project project) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericDelegate delegate = new GenericNonPersistentDelegate(VanillaJobTrace.class, "getIdsMiscForProject", new Class[] { Handle.class }, new Handle(project));
        return (long[]) uow.executeDelegate(delegate);
    }

    public VanillaJobTrace[] restoreAllMisc(Integer start, Integer quantity) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericDelegate delegate =
            new GenericDelegate(VanillaJobTrace.class, "restoreAllMisc",
                    new Class[] { Integer.class, Integer.class }, start, quantity);

        return (VanillaJobTrace[]) uow.executeDelegate(delegate);
    }

    /**
     * The (Handle) cast is required: a bare null would match both the Project and Handle overloads
     * and fail to compile as ambiguous. It sends the same null handle that
     * getAllMiscCountForProject(Project) sends for a null project.
     */
    public Integer getAllMiscCount() throws PersistenceException {
        return getAllMiscCountForProject((Handle) null);
    }

    public Integer getAllMiscCountForProject(Project project) throws PersistenceException {
        return getAllMiscCountForProject(project == null ? null : new Handle(project));
    }

    public Integer getAllMiscCountForProject(Handle projectHandle) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericDelegate delegate =
            new GenericNonPersistentDelegate(VanillaJobTrace.class, "getAllMiscCountForProject", new Class[] { Handle.class }, projectHandle);

        return (Integer) uow.executeDelegate(delegate);
    }


    /**
     * Wraps the profile in a Handle and forwards to the Handle overload.
     */
    public VanillaJobTrace[] restoreAllForProfile(BuildProfile profile) throws PersistenceException {
        return restoreAllForProfile(new Handle(profile));
    }
    
    public VanillaJobTrace[] restoreAllForProfile(Handle profileHandle) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        GenericDelegate delegate = new GenericDelegate(VanillaJobTrace.class, "restoreAllForProfile", 
                    new Class[] { Handle.class }, profileHandle);
        return (VanillaJobTrace[]) uow.executeDelegate(delegate);
    }

}
