/*
 * Builds a new HiLoIdentityGenerator for each domain class from shared settings, and each
 * generator keeps its own block state. The sequence name is the fixed seqName when one is set;
 * otherwise the naming strategy derives it from the class. With neither, createFor throws
 * IllegalStateException.
 */
package com.torrotix.ubuild.domain.persistent;

import javax.sql.DataSource;

public class HiLoIdentityGeneratorFactory extends IdentityGeneratorFactory {
    private DataSource dataSource = null;
    /**
     * If left unset, this null is passed on by createFor and replaces the generator's own default
     * table name.
     */
    private String tableName = null;
    /**
     * At the default of 1, every identity needs its own database reservation.
     */
    private int grabSize = 1;
    private String seqName = null;
    private TableNamingStrategy namingStrategy = null;

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }
    
    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setGrabSize(int grabSize) {
        this.grabSize = grabSize;
    }

    public void setSeqName(String seqName) {
        this.seqName = seqName;
    }

    public void setSeqNamingStrategy(TableNamingStrategy namingStrategy) {
        this.namingStrategy = namingStrategy;
    }

    @Override
    public IdentityGenerator createFor(Class clazz) {
        HiLoIdentityGenerator result = new HiLoIdentityGenerator();
        
        result.setDataSource(dataSource);
        result.setTableName(tableName);
        result.setGrabSize(grabSize);
        if (seqName != null) {
            result.setSequenceName(seqName);
        }
        else {
            if (namingStrategy == null) {
                throw new IllegalStateException();
            }
            result.setSequenceName(namingStrategy.getTableNameFor(clazz));
        }
        
        return result;
    }
}
