/*
 * Wraps one row of an audit query and reads its fields by result column name, looking the column
 * up in the owning result list on every call. The action tests compare the stored text ignoring
 * case.
 */
package com.torrotix.ubuild.persistence.auditing;

import com.torrotix.ureport.QueryResult;
import com.torrotix.ureport.QueryResultColumn;
import com.torrotix.ureport.QueryResultList;

public class AuditQueryResult {
	private final QueryResultList queryResultList;

	private final QueryResult queryResult;
	
	public AuditQueryResult(
		    QueryResultList queryResultList, 
	        QueryResult queryResult) {
		this.queryResultList = queryResultList;
		this.queryResult = queryResult;
	}
	
	public String getAction() {
	    return getValue(AuditConstants.ACTION_RESULT_COLUMN);
	}
	
	public boolean isCreate() {
	    // The stored action text is the AuditAction name ("Create").
	    return AuditConstants.ACTION_CREATE_VALUE.equalsIgnoreCase(getAction());
	}
	
    /**
     * Ignoring case lets the lowercase constant match the stored enum name "Edit"; a null action
     * yields false.
     */
    public boolean isEdit() {
        return AuditConstants.ACTION_EDIT_VALUE.equalsIgnoreCase(getAction());
    }
    
    public boolean isDelete() {
        return AuditConstants.ACTION_DELETE_VALUE.equalsIgnoreCase(getAction());
    }
	
	public String getDate() {
	    return getValue(AuditConstants.DATE_RESULT_COLUMN);
	}
	
	public String getTime() {
	    return getValue(AuditConstants.TIME_RESULT_COLUMN);
	}
	
	public String getDateTime() {
	    // Joins date and time with one space; a null part appears as the text "null".
	    return getDate() + " " + getTime();
	}
	
	public String getUserName() {
	    return getValue(AuditConstants.USER_NAME_RESULT_COLUMN);
	}
    
    public String getObjectId() {
        return getValue(AuditConstants.OBJECT_ID_RESULT_COLUMN);
    }
	
	public String getObjectName() {
	    return getValue(AuditConstants.OBJECT_NAME_RESULT_COLUMN);
	}
	
    public String getObjectType() {
        return getValue(AuditConstants.OBJECT_TYPE_RESULT_COLUMN);
    }
	
	public String getDescription() {
	    // The description, old value and new value names have no dots, so the write-side names
	    // equal their result names.
	    return getValue(AuditConstants.DESCRIPTION_COLUMN);
	}
	
    public String getOldValue() {
        return getValue(AuditConstants.OLD_VALUE_COLUMN);
    }
    
    public String getNewValue() {
        return getValue(AuditConstants.NEW_VALUE_COLUMN);
    }
    
    private String getValue(String columnName) {
        // The value is cast to String, so a column holding any other type throws
        // ClassCastException here.
        QueryResultColumn column = queryResultList.getColumn(columnName);
        return (String)queryResult.getValue(column);
    }
}
