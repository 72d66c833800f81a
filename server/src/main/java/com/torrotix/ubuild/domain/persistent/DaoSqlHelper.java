package com.torrotix.ubuild.domain.persistent;

import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.crypto.CryptStringUtil;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.security.GeneralSecurityException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class DaoSqlHelper {
    /**
     * A null handle gives a null id, but a handle without an id throws. This keeps "no reference"
     * apart from "reference to an unsaved object".
     */
    public static Long getId(Handle handle) {
        Long id = handle == null ? null : handle.getId();
        if (handle != null && id == null) {
            throw new NullPointerException("Id for Handle is not set");
        }
        return id;
    }

    
    public static Long getId(Persistent p) {
        Long id = p == null ? null : p.getId();
        if (p != null && id == null) {
            throw new NullPointerException("Id for Persistent is not set");
        }
        return id;
    }

    public static Handle nullOrHandle(Class<?> clazz, Long id) {
        return id == null ? null : new Handle(clazz, id);
    }
    
    public static Integer readInteger(ResultSet rs, String column)  
    throws SQLException {
        // getInt returns 0 for SQL NULL, so wasNull must be checked right after, before any other
        // column is read.
        int result = rs.getInt(column);
        return rs.wasNull() ? null : result;
    }
    
    
    public static Integer readInteger(ResultSet rs, int index)  
    throws SQLException {
        int result = rs.getInt(index);
        return rs.wasNull() ? null : result;
    }
    
    
    public static Double readDouble(ResultSet rs, String column)  
    throws SQLException {
        double result = rs.getDouble(column);
        return rs.wasNull() ? null : result;
    }


    public static Long readLong(ResultSet rs, String column)  
    throws SQLException {
        long result = rs.getLong(column);
        return rs.wasNull() ? null : Long.valueOf(result);
    }


    public static Long readLong(ResultSet rs, int index)
    throws SQLException {
        long result = rs.getLong(index);
        return rs.wasNull() ? null : Long.valueOf(result);
    }
    
    public static UUID readUUID(ResultSet rs, String column)
    throws SQLException {
        String result = rs.getString(column);
        // Blank text is read as null. Text that is not a valid UUID makes UUID.fromString throw
        // IllegalArgumentException.
        return (StringUtils.isNotBlank(result)) ? UUID.fromString(result) : null;
    }
    
    
    public static UUID readUUID(ResultSet rs, int index)
    throws SQLException {
        String result = rs.getString(index);
        return (StringUtils.isNotBlank(result)) ? UUID.fromString(result) : null;
    }
    
    public static Handle readHandle(ResultSet rs, Class<?> clazz, String idColumn) 
    throws SQLException {
        return nullOrHandle(clazz, readLong(rs, idColumn));
    }


    public static Handle readHandle(ResultSet rs, Class<?> clazz, int index) 
    throws SQLException {
        return nullOrHandle(clazz, readLong(rs, index));
    }


    public static Handle readHandle(ResultSet rs, String clazzColumn, String idColumn)
    throws SQLException, ClassNotFoundException {
        // The class name is loaded with Class.forName. A null class column with a non-null id
        // still produces a Handle, with a null class.
        return nullOrHandle(readClass(rs, clazzColumn), readLong(rs, idColumn));
    }


    public static Class<?> readClass(ResultSet rs, String columnName)
    throws ClassNotFoundException, SQLException {
        
        String className = rs.getString(columnName);
        return (className == null) ? null : Class.forName(className);
    }


    public static Date readDate(ResultSet rs, String columnName) 
    throws SQLException {
        Timestamp timestamp = rs.getTimestamp(columnName);
        Date result;
        
        if (timestamp != null) {
            // The value is copied into a plain Date, keeping millisecond precision only.
            result = new Date(timestamp.getTime());
        }
        else {
            result = null;
        }
        
        return result;
    }


    public static Date readDate(ResultSet rs, int index) 
    throws SQLException {
        Timestamp timestamp = rs.getTimestamp(index);
        Date result;
        
        if (timestamp != null) {
            result = new Date(timestamp.getTime());
        }
        else {
            result = null;
        }
        
        return result;
    }


    public static Boolean readBoolean(ResultSet rs, int index) 
    throws SQLException {
        // Booleans are stored as integers. Any non-zero value reads as true, while setBoolean
        // writes 1 or 0.
        int result = rs.getInt(index);
        return rs.wasNull() ? null : Boolean.valueOf(result != 0);
    }


    public static Boolean readBoolean(ResultSet rs, String column) 
    throws SQLException {
        int result = rs.getInt(column);
        return rs.wasNull() ? null : Boolean.valueOf(result != 0);
    }


    public static <T extends Enum<T>> T readEnum(ResultSet rs, String columnName, Class<T> type)
    throws SQLException {
        T result;
        String name = rs.getString(columnName);
        
        if (name != null) {
            // An unknown name makes Enum.valueOf throw IllegalArgumentException. setEnum stores
            // name(), so the two match.
            result = Enum.valueOf(type, name); 
        }
        else {
            result = null;
        }
        
        return result;
    }
    
    // ---------------
    // Textual methods
    // ---------------

    public static String readClobAsString(ResultSet rs, int columnIndex) 
    throws SQLException {
        String s = null;
    
        try {
            Reader reader = rs.getCharacterStream(columnIndex);
            // A null reader means SQL NULL and yields null.
            if (reader != null) {
                s = IO.readText(reader);
            }
        }
        catch (IOException e) {
            // Only the IOException's text is carried over; it is not attached as the cause.
            throw new SQLException(e.toString());
        }
        return s;
    }
    
    
    public static String readClobAsString(ResultSet rs, String columnName) 
    throws SQLException {
        String s = null;
    
        try {
            Reader reader = rs.getCharacterStream(columnName);
            if (reader != null) {
                s = IO.readText(reader);
            }
        }
        catch (IOException e) {
            throw new SQLException(e.toString());
        }
        return s;
    }

    // ---------------
    // Encrypted methods
    // ---------------

    public static String readSecureString(ResultSet rs, int columnIndex) 
    throws SQLException, GeneralSecurityException {
        // This pairs with setSecureValue, which encrypts before storing.
        String name = rs.getString(columnIndex);
        return CryptStringUtil.decrypt(name);
    }


    public static String readSecureString(ResultSet rs, String columnName) 
    throws SQLException, GeneralSecurityException {
        String name = rs.getString(columnName);
        return CryptStringUtil.decrypt(name);
    }
    
    // --------------
    // Query methods
    // --------------

    /**
     * Set a Long field as a query parameter.
     * @param stmt Statement to add parameter to.
     * @param parameterIndex Parameter index.
     * @param id Id to assign or null.
     * @throws SQLException if under laying system fails.
     */
    public static void setLong(PreparedStatement stmt, int parameterIndex, Long id) 
    throws SQLException {
        if (id != null) {
            stmt.setLong(parameterIndex, id);
        }
        else {
            // NULL is bound with the NUMERIC type, as in setInteger and setBoolean.
            stmt.setNull(parameterIndex, java.sql.Types.NUMERIC);
        }
    }

    /**
     * Set a Handle Id in the statement.
     * @param stmt Statement to add parameter to.
     * @param parameterIndex Parameter index.
     * @param handle Handle to use.
     * @throws SQLException if under laying system fails.
     */
    public static void setLong(PreparedStatement stmt, int parameterIndex, Handle handle) 
    throws SQLException {
        // A handle without an id throws NullPointerException before anything is bound.
        setLong(stmt, parameterIndex, getId(handle));
    }

    /**
     * Set a Persistent Id in the statement.
     * @param stmt Statement to add parameter to.
     * @param parameterIndex Parameter index.
     * @param p Persistent to use.
     * @throws SQLException if under laying system fails.
     */
    public static void setLong(PreparedStatement stmt, int parameterIndex, Persistent p) 
    throws SQLException {
        setLong(stmt, parameterIndex, getId(p));
    }

    public static void setUUID(PreparedStatement stmt, int parameterIndex, UUID id) 
    throws SQLException {
        setString(stmt, parameterIndex, id == null ? null : id.toString());
    }
    
    /**
     * Set an Integer field as a query parameter.
     * @param stmt Statement to add parameter to.
     * @param parameterIndex Parameter index.
     * @param i value to assign or null.
     * @throws SQLException if under laying system fails.
     */
    public static void setInteger(PreparedStatement stmt, int parameterIndex, Integer i) 
    throws SQLException {
        if (i != null) {
            stmt.setInt(parameterIndex, i);
        }
        else {
            stmt.setNull(parameterIndex, java.sql.Types.NUMERIC);
        }
    }

    /**
     * Set an Boolean field as a query parameter.
     * @param stmt Statement to add parameter to.
     * @param parameterIndex Parameter index.
     * @param bool Boolean to assign or null.
     * @throws SQLException if under laying system fails.
     */
    public static void setBoolean(PreparedStatement stmt, int parameterIndex, Boolean bool) 
    throws SQLException {
        if (bool != null) {
            stmt.setInt(parameterIndex, bool.booleanValue() ? 1 : 0);
        }
        else {
            stmt.setNull(parameterIndex, java.sql.Types.NUMERIC);
        }
    }

    /**
     * Set a Date field as a query parameter.
     * @param stmt Statement to add parameter to.
     * @param parameterIndex Parameter index.
     * @param date Date to use or null.
     * @throws SQLException if under laying system fails.
     */
    public static void setTimestamp(PreparedStatement stmt, int parameterIndex, Date date) 
    throws SQLException {
        setTimestamp(stmt, parameterIndex, (date == null ? null : date.getTime()));
    }

    /**
     * Set a Date field as a query parameter.
     * @param stmt Statement to add parameter to.
     * @param parameterIndex Parameter index.
     * @param millis time to set into parameter.
     * @throws SQLException if under laying system fails.
     */
    public static void setTimestamp(PreparedStatement stmt, int parameterIndex, Long millis) 
    throws SQLException {
        if (millis != null) {
            stmt.setTimestamp(parameterIndex, new Timestamp(millis));
        }
        else {
            stmt.setNull(parameterIndex, java.sql.Types.TIMESTAMP);
        }
    }

    /**
     * store the name of an Enum value as a sring
     * @param stmt Statement to add parameter to.
     * @param parameterIndex Parameter index.
     * @param value enum to recover the name from or null.
     * @throws SQLException if under laying system fails.
     */
    public static void setEnum(PreparedStatement stmt, int parameterIndex, Enum<?> value) 
    throws SQLException {
        if (value == null) {
            stmt.setNull(parameterIndex, java.sql.Types.VARCHAR);
        }
        else {
            stmt.setString(parameterIndex, value.name());
        }
    }

    /**
     * Set a secure String as a query parameter.
     * @param stmt where to place parameter.
     * @param parameterIndex parameter index to set value into.
     * @param value String to turn into secure value.
     * @throws SQLException if provider fails.
     * @throws GeneralSecurityException if encoding fails.
     * @throws IOException if encoding fails.
     */ 
    public static void setSecureValue(PreparedStatement stmt, int parameterIndex, String value) 
    throws SQLException, GeneralSecurityException, IOException {
        if (value == null) {
            stmt.setNull(parameterIndex, java.sql.Types.VARCHAR);
        }
        else {
            stmt.setString(parameterIndex, CryptStringUtil.encrypt(value));
        }
    }

    /**
     * Set a String into a short value parameter and the following long value parameter.
     * @param stmt where to place parameter.
     * @param parameterIndex parameter index to set the short value into.
     * @param value String to store and retreive.
     * @param maxShortValue largest value to be stored in a short value.
     * @return the parameter index of the long value
     * @throws SQLException if provider fails.
     */
    public static int setShortAndLongValues(PreparedStatement stmt, int parameterIndex
                                           ,String value, int maxShortValue) 
    throws SQLException {
        // Exactly one of the two columns receives the value. With maxShortValue 255, a
        // 200-character string goes into the short column and leaves the long one NULL, while a
        // 300-character string does the reverse. A null value leaves both NULL.
        setShortValue(stmt, parameterIndex, value, maxShortValue);
        parameterIndex++;
        setLongValue(stmt, parameterIndex, value, maxShortValue);
        // This returns the long parameter's index, so the caller's next parameter is the returned
        // value plus one.
        return parameterIndex;
    }

    /**
     * Encrypt a String and set it into a short value parameter and the following long value parameter.
     * @param stmt where to place parameter.
     * @param parameterIndex parameter index to set the short value into.
     * @param value String to store and retreive.
     * @param maxShortValue largest value to be stored in a short value.
     * @return the parameter index of the long value
     * @throws SQLException if provider fails.
     */
    public static int setShortAndLongSecureValues(PreparedStatement stmt, int parameterIndex
                                                 ,String value, int maxShortValue) 
    throws SQLException {
        try {
            // The length limit is checked against the encrypted text, not the plain value.
            return setShortAndLongValues(stmt, parameterIndex, CryptStringUtil.encrypt(value), 
                    maxShortValue);
        } 
        catch (GeneralSecurityException e) {
            throw new PersistenceRuntimeException("Error storing secure value", e);
        }
    }

    /**
     * Insert a short String as a String parameter
     * <p>
     * if value is null or its length is over maxShortValue, set it to null
     * 
     * @param stmt where to place parameter.
     * @param parameterIndex parameter index to set value into.
     * @param value String to store and retreive. 
     * @param maxShortValue largest value to be stored in a short value.
     * @throws SQLException if statement fails.
     */
    public static void setShortValue(PreparedStatement stmt, int parameterIndex 
                                    ,String value, int maxShortValue)
    throws SQLException {
        if (value == null) {
            stmt.setNull(parameterIndex, java.sql.Types.VARCHAR);
        }
        else if (value.length() <= maxShortValue) { 
            stmt.setString(parameterIndex, value);
        }
        else {
            stmt.setNull(parameterIndex, java.sql.Types.VARCHAR);
        }
    }

    /**
     * Insert a long String as a Clob parameter
     * <p>
     * if value is null or its length is not over maxShortValue, set it to null
     * 
     * @param stmt where to place parameter.
     * @param parameterIndex parameter index to set value into.
     * @param value String to store and retreive. 
     * @param maxShortValue largest value to be stored in a short value.
     * @throws SQLException if statement fails.
     */
    public static void setLongValue(PreparedStatement stmt, int parameterIndex 
                                   ,String value, int maxShortValue)
    throws SQLException {
        if (value == null) {
            stmt.setNull(parameterIndex, java.sql.Types.CLOB);
        }
        else if (value.length() <= maxShortValue) { 
            stmt.setNull(parameterIndex, java.sql.Types.CLOB);
        }
        else {
            // The stream length is given in characters.
            stmt.setCharacterStream(parameterIndex, new StringReader(value), value.length());
        }
    }

    public static void setString(PreparedStatement stmt, int parameterIndex
            ,String value)
        throws SQLException {
        stmt.setString(parameterIndex, value);
    }
    
    public static int setStringCollection(PreparedStatement stmt, int parameterIndex
                                     ,Collection<String> values)
        throws SQLException {
        if (values != null) {
            for (String value : values) {
                // Each value takes one parameter, and the next free index is returned. This pairs
                // with replaceWithParameters for "in" clauses.
                stmt.setString(parameterIndex++, value);
            }
        }
        return parameterIndex;
    }

    public static int setObjectCollection(PreparedStatement stmt, int parameterIndex
                                     ,Collection<Object> values)
        throws SQLException {
        if (values != null) {
            for (Object value : values) {
                // Each object is bound as its String.valueOf text, so a null element is bound as
                // the string "null".
                stmt.setString(parameterIndex++, String.valueOf(value));
            }
        }
        return parameterIndex;
    }

    /**
     * Store the given object in the Statement
     * @param stmt containing the sql statement
     * @param parameterIndex points to the object that should
     * be used for storing the current value(s).
     * @param target the object to be persisted
     * @return the xml to place into the statement
     * @throws SQLException if the statement fails
     * @throws MarshallingException if the target fails to convert to text.
     */
    public static <T> String setXml(PreparedStatement stmt, int parameterIndex, T target) 
    throws MarshallingException, SQLException {
        // The marshaller is chosen from the target itself. The XML is returned so the caller can
        // reuse it without marshalling again.
        XMLMarshaller<T> marshaller = XMLMarshallerFactory.getInstance().getXMLMarshaller(target);
        String xml = marshaller.getString(target);
        stmt.setCharacterStream(parameterIndex, new StringReader(xml), xml.length());
        return xml;
    }

    /**
     * Add question marks to a string that needs to be part of an "in" clause 
     *   
     * @param statement the query you want to run
     * @param textToReplace the piece of text inside of "statement" that should be replaced
     * @param numberOfParameters how many question marks (parameters)  
     * @return the statement that has parameters 
     */
    public static String replaceWithParameters(String statement, String textToReplace, int numberOfParameters) {
        StringBuilder sb = new StringBuilder();
        
        // For example, 3 produces "?,?,?" and 0 produces an empty string.
        for(int i = 0; i < numberOfParameters; i++) {
            if (i > 0) {
                sb.append(",");
            }
            
            sb.append("?");
        }
        
        // Every occurrence of textToReplace is replaced, not just the first.
        return statement.replace(textToReplace, sb.toString());
    }
    
    /**
     * The class holds only static helpers.
     */
    private DaoSqlHelper() { }
}
