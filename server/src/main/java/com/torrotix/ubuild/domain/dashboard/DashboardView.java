/*
 * Persistent named dashboard made of an ordered list of columns. A newly constructed view gets two
 * empty columns, at indexes 0 and 1. A view restored from the database has no column list until it
 * is first accessed, when initColumns loads it through DashboardColumnFactory.
 * getPostCommitPersistentArray lists the columns once they are present.
 */
package com.torrotix.ubuild.domain.dashboard;

import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.persistence.collections.PersistentArrayList;
import com.torrotix.ubuild.domain.persistent.AbstractPersistent;
import com.torrotix.ubuild.domain.persistent.MaterializedReferenceHelper;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.persistent.Persistent;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DashboardView extends AbstractPersistent {
    private static final long serialVersionUID = 1L;
    
    String name;
    List<DashboardColumn> columns;
    
    
    /**
     * Used by DashboardViewDaoSql.restore; it leaves columns null so they load lazily.
     */
    DashboardView() {
        super(false);
    }
    
    
    public DashboardView(String name) {
        super();
        
        // isBlank rejects null, empty and whitespace-only names.
        if (StringUtils.isBlank(name)) {
            throw new IllegalArgumentException("Name for the dashboard is required");
        }
        this.name = name;
        
        this.columns = new PersistentArrayList<DashboardColumn>();
        this.columns.add(new DashboardColumn(this, 0));
        this.columns.add(new DashboardColumn(this, 1));
    }
    
    
    @Override
    public String getName() {
        return name;
    }
    
    
    /**
     * setDirty is called only when the name actually differs, so setting the same name again
     * leaves the view clean.
     */
    public void setName(String name) {
        if (!ObjectUtil.isEqual(this.name, name)) {
            this.name = name;
            setDirty();
        }
    }
    
    
    public DashboardColumn getColumn(int index) {
        initColumns();

        if (index < 0 || index >= columns.size()) {
            throw new IllegalArgumentException("Index of column is outside of the allowed range.");
        }

        return columns.get(index);
    }
    
    
    /**
     * Returns a copy, so callers cannot add or remove columns of the view through it.
     */
    public List<DashboardColumn> getColumns() {
        initColumns();
        return new ArrayList<DashboardColumn>(columns);
    }
    

    @Override
    public Persistent[] getPostCommitPersistentArray() {
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();
        helper.addIfNotNull(super.getPostCommitPersistentArray());
        helper.addIfNotNull(columns);

        return helper.getArray();
    }
    

    /**
     * Returns the column's position in the list, or -1 when the column is not in it.
     */
    int getIndex(DashboardColumn column) {
        initColumns();
        return columns.indexOf(column);
    }
    
    
    /**
     * The checked PersistenceException is wrapped as a runtime exception, since getColumn and
     * getColumns declare none.
     */
    private void initColumns() {
        if (columns == null) {
            try {
                columns = DashboardColumnFactory.getInstance().restoreColumnsForView(this);
            }
            catch (PersistenceException exception) {
                throw new PersistenceRuntimeException(exception);
            }
        }
    }
}
