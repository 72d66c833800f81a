/*
 * Holds a persistent widget's place on a dashboard: the column it sits in, its position there, its
 * display name, and the id of a property sheet that holds its settings. The column is kept both as
 * a stored handle and as an object that is resolved later, so a widget rebuilt from storage loads
 * its column only when asked. Renaming also renames the property sheet, and name and index changes
 * mark the object dirty. Subclasses supply the content URL.
 */
package com.torrotix.ubuild.domain.dashboard;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.ubuild.domain.persistent.AbstractPersistent;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.MaterializedReferenceHelper;
import com.torrotix.ubuild.domain.persistent.Named;
import com.torrotix.ubuild.domain.persistent.Persistent;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents a widget in a column on the dashboard.
 */
public abstract class DashboardWidget extends AbstractPersistent implements Named {
    private static final long serialVersionUID = 1L;

    /**
     * The handle is what gets stored; column can stay null until getColumn resolves it.
     */
    protected Handle columnHandle;
    protected DashboardColumn column;
    protected int index;
    protected String name;
    protected UUID propSheetId;

    
    /**
     * Used when rebuilding from storage; the DAO then fills the fields directly.
     */
    protected DashboardWidget() {
        super(false);
    }

    
    protected DashboardWidget(DashboardColumn column, int index, String name) {
        if (column == null) {
            throw new IllegalArgumentException("Dashboard column is required");
        }

        if (StringUtils.isBlank(name)) {
            throw new IllegalArgumentException("Name can not be null");
        }

        this.columnHandle = Handle.valueOf(column);
        this.column = column;
        this.index = index;
        this.name = name;

        // Registers this widget in the column at the given index, after all fields are set so the
        // column sees a complete widget.
        this.column.addWidget(this, index);
    }
    
    
    public DashboardColumn getColumn() {
        if (column == null) {
            // Resolves the handle on first call and caches the result, since restored widgets
            // start with only the handle.
            column = (DashboardColumn) columnHandle.dereference();
        }
        return column;
    }

    
    public int getIndex() {
        return index;
    }

    
    protected void setIndex(int index) {
        // Marks dirty only on a real change, so setting the same index causes no write.
        if (this.index != index) {
            setDirty();
            this.index = index;
        }
    }

    
    @Override
    public String getName() {
        return name;
    }

    
    @Override
    public void setName(String name) {
        if (StringUtils.isBlank(name)) {
            throw new IllegalArgumentException("Name can not be empty");
        }
        if (!ObjectUtil.isEqual(this.name, name)) {
            this.name = name;
            // The sheet is looked up by propSheetId on each call, so that id must already be set.
            getPropSheet().setName(name);
            setDirty();
        }
    }

    
    public PropSheet getPropSheet() {
        return PropSheetFactoryRegistry.getFactory().getPropSheetForId(propSheetId);
    }
    
    
    public UUID getPropSheetId() {
        return propSheetId;
    }

    
    public abstract String getWidgetUrl(String path);

    
    @Override
    public Persistent[] getPreCommitPersistentArray() {
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();
        helper.addIfNotNull(super.getPreCommitPersistentArray());
        // Uses the cached field rather than getColumn, so a column that was never resolved is not
        // added.
        helper.addIfNotNull(column);
        return helper.getArray();
    }
}
