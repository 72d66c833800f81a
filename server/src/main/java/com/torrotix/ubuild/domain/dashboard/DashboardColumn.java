/*
 * Persistent dashboard column that keeps an ordered list of widgets and sets each widget's index
 * to its list position whenever the list changes. The owning view is held as a Handle and as an
 * object that is dereferenced lazily. A restored column gets its widget list on first use from
 * DashboardWidgetFactory. Deleting the column deletes its widgets first. The pre-commit array
 * lists the loaded view, and the post-commit array lists the widgets.
 */
package com.torrotix.ubuild.domain.dashboard;

import com.torrotix.persistence.collections.PersistentArrayList;
import com.torrotix.ubuild.domain.persistent.AbstractPersistent;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.MaterializedReferenceHelper;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.persistent.UnableToDeleteException;

import java.util.Collections;
import java.util.List;

public class DashboardColumn extends AbstractPersistent {
    private static final long serialVersionUID = 1L;
    
    /**
     * Identifies the owning view. A restored column has only this, so getView dereferences it
     * while view is null.
     */
    Handle viewHandle;
    DashboardView view;
    /**
     * Position of this column within its view, set at construction or restore; nothing in this
     * class changes it.
     */
    int index;
    /**
     * Stays null on a restored column until initWidgets loads it.
     */
    List<DashboardWidget> widgets;
    
    
    /**
     * No-arg form used by DashboardColumnDaoSql.restore, which then fills the fields directly.
     */
    DashboardColumn() {
        super(false);
    }
    
    
    /**
     * Starts with an empty persistent widget list, so initWidgets never queries for a column that
     * is new.
     */
    DashboardColumn(DashboardView view, int index) {
        super();
        
        if (view == null) {
            throw new IllegalArgumentException("Dashboard is required");
        }

        this.viewHandle = Handle.valueOf(view);
        this.view = view;
        this.index = index;
        this.widgets = new PersistentArrayList<DashboardWidget>();
    }
    
    
    public int getIndex() {
        return index;
    }
    
    
    public DashboardView getView() {
        if (view == null) {
            view = (DashboardView) viewHandle.dereference();
        }

        return view;
    }
    
    
    public DashboardWidget getWidget(int index) {
        initWidgets();
        return widgets.get(index);
    }
    
    
    public List<DashboardWidget> getWidgets() {
        initWidgets();
        return Collections.unmodifiableList(widgets);
    }
    

    /**
     * A widget already in this column is moved instead, which requires indexToInsertAt to be below
     * the current size. Otherwise the widget is inserted, and only the widgets after it are
     * renumbered. For example, inserting x at 1 into [a,b,c] gives [a,x,b,c] and sets b to 2 and c
     * to 3.
     */
    public void addWidget(DashboardWidget widget, int indexToInsertAt) {
        initWidgets();
        
        if (widgets.contains(widget)) {
            moveWidget(widgets.indexOf(widget), indexToInsertAt);
        }
        else {
            // Add the new widget at the given index.
            widgets.add(indexToInsertAt, widget);
            
            // Update indices on widgets that are after the new widget.
            for (int widgetIndex = indexToInsertAt + 1; widgetIndex < widgets.size(); widgetIndex++) {
                widgets.get(widgetIndex).setIndex(widgetIndex);
            }
        }
    }
    

    /**
     * After removal the later widgets shift down by one, so renumbering starts at indexToRemove.
     * Removing 0 from [a,b,c] leaves [b,c] with b=0 and c=1.
     */
    public void removeWidget(int indexToRemove) {
        initWidgets();
        
        // Range check.
        if (indexToRemove < 0 || indexToRemove >= widgets.size()) {
            throw new IllegalArgumentException("Index of widget to remove is outside of the allowed range.");
        }

        // Remove the widget.
        widgets.remove(indexToRemove);
        
        // Update indices on widgets that are after the removed widget.
        for (int widgetIndex = indexToRemove; widgetIndex < widgets.size(); widgetIndex++) {
            widgets.get(widgetIndex).setIndex(widgetIndex);
        }
    }
    

    /**
     * The widget is removed and then reinserted at toIndex in the shorter list, and every widget
     * is renumbered because both positions can change. Moving 0 to 2 in [a,b,c] gives [b,c,a] with
     * indexes 0, 1 and 2.
     */
    public void moveWidget(int index, int toIndex) {
        initWidgets();
        
        // Range check.
        if (index < 0 || index >= widgets.size()) {
            throw new IllegalArgumentException("Index of widget to move is outside of the allowed range.");
        }
        if (toIndex < 0 || toIndex >= widgets.size()) {
            throw new IllegalArgumentException("Index to move the widget to is outside of the allowed range.");
        }
        
        // Move the widget.
        DashboardWidget widget = widgets.remove(index);
        widgets.add(toIndex, widget);
        
        // Update indices on all widgets.
        for (int widgetIndex = 0; widgetIndex < widgets.size(); widgetIndex++) {
            widgets.get(widgetIndex).setIndex(widgetIndex);
        }
    }
    
    
    /**
     * Loads the widgets once for a restored column. The checked PersistenceException is wrapped as
     * a runtime exception because the public accessors declare no checked exception.
     */
    private void initWidgets() {
        if (widgets == null) {
            try {
                widgets = DashboardWidgetFactory.getInstance().restoreWidgetsForColumn(this);
            }
            catch (PersistenceException exception) {
                throw new PersistenceRuntimeException(exception);
            }
        }
    }

    
    public int size() {
        initWidgets();
        return widgets.size();
    }


    /**
     * Widgets are loaded first, so widgets that were never materialized are deleted before the
     * column.
     */
    @Override
    public void delete() throws UnableToDeleteException {
        initWidgets();
        for (DashboardWidget widget : widgets) {
            widget.delete();
        }
        
        super.delete();
    }


    /**
     * A view that is known only by its handle is left out, because addIfNotNull skips a null view.
     */
    @Override
    public Persistent[] getPreCommitPersistentArray() {
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();
        helper.addIfNotNull(super.getPreCommitPersistentArray());
        helper.addIfNotNull(view);

        return helper.getArray();
    }


    /**
     * Widgets are listed only if the list was created or loaded.
     */
    @Override
    public Persistent[] getPostCommitPersistentArray() {
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();
        helper.addIfNotNull(super.getPostCommitPersistentArray());
        helper.addIfNotNull(widgets);

        return helper.getArray();
    }
}
