/*
 * Names the auditing fact table, the columns written when an audit record is stored, the action
 * values matched when reading, and the column names under which query results come back.
 */
package com.torrotix.ubuild.persistence.auditing;

public interface AuditConstants {
    /**
     * The fact table is looked up by this name in both AuditHelper and AuditUnitOfWork.
     */
    static final String AUDIT_FACT_TABLE_NAME = "OBJECT_CONFIG_AUDITING";
	static final String ACTION_COLUMN = "ACTION";
	static final String DATE_COLUMN = "ACTION_DATE.DATE_VAL";
	static final String DESCRIPTION_COLUMN = "DESCRIPTION";
	static final String NEW_VALUE_COLUMN = "NEW_VALUE";
	static final String OBJECT_ID_COLUMN = "CONFIG_OBJECT.OBJECT_ID";
	static final String OBJECT_NAME_COLUMN = "CONFIG_OBJECT.OBJECT_NAME";
	static final String OBJECT_TYPE_COLUMN = "CONFIG_OBJECT.OBJECT_TYPE";
	static final String OLD_VALUE_COLUMN = "OLD_VALUE";
	static final String TIME_COLUMN = "ACTION_TIME.TIME_VAL";
	static final String USER_ID_COLUMN = "ACTION_USER.USER_ID";
	static final String USER_NAME_COLUMN = "ACTION_USER.USER_NAME";

	/**
	 * These lowercase forms are compared ignoring case against the stored action, so they match
	 * enum names such as "Create".
	 */
	static final String ACTION_CREATE_VALUE = "create";
	static final String ACTION_EDIT_VALUE = "edit";
	static final String ACTION_DELETE_VALUE = "delete";    
	
    static final String ACTION_RESULT_COLUMN = "ACTION";
	/**
	 * Result columns are the write columns with dots turned into underscores, so
	 * "ACTION_DATE.DATE_VAL" is read back as "ACTION_DATE_DATE_VAL"; names without dots stay
	 * unchanged.
	 */
	static final String DATE_RESULT_COLUMN = DATE_COLUMN.replace('.','_');
	static final String DESCRIPTION_RESULT_COLUMN = "DESCRIPTION";
	static final String NEW_VALUE_RESULT_COLUMN = "NEW_VALUE";
	static final String OBJECT_ID_RESULT_COLUMN = OBJECT_ID_COLUMN.replace('.','_');
	static final String OBJECT_NAME_RESULT_COLUMN = OBJECT_NAME_COLUMN.replace('.','_');
	static final String OBJECT_TYPE_RESULT_COLUMN = OBJECT_TYPE_COLUMN.replace('.','_');
	static final String OLD_VALUE_RESULT_COLUMN = "OLD_VALUE";
	static final String TIME_RESULT_COLUMN = TIME_COLUMN.replace('.','_');
	static final String USER_ID_RESULT_COLUMN = USER_ID_COLUMN.replace('.','_');
	static final String USER_NAME_RESULT_COLUMN = USER_NAME_COLUMN.replace('.','_');
}
