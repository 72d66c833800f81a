/*
 * Holds one database backup's display name and timestamp, and orders backups by that timestamp.
 * The date is copied on the way in and out, so a Date held by a caller can't change the stored
 * one. The nested comparator sorts null backups, then backups with null dates, before all others,
 * then sorts chronologically.
 */
package com.torrotix.ubuild.services.database;

import java.util.Comparator;
import java.util.Date;

public class DatabaseBackUp {
    private String name;
    private Date backUpDate;

    /*
     * Constructors
     */

    /**
     * Constructor
     */
    public DatabaseBackUp() {
    }

    /*
     * Accessors/Mutators
     */

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    
    public Date getBackUpDate() {
        return backUpDate ==  null ? null : (Date)backUpDate.clone();
    }

    public void setBackUpDate(Date backUpDate) {
        this.backUpDate = backUpDate == null ? null : (Date)backUpDate.clone();
    }

    /**
     * Comparator for Database Back Up objects
     */
    public static class DatabaseBackUpComparator implements Comparator<DatabaseBackUp> {
        /**
         * Compare DatabaseBackUp objects
         */
        @Override
        public int compare(DatabaseBackUp databaseBackUp1, DatabaseBackUp databaseBackUp2) {
            // null is less
            if (databaseBackUp1 == null && databaseBackUp2 != null) {
                // A null backup sorts first, so comparing null with any backup gives -1 and the
                // reverse gives 1.
                return -1;
            }
            if (databaseBackUp1 != null && databaseBackUp2 == null) {
                return 1;
            }
            if (databaseBackUp1 == null && databaseBackUp2 == null) {
                return 0;
            }
            
            // Each getter call returns a fresh clone, so every comparison allocates two Date
            // copies.
            Date databaseBackUp1Date = databaseBackUp1.getBackUpDate();
            Date databaseBackUp2Date = databaseBackUp2.getBackUpDate();
            
            // null is less
            if (databaseBackUp1Date == null && databaseBackUp2Date != null) {
                return -1;
            }
            if (databaseBackUp1Date != null && databaseBackUp2Date == null) {
                return 1;
            }
            if (databaseBackUp1Date == null && databaseBackUp2Date == null) {
                return 0;
            }
            // Date.compareTo compares milliseconds, so the earlier backup gives a negative result
            // and ascending sorts list the oldest first.
            return databaseBackUp1Date.compareTo(databaseBackUp2Date);
        }
    }
}
