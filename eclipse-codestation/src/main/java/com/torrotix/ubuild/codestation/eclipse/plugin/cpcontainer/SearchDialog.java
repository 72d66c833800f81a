/*
 * A modal SWT dialog where the user types a name prefix, sees matching items fetched through a
 * SearchDataSource, and picks one. Each edit of the search field cancels any search that has not
 * started and schedules a new one 200 ms later on a single background timer thread. That thread
 * calls the data source and posts the outcome back to the display thread, where it replaces the
 * contents of a ListModel whose listener rebuilds the SWT list. Choosing a row by click,
 * double-click or Enter stores its item in result, and open() returns that value once the shell is
 * disposed.
 */
package com.torrotix.ubuild.codestation.eclipse.plugin.cpcontainer;

import com.torrotix.integration.origami.commons.util.concurrent.NamedThreadFactory;
import com.torrotix.ubuild.codestation.eclipse.plugin.cpcontainer.datasource.SearchDataSource;
import com.torrotix.ubuild.codestation.eclipse.plugin.cpcontainer.datasource.Searchable;
import com.torrotix.ubuild.codestation.eclipse.plugin.cpcontainer.model.ListModel;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SearchDialog<T extends Searchable> extends Dialog {

    /**
     * One worker thread, so scheduled searches run one after another and never overlap. It is shut
     * down when open() returns.
     */
    private final ScheduledExecutorService clickTimer = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("ClickTimer", NamedThreadFactory.ThreadMode.DAEMON));
    private final SearchDataSource<T> source;
    /**
     * Search scheduled by the latest edit of the field. It is only read and replaced inside the
     * modify listener.
     */
    private ScheduledFuture<?> clickTimerFuture;
    /**
     * Item last chosen by click or Enter. Cancel resets it to null, while OK leaves it as it is.
     */
    private T result;

    private Display display;
    private Shell shell;
    private Composite outerButtonComposite;
    private Composite innerButtonComposite;
    private Label searchFieldLabel;
    private Text searchField;
    private Label resultListLabel;
    private org.eclipse.swt.widgets.List resultList;
    private ListModel<T> resultListModel;
    private Button okButton;
    private Button cancelButton;

    public SearchDialog(Shell parent, SearchDataSource<T> source) {
        super(parent);
        this.source = source;
    }

    /**
     * Runs the SWT event loop until the shell is disposed, so the call blocks until the dialog
     * closes. It returns the last chosen item, or null if nothing was picked or Cancel was
     * pressed.
     */
    public T open() {
        Shell parent = getParent();
        shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
        shell.setText(getText());

        createControls();

        shell.open();

        Display display = parent.getDisplay();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        // After shutdown no new searches are accepted, but a delayed one already queued may still
        // run. That is why both posted UI callbacks first check shell.isDisposed().
        clickTimer.shutdown();

        return result;
    }

    /**
     * Must run after open() has created the shell, because it reads the display from the shell and
     * parents every widget to it.
     */
    protected void createControls() {
        display = shell.getDisplay();
        int displayWidth = display.getBounds().width;
        int displayHeight = display.getBounds().height;

        shell.setSize(500, 300);
        // Centers the fixed 500x300 shell. On a 1920x1080 display it is placed at x=710, y=390.
        shell.setLocation((displayWidth - 500) / 2, (displayHeight - 300) / 2);
        shell.setLayout(new GridLayout(1, false));

        // component creation and layout
        searchFieldLabel = new Label(shell, SWT.NONE);
        searchField = new Text(shell, SWT.SINGLE | SWT.BORDER);
        {
            GridData layout = new GridData(GridData.FILL_HORIZONTAL);
            searchField.setLayoutData(layout);
        }

        resultListLabel = new Label(shell, SWT.NONE);
        resultList = new org.eclipse.swt.widgets.List(shell, SWT.SINGLE | SWT.BORDER | SWT.H_SCROLL);
        {
            GridData layout = new GridData(GridData.FILL_BOTH);
            resultList.setLayoutData(layout);
        }

        // The outer composite spans the dialog width with no margins or spacing. The inner one is
        // aligned to its right end, which puts the two 90 px buttons at the bottom right.
        outerButtonComposite = new Composite(shell, SWT.NONE);
        {
            GridData layout = new GridData(GridData.FILL_HORIZONTAL);
            outerButtonComposite.setLayoutData(layout);

            GridLayout compositeLayout = new GridLayout(1, false);
            compositeLayout.verticalSpacing = 0;
            compositeLayout.horizontalSpacing = 0;
            compositeLayout.marginWidth = 0;
            compositeLayout.marginHeight = 0;
            outerButtonComposite.setLayout(compositeLayout);
        }
        innerButtonComposite = new Composite(outerButtonComposite, SWT.NONE);
        {
            GridData layout = new GridData(GridData.END, GridData.CENTER, true, false);
            innerButtonComposite.setLayoutData(layout);

            GridLayout grid = new GridLayout(2, true);
            grid.horizontalSpacing = 7;
            grid.verticalSpacing = 7;
            grid.marginWidth = 11;
            grid.marginHeight = 13;
            innerButtonComposite.setLayout(grid);
        }
        okButton = new Button(innerButtonComposite, SWT.PUSH);
        {
            GridData layout = new GridData(GridData.END);
            layout.widthHint = 90;
            okButton.setLayoutData(layout);
        }
        cancelButton = new Button(innerButtonComposite, SWT.PUSH);
        {
            GridData layout = new GridData(GridData.END);
            layout.widthHint = 90;
            cancelButton.setLayoutData(layout);
        }

        // Backs the list rows. A row index in resultList is used directly as an index into this
        // model.
        resultListModel = new ListModel<T>();

        searchFieldLabel.setText("Search:");
        searchField.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                // cancel(false) drops a search that has not started yet. A search that is already
                // running is not interrupted, and its results are dropped unless the field still
                // holds its prefix.
                if (clickTimerFuture != null) {
                    clickTimerFuture.cancel(false);
                    clickTimerFuture = null;
                }
                resultList.removeAll();
                // Disabled while a search is pending, so the Down-arrow handler will not move
                // focus onto the placeholder row.
                resultList.setEnabled(false);
                final String prefix = searchField.getText();
                // An empty field schedules no search and leaves the list blank and disabled.
                if (prefix.length() == 0) {
                    resultList.removeAll();
                }
                else {
                    resultList.add("Searching...");
                    // 200 ms debounce. When each key comes within 200 ms of the last, typing "abc"
                    // cancels the searches for "a" and "ab" before they start, and only "abc"
                    // reaches the server.
                    clickTimerFuture = clickTimer.schedule(new Runnable() {
                        @Override
                        public void run() {
                            clickTimerTaskFired(prefix);
                        }
                    }, 200, TimeUnit.MILLISECONDS);
                }
            }
        });
        searchField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                // Down arrow moves from the field into the list, but only once results have
                // enabled it. Selecting the focused row lets Enter act on it at once.
                if (e.keyCode == SWT.ARROW_DOWN) {
                    if (resultList.isEnabled()) {
                        resultList.setFocus();
                        resultList.setSelection(resultList.getFocusIndex());
                    }
                }
            }
        });
        resultListLabel.setText("Matching items:");
        resultList.setEnabled(false);
        resultList.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                // Enter picks the selected row and closes the shell, which ends the event loop in
                // open().
                if (e.character == '\r') {
                    selectListModelItem();
                    shell.close();
                }
            }
        });
        resultList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(MouseEvent e) {
                // Only a click inside the selected row counts, so clicking empty space below the
                // last row picks nothing.
                if (getSelectedItemBounds().contains(e.x, e.y)) {
                    selectListModelItem();
                }
            }

            @Override
            public void mouseDoubleClick(MouseEvent e) {
                if (getSelectedItemBounds().contains(e.x, e.y)) {
                    selectListModelItem();
                    shell.close();
                }
            }

            // Bounds of the selected row, computed as index minus top index, times item height. For
            // example, index 3 with top index 0 and 18 px rows gives y from 54 to 72. With no
            // selection it is an empty rectangle, which contains no point.
            Rectangle getSelectedItemBounds() {
                Rectangle result = new Rectangle(0, 0, 0, 0);
                int itemWidth = resultList.getSize().x - 2 * resultList.getBorderWidth();
                int itemHeight = resultList.getItemHeight();
                // The list is SWT.SINGLE, so this loop sees at most one index.
                for (int index : resultList.getSelectionIndices()) {
                    result = new Rectangle(0, (index - resultList.getTopIndex())*itemHeight, itemWidth, itemHeight);
                }
                return result;
            }
        });
        okButton.setText("OK");
        okButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Closes without touching result, so an item chosen earlier by click is still
                // returned.
                shell.close();
            }
        });
        cancelButton.setText("Cancel");
        cancelButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                result = null;
                shell.close();
            }
        });

        // An empty model shows a disabled "No matches" row. Otherwise the rows are set from the
        // model's item strings and the list is enabled. selectListModelItem relies on row i being
        // model item i.
        resultListModel.addListChangeListener(new ListModel.ListChangeListener<T>() {
            @Override
            public void listChanged(ListModel.ListChangeEvent<T> event) {
                if (resultListModel.isEmpty()) {
                    resultList.removeAll();
                    resultList.add("No matches");
                    resultList.setEnabled(false);
                }
                else {
                    resultList.removeAll();
                    resultList.setItems(resultListModel.getItemStrings());
                    resultList.setEnabled(true);
                }
            }
        });
    }

    /**
     * Copies the selected row's model item into result. With no selection (index -1), result keeps
     * its previous value.
     */
    private void selectListModelItem() {
        int index = resultList.getSelectionIndex();
        if (index != -1) {
            result = resultListModel.get(index);
        }
    }

    /**
     * Runs on the timer thread, so the blocking query in source.matches does not freeze the UI.
     * Every widget and model access is posted back to the display thread.
     */
    private void clickTimerTaskFired(final String prefix) {
        try {
            final java.util.List<T> matches = source.matches(prefix);
            // asyncExec lets the timer thread go on without waiting for the UI. The check inside
            // also drops results if the dialog closed in the meantime.
            display.asyncExec(new Runnable() {
                @Override
                public void run() {
                    if (shell.isDisposed() || !prefix.equals(searchField.getText())) {
                        return;
                    }
                    resultListModel.replaceAll(matches);
                }
            });
        }
        catch (final Throwable e) {
            display.syncExec(new Runnable() {
                @Override
                public void run() {
                    if (shell.isDisposed()) {
                        return;
                    }
                    resultListModel.clear();

                    MessageBox box = new MessageBox(shell, SWT.ICON_ERROR);
                    box.setMessage(e.toString());
                    box.open();
                }
            });
        }
    }
}
