/*
 * Stores notification recipient generators in SQL. Each row holds the id, the version, the
 * concrete class name, the name, the description and an XML form of the whole object. SQL text is
 * fetched by key through getStatement. Insert and update first check through the factory that no
 * other generator has the same name, and update uses the version column for optimistic locking.
 * All reads go through restore(ResultSet). That method reads one row per call, loads the XML with
 * a marshaller chosen by the stored class name, and then puts the row's id, version, name and
 * description onto the result.
 */
package com.torrotix.ubuild.domain.notification;

import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;
import com.torrotix.ubuild.domain.persistent.ConcurrentModificationException;
import com.torrotix.ubuild.domain.persistent.DaoSql;
import com.torrotix.ubuild.domain.persistent.DaoSqlHelper;
import com.torrotix.ubuild.domain.persistent.PersistenceException;

import java.io.Reader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class NotificationRecipientGeneratorDaoSql
extends DaoSql<NotificationRecipientGenerator> {
    /*=====[ Class Variables ]================================================*/

    private static Logger log = Logger.getLogger(NotificationRecipientGeneratorDaoSql.class);
    
    /*=====[ Static Variables ]===============================================*/
    
    private static final String RESTORE_FOR_NAME = "RESTORE_FOR_NAME";
    
    /**
     * Key for a statement that takes the generator id three times and returns a SCHEME_NAME
     * column.
     */
    private static final String GET_SCHEME_NAMES_USING_GENERATOR =
            "GET_SCHEME_NAMES_USING_GENERATOR";
    
    /*=====[ Instance Methods ]===============================================*/

    /**
     * Inserts the supplied object into the database.
     *
     * @param target The object to insert into the database.
     */
    
    @Override
    public void insert(
            NotificationRecipientGenerator target)
    throws PersistenceException {
        long id = target.getId();
        long ver = target.getVer();
        String name = target.getName();
        String description = target.getDescription();
        PreparedStatement pstmt = null;
        
        // Runs before any statement is prepared; a name taken by another generator throws
        // IllegalArgumentException, which passes through the RuntimeException catch unwrapped.
        checkNameConflict(target);
        
        try {
            String sql = getStatement("INSERT");
            pstmt = getConnection().prepareStatement(sql);

            // Bind order is id, version, class name, name, description, XML, and it must match the
            // placeholders of the INSERT statement.
            int col = 0;
            pstmt.setLong(++col, id);
            pstmt.setLong(++col, ver);
            // Stored so that restore can pick the marshaller for the right subtype when reading
            // the XML back.
            pstmt.setString(++col, target.getClass().getName());
            pstmt.setString(++col, name);
            pstmt.setString(++col, description);
            DaoSqlHelper.setXml(pstmt, ++col, target);
            
            pstmt.executeUpdate();
        }
        catch(RuntimeException e) {
            // Runtime exceptions are rethrown as they are; only checked exceptions are wrapped in
            // PersistenceException and logged.
            throw e;
        }
        catch(Exception e) {
            PersistenceException ex = new PersistenceException(
                    "Error storing NotificationRecipientGenerator in database: " +
                    e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(pstmt);
        }
    }

    
    /**
     * Restores all records in the database.
     *
     * @return The array of objects of this type from the database.
     */
    
    @Override
    public NotificationRecipientGenerator[] restoreAll()
    throws PersistenceException {
        List<NotificationRecipientGenerator> resultList = new ArrayList<NotificationRecipientGenerator>();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = getConnection().prepareStatement(getStatement("RESTORE_ALL"));
            rs = stmt.executeQuery();
            NotificationRecipientGenerator target;

            // Each restore(rs) call advances the cursor by one row and returns null once no rows
            // remain, so this loop reads every row.
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException("Error restoring all NotificationRecipientGenerators from database: " +
                    e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(rs, stmt);
        }

        // No rows gives a zero-length array, not null.
        NotificationRecipientGenerator[] result = new NotificationRecipientGenerator[resultList.size()];
        resultList.toArray(result);
        return result;
    }

    
    /**
     * Retreives the record with the given ID from the database.
     *
     * @param id The ID to search for.
     *
     * @return The object stored at the given ID.
     *         Null if the ID is null or not found.
     */
    
    @Override
    public NotificationRecipientGenerator restore(
            Long id)
    throws PersistenceException {
        NotificationRecipientGenerator result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // A null id skips the query and returns null.
        if (id != null) {
            try {
                stmt = getConnection().prepareStatement(getStatement("RESTORE"));
                stmt.setLong(1, id);
                rs = stmt.executeQuery();
                // Only the first row of the result is read.
                result = restore(rs);
            }
            catch (SQLException e) {
                PersistenceException ex = new PersistenceException("Error restoring object from database: " +
                        e.getMessage(), e);
                log.error(ex.getMessage(), e);
                throw ex;
            }
            finally {
                close(rs, stmt);
            }
        }

        return result;
    }

    
    /**
     * Updates the supplied record in the database.
     *
     * @param target The object to update in the database.
     */
    
    @Override
    public void update(
            NotificationRecipientGenerator target)
    throws PersistenceException {
        NotificationRecipientGenerator prjTarget = target;
        long id = target.getId();
        String name = prjTarget.getName();
        String description = prjTarget.getDescription();
        long oldVer = target.getVer();
        // Example: a stored version 4 is written as 5 only where the row's version is still 4. If
        // another save already made it 5, no row matches and updateCount is 0.
        long newVer = oldVer + 1;
        PreparedStatement pstmt = null;
        int updateCount = 0;

        checkNameConflict(target);
        try {
            pstmt = getConnection().prepareStatement(getStatement("UPDATE"));

            // Bind order is new version, name, description, XML, then id and old version for the
            // WHERE match, and it must match the UPDATE statement.
            int col = 0;
            pstmt.setLong(++col, newVer);
            pstmt.setString(++col, name);
            pstmt.setString(++col, description);
            DaoSqlHelper.setXml(pstmt, ++col, target);
            pstmt.setLong(++col, id);
            pstmt.setLong(++col, oldVer);
            updateCount = pstmt.executeUpdate();

            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }
            
            // The in-memory version is raised only after a row was changed, so a failed update
            // leaves it at the old value.
            target.setVer(newVer);
        }
        catch(RuntimeException e) {
            throw e;
        }
        catch(Exception e) {
            PersistenceException ex = new PersistenceException(
                    "Error updating object in database: " +
                    e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(pstmt);
        }
    }
    
    
    /**
     * Deletes the given object from the database.
     *
     * @param target The object to delete from the database.
     */
    
    @Override
    public void delete(
            NotificationRecipientGenerator target)
    throws PersistenceException {
        long id = target.getId();
        PreparedStatement stmt = null;
        int deleteCount = 0;

        try {
            stmt = getConnection().prepareStatement(getStatement("DELETE"));
            stmt.setLong(1, id);
            deleteCount = stmt.executeUpdate();

            // A zero count means no row matched the id and is reported as a failure rather than
            // ignored.
            if (deleteCount == 0) {
                throw new PersistenceException("Could not delete record.  Please check your permissions.");
            }
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException(
                    "Error deleting object in database: " +
                    e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(stmt);
        }
    }
    
    
    /**
     * Looks up a generator by exact name, using the first row only; a null name returns null
     * without a query. checkNameConflict uses this lookup through the factory.
     */
    public NotificationRecipientGenerator restoreForName(
            String name)
    throws PersistenceException {
        NotificationRecipientGenerator result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        if (name != null) {
            try {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_FOR_NAME));
                stmt.setString(1, name);
                rs = stmt.executeQuery();
                result = restore(rs);
            }
            catch (SQLException e) {
                PersistenceException ex = new PersistenceException(
                        "Error restoring object from database: " +
                        e.getMessage(), e);
                log.error(ex.getMessage(), e);
                throw ex;
            }
            finally {
                close(rs, stmt);
            }
        }

        return result;
    }
    
    
    /**
     * Restores the current record of the provided ResultSet.
     * 
     * @param rs
     *            a ResultSet that is pointed to the row to restore.
     * 
     * @return the target restored with all fields set.
     */
    
    @Override
    public NotificationRecipientGenerator restore(
            ResultSet rs)
    throws PersistenceException {
        NotificationRecipientGenerator result = null;

        try {
            // With no further row this returns null; restoreAll uses that null as its end-of-rows
            // signal.
            if (rs.next()) {
                long id = rs.getLong("ID");
                String className = rs.getString("CLASS");
                long version = rs.getLong("VERSION");
                String name = rs.getString("NAME");
                String description = rs.getString("DESCRIPTION");
                Reader dr = rs.getCharacterStream("DATA");

                try {
                    // The CLASS column selects the marshaller, which reads the DATA stream into an
                    // object of the stored subtype.
                    result = (NotificationRecipientGenerator) 
                            getMarshaller(className).loadFrom(dr);
                }
                finally {
                    // The reader is closed even when loading throws.
                    dr.close();
                }
                
                // These values are applied after the XML is loaded, so the columns override any
                // id, version, name or description held in the XML.
                result.setId(id);
                
                ClassMetaData md = ClassMetaData.get(result.getClass());
                FieldMetaData fmd = null;
                // Fields are found by their names as strings ("version", "name", "description"),
                // so renaming those fields on the class changes what these lookups find.
                fmd = md.getFieldMetaData("version");
                fmd.injectValue(result, version);

                fmd = md.getFieldMetaData("name");
                fmd.injectValue(result, name);
                
                fmd = md.getFieldMetaData("description");
                fmd.injectValue(result, description);
            }
            
            return result;
        }
        catch(RuntimeException e) {
            throw e;
        }
        catch(Exception e) {
            PersistenceException ex = new PersistenceException(
                    "Error restoring object from database: " +
                    e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
    }
    
    
    /**
     * Gets the names of any notification schemes using the proposed generator.
     * 
     * @param id The ID of the generator.
     * 
     * @return The array of names of schemes using the generator.
     * 
     * @throws PersistenceException
     */
    
    public String[] getNotificationSchemeNamesForRecipientGenerator(            
            Long id)
    throws PersistenceException {
        List<String> resultList = new ArrayList<String>();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = getConnection().prepareStatement(getStatement(GET_SCHEME_NAMES_USING_GENERATOR));
            // The same id fills all three placeholders. A null id fails when it is unboxed here
            // and is wrapped by the catch below.
            stmt.setLong(1, id);
            stmt.setLong(2, id);
            stmt.setLong(3, id);
            rs = stmt.executeQuery();
            
            while (rs.next()) {
                String notificationName = rs.getString("SCHEME_NAME");
                resultList.add(notificationName);
            }
        }
        catch(Exception e) {
            // Every exception is wrapped here, including runtime ones, and unlike the other
            // methods nothing is logged.
            throw new PersistenceException("Error restoring names from", e);
        }
        finally {
            close(rs, stmt);
        }

        String [] result = new String[resultList.size()];
        resultList.toArray(result);
        return result;
    }

    
    /**
     * @param target The recipient generator to check for name conflicts.
     */
    
    private void checkNameConflict(
            NotificationRecipientGenerator target)
    throws PersistenceException {
        String name = target.getName();
        // A null name gives no conflict, because restoreForName then returns null.
        NotificationRecipientGenerator conflict = NotificationRecipientGeneratorFactory.getInstance().restoreForName(name);
        
        // A match equal to target is not a conflict, so saving an object under its own name
        // depends on that equality holding.
        if (conflict != null && !conflict.equals(target)) {
            log.error("There is already a recipient generator with the name '" + name + "'");
            throw new IllegalArgumentException("There is already a recipient generator with the name '" + name + "'");
        }
    }
}
