/*
 * Persists subscriptions through named SQL statements that are looked up with getStatement,
 * binding parameters by position. Insert, update, delete and the subscribed-object lookups first
 * call assertProjectViewPermission. That method maps the subscribed handle to a project, going
 * through the workflow's project for a Workflow, and asks Authority for PROJECT_VIEW. Restored
 * rows become subscriptions that hold only handles, so the user and subscribed object are resolved
 * later by the domain object. Checked failures are logged and wrapped in PersistenceException,
 * while runtime exceptions pass through unchanged.
 */
package com.torrotix.ubuild.domain.subscription;

import com.torrotix.ubuild.domain.persistent.ConcurrentModificationException;
import com.torrotix.ubuild.domain.persistent.DaoSql;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowFactory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Data Access Object for the domain class NotificationSubscription to a database.
 */
public class NotificationSubscriptionDaoSql 
    extends DaoSql<NotificationSubscription> {
    
    private static final Logger log = Logger.getLogger(NotificationSubscriptionDaoSql.class);
    
    /**
     * These constants are statement keys given to getStatement, not SQL text.
     */
    private static final String RESTORE_ALL_FOR_SUBSCRIBED_OBJECT = "RESTORE_ALL_FOR_SUBSCRIBED_OBJECT";
    private static final String RESTORE_ALL_FOR_USER_AND_SUBSCRIBED_OBJECT = "RESTORE_ALL_FOR_USER_AND_SUBSCRIBED_OBJECT";
    private static final String RESTORE_ALL_FOR_SUBSCRIBED_OBJECTS = "RESTORE_ALL_FOR_SUBSCRIBED_OBJECTS";
    private static final String RESTORE_ALL_FOR_USER = "RESTORE_ALL_FOR_USER";
    /**
     * A fragment that is appended once for each handle after the first in
     * restoreAllForSubscribedObjects.
     */
    private static final String OR_SUBSCRIBED_OBJECT = "OR_SUBSCRIBED_OBJECT";
    
    
    @Override
    public void insert(NotificationSubscription target) 
            throws PersistenceException {
        PreparedStatement stmt = null;

        try {
            int col = 0;

            long id = target.getId();
            long version = target.getVer();
            // getUser dereferences the user handle if the user object is not cached yet.
            long userId = target.getUser().getId();
            Handle subscribedObjectHandle = target.getSubscribedObjectHandle();
            SubscriptionEventEnum event = target.getEvent();
            
            // Check permission
            assertProjectViewPermission(target.getSubscribedObjectHandle());
            
            // Bind order is id, version, user id, subscribed class name, subscribed id, event
            // name, and it must match the INSERT statement's placeholders.
            stmt = getConnection().prepareStatement(getStatement("INSERT"));
            
            col++; stmt.setLong(col, id);
            col++; stmt.setLong(col, version);
            col++; stmt.setLong(col, userId);
            col++; stmt.setString(col, subscribedObjectHandle.getTargetClass().getName());
            col++; stmt.setLong(col, subscribedObjectHandle.getId());
            // The event is stored as its constant name, which restore turns back into the enum
            // with valueOf.
            col++; stmt.setString(col, event.getName());
            
            stmt.executeUpdate();
        } 
        catch (RuntimeException e) {
            // Runtime exceptions are rethrown as they are; only checked exceptions reach the
            // wrapping branch below.
            throw e;
        }
        catch (Exception e) {
            PersistenceException ex =
                new PersistenceException("Error storing NotificationSubscription in database: "
                        + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        } 
        finally {
            close(stmt);
        }
    }
    
    
    @Override
    public void update(NotificationSubscription target) throws PersistenceException {
        PreparedStatement stmt = null;
        
        try {
            // Check permission
            assertProjectViewPermission(target.getSubscribedObjectHandle());
            
            int col = 0;

            long id = target.getId();
            long oldVer = target.getVer();
            // The version increases by one, for example from 3 to 4, and is written together with
            // the event.
            long newVer = oldVer + 1;
            SubscriptionEventEnum event = target.getEvent();
            
            stmt = getConnection().prepareStatement(getStatement("UPDATE"));
            col++; stmt.setLong(col, newVer);
            col++; stmt.setString(col, event.getName());
            // where id
            col++; stmt.setLong(col, id);

            int updateCount = stmt.executeUpdate();

            // No row matched the id, and this is reported as a concurrent modification; the object
            // keeps its old version.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }
            // Set only after a successful update, so any failure above leaves the in-memory
            // version unchanged.
            target.setVer(newVer);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception sqle) {
            PersistenceException ex =
                new PersistenceException("Error storing NotificationSubscription in database: "
                        + sqle.getMessage(), sqle);
            log.error(ex.getMessage(), sqle);
            throw ex;
        } 
        finally {
            close(stmt);
        }
    }
    
    
    @Override
    public NotificationSubscription restore(Long id) throws PersistenceException {
        return super.restoreSingleForQuery("RESTORE", id);
    }
    
    
    @Override
    public NotificationSubscription restore(ResultSet rs) throws PersistenceException {
        NotificationSubscription result = null;

        try {
            // Only the first row is read; an empty result set returns null.
            if (rs.next()) {
                Long id = rs.getLong("ID");
                Long version = rs.getLong("VERSION");
                Long userId = rs.getLong("USER_ID");
                String subscribedObjectClass = rs.getString("SUBSCRIBED_CLASS");
                Long subscribedObjectId = rs.getLong("SUBSCRIBED_ID");
                // An unknown or null EVENT value makes valueOf throw a runtime exception, which
                // the catch below rethrows unwrapped.
                SubscriptionEventEnum event = SubscriptionEventEnum.valueOf(rs.getString("EVENT"));

                // The table keeps only the user id, so the handle is rebuilt with the UBuildUser
                // class name.
                Handle userHandle = new Handle(UBuildUser.class.getName(), userId);
                Handle subscribedObjectHandle = new Handle(subscribedObjectClass, subscribedObjectId);

                // create restored destination object
                result = new NotificationSubscription();
                result.setId(id);
                result.setVer(version);
                // The fields are assigned directly instead of through setEvent, so restoring does
                // not mark the object dirty.
                result.event = event;
                result.userHandle = userHandle;
                result.subscribedObjectHandle = subscribedObjectHandle;
            }
            
            return result;
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            PersistenceException ex =
                new PersistenceException("Error restoring NotificationSubscription from database: "
                        + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
    }
    
    
    /**
     * Checks view permission on the subscribed object's project before the superclass deletes the
     * row.
     */
    @Override
    public void delete(NotificationSubscription target)
            throws PersistenceException {

        // Permission check
        assertProjectViewPermission(target.getSubscribedObjectHandle());
        
        // Delegate the deletion to the super
        super.delete(target);
    }
    
    
    /**
     * Unlike the subscribed-object queries, this does no permission check.
     */
    @Override
    public NotificationSubscription[] restoreAll() throws PersistenceException {
        String sql = super.getStatement("RESTORE_ALL");

        return super.restoreAllForSQLQuery(sql, NotificationSubscription[].class);
    }
    
    
    /**
     * Binds only the handle's id, ignores its class and does no permission check; Arrays.asList
     * returns a fixed-size list.
     */
    public List<NotificationSubscription> restoreAllForUser(Handle user) 
            throws PersistenceException {
        Long userId = user.getId();
        
        String sql = super.getStatement(RESTORE_ALL_FOR_USER);
        
        return Arrays.asList(super.restoreAllForSQLQuery(sql, NotificationSubscription[].class, userId));
    }
    
    
    public List<NotificationSubscription> restoreAllForSubscribedObject(Handle subscribedObject)
            throws PersistenceException {

        assertProjectViewPermission(subscribedObject);

        String objectClass = subscribedObject.getTargetClass().getName();
        Long objectId = subscribedObject.getId();
        
        String sql = super.getStatement(RESTORE_ALL_FOR_SUBSCRIBED_OBJECT);
        
        return Arrays.asList(super.restoreAllForSQLQuery(sql, 
                NotificationSubscription[].class, objectClass, objectId));
    }
    
    
    public NotificationSubscription restoreForUserAndSubscribedObject(Long userId, Handle subscribedObject)
            throws PersistenceException {
        
        assertProjectViewPermission(subscribedObject);
        
        String objectClass = subscribedObject.getTargetClass().getName();
        Long objectId = subscribedObject.getId();
        
        String sql = super.getStatement(RESTORE_ALL_FOR_USER_AND_SUBSCRIBED_OBJECT);
        
        // Parameters are bound in the order user id, subscribed class name, subscribed id; this
        // yields one subscription or whatever restoreSingleForSQLQuery returns when there is no
        // row.
        return super.restoreSingleForSQLQuery(sql, userId, objectClass, objectId);
    }
    
    
    /**
     * Builds a single OR query: the base statement covers the first handle and each later handle
     * appends the OR fragment. Parameters are class name and id pairs, so two handles produce the
     * base, one fragment and four parameters. An empty array adds no fragments and no parameters.
     */
    public List<NotificationSubscription> restoreAllForSubscribedObjects(Handle[] subscribedObjects)
            throws PersistenceException {
        List<Object> paramValues = new ArrayList<Object>();
        StringBuilder sqlStringBuilder = new StringBuilder(super.getStatement(RESTORE_ALL_FOR_SUBSCRIBED_OBJECTS));
        String sqlOrSubscribedObject = super.getStatement(OR_SUBSCRIBED_OBJECT);
        
        for (int i = 0; i < subscribedObjects.length; i++) {
            Handle subscribedObject = subscribedObjects[i];
            
            // Permission check for each subscribed project or process
            if (subscribedObject.getTargetClass().equals(Project.class)
                    || subscribedObject.getTargetClass().equals(Workflow.class)) {
                // Only Project and Workflow handles are checked; handles of any other class are
                // added to the query without a check.
                assertProjectViewPermission(subscribedObject);
            }
            
            paramValues.add(subscribedObject.getTargetClass().getName());
            paramValues.add(subscribedObject.getId());
            
            // Skipped for the first handle because the base statement already holds its
            // placeholder pair.
            if (i > 0) {
                sqlStringBuilder.append(" ").append(sqlOrSubscribedObject);
            }
        }
        
        return Arrays.asList(super.restoreAllForSQLQuery(sqlStringBuilder.toString(), 
                NotificationSubscription[].class, paramValues.toArray()));
    }

    
    /**
     * Resolves the project of the subscribed project or process and asserts
     * view permission on it.
     * 
     * @param subscribedObjectHandle (required)
     * 
     * @throws PersistenceException
     */    
    private void assertProjectViewPermission(Handle subscribedObjectHandle) 
            throws PersistenceException {
        
        // For a class other than Project or Workflow this stays null, and null is what gets passed
        // to assertPermission.
        Handle projectHandle = null;
        if (subscribedObjectHandle.getTargetClass().equals(Project.class)) {
            projectHandle = subscribedObjectHandle;
        }
        else if (subscribedObjectHandle.getTargetClass().equals(Workflow.class)) {
            // A workflow has to be restored to reach its project, which adds one extra lookup for
            // each check.
            Workflow workflow = WorkflowFactory.getInstance().restore(subscribedObjectHandle.getId());
            projectHandle = Handle.valueOf(workflow.getProject());
        }
        
        // Perform permission check
        Authority.getInstance().assertPermission(projectHandle, UBuildAction.PROJECT_VIEW);
    }
}
