package com.torrotix.ubuild.dashboard.myactivity;

import com.torrotix.integration.origami.commons.util.query.QueryFilter;
import com.torrotix.integration.origami.commons.util.query.QueryResult;
import com.torrotix.ubuild.dashboard.Page;
import com.torrotix.ubuild.dashboard.PageQueryResult;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.persistence.GenericNonPersistentDelegate;
import com.torrotix.ubuild.persistence.UnitOfWork;

/**
 * Singleton entry point. Each method wraps a DAO call in a GenericNonPersistentDelegate and runs
 * it through the current UnitOfWork.
 */
public class MyActivityFactory {

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final MyActivityFactory instance = new MyActivityFactory();

    public static MyActivityFactory getInstance() {
        return MyActivityFactory.instance;
    }

    private MyActivityFactory() {
    }

    /**
     * A null page is rejected here, before a delegate is built. The parameter type array must list
     * Page and primitive boolean to match the DAO method named in the delegate.
     */
    public PageQueryResult getMyActivity(Page page) throws PersistenceException {
        if (page == null) {
            throw new NullPointerException("page");
        }

        // Get the current unit of work
        UnitOfWork uow = UnitOfWork.getCurrent();

        // Pass a delegate to UoW to get invoked on execute
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(MyActivity.class,
                "getMyActivity", new Class<?>[] {Page.class, boolean.class},
                page, Boolean.FALSE);

        // Get the result
        return (PageQueryResult) uow.executeDelegate(delegate);
    }

    /**
     * There is no null check on filter. workflowId is declared as Long.class, and a null value
     * fails later, when the DAO unboxes it. The cast of the delegate result is unchecked.
     */
    public QueryResult<MyActivity> getMyActivityWithFilter(QueryFilter filter, Long workflowId)
            throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();

        // Pass a delegate to UoW to get invoked on execute
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(MyActivity.class, "getMyActivityWithFilter",
            new Class<?>[] {QueryFilter.class, Long.class}, filter, workflowId);

        // Get the result
        QueryResult<MyActivity> result = (QueryResult<MyActivity>) UnitOfWork.getCurrent().executeDelegate(delegate);

        return result;
    }


    /**
     * Same as getMyActivity, but passes Boolean.TRUE so the preflight statement is used.
     */
    public PageQueryResult getMyPreflightActivity(Page page) throws PersistenceException {
        if (page == null) {
            throw new NullPointerException("page");
        }

        // Get the current unit of work
        UnitOfWork uow = UnitOfWork.getCurrent();

        // Pass a delegate to UoW to get invoked on execute
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(MyActivity.class,
                "getMyActivity", new Class<?>[] {Page.class, boolean.class},
                page, Boolean.TRUE);

        // Get the result
        return (PageQueryResult) uow.executeDelegate(delegate);
    }

    /**
     * The type array lists long.class to match the DAO's primitive parameter, while the value
     * itself is passed boxed.
     */
    public PageQueryResult getMyActivityForProject(Page page, long projectId) throws PersistenceException {
        if (page == null) {
            throw new NullPointerException("page");
        }

        // Get the current unit of work
        UnitOfWork uow = UnitOfWork.getCurrent();

        // Pass a delegate to UoW to get invoked on execute
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(MyActivity.class,
                "getMyActivityForProject", new Class<?>[] {Page.class, long.class, boolean.class},
                page, new Long(projectId), Boolean.FALSE);

        // Get the result
        return (PageQueryResult) uow.executeDelegate(delegate);
    }

    /**
     * Preflight variant of getMyActivityForProject. Only the trailing flag differs.
     */
    public PageQueryResult getMyPreflightActivityForProject(Page page, long projectId) throws PersistenceException {
        if (page == null) {
            throw new NullPointerException("page");
        }

        // Get the current unit of work
        UnitOfWork uow = UnitOfWork.getCurrent();

        // Pass a delegate to UoW to get invoked on execute
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(MyActivity.class,
                "getMyActivityForProject", new Class<?>[] {Page.class, long.class, boolean.class},
                page, new Long(projectId), Boolean.TRUE);

        // Get the result
        return (PageQueryResult) uow.executeDelegate(delegate);
    }

    /**
     * Same delegate shape as the project variant, naming getMyActivityForWorkflow instead.
     */
    public PageQueryResult getMyActivityForWorkflow(Page page, long workflowId) throws PersistenceException {
        if (page == null) {
            throw new NullPointerException("page");
        }

        // Get the current unit of work
        UnitOfWork uow = UnitOfWork.getCurrent();

        // Pass a delegate to UoW to get invoked on execute
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(MyActivity.class,
                "getMyActivityForWorkflow", new Class<?>[] {Page.class, long.class, boolean.class},
                page, new Long(workflowId), Boolean.FALSE);

        // Get the result
        return (PageQueryResult) uow.executeDelegate(delegate);
    }

    /**
     * Preflight variant of getMyActivityForWorkflow, passing Boolean.TRUE.
     */
    public PageQueryResult getMyPreflightActivityForWorkflow(Page page, long workflowId) throws PersistenceException {
        if (page == null) {
            throw new NullPointerException("page");
        }

        // Get the current unit of work
        UnitOfWork uow = UnitOfWork.getCurrent();

        // Pass a delegate to UoW to get invoked on execute
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(MyActivity.class,
                "getMyActivityForWorkflow", new Class<?>[] {Page.class, long.class, boolean.class},
                page, new Long(workflowId), Boolean.TRUE);

        // Get the result
        return (PageQueryResult) uow.executeDelegate(delegate);
    }
}
