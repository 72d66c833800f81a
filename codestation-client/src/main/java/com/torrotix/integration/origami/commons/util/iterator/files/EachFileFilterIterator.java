package com.torrotix.integration.origami.commons.util.iterator.files;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;
import com.torrotix.integration.origami.commons.util.iterator.AbstractSentinelIterator;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Traverses from a base directory. One filter chooses which entries to descend into and the other
 * chooses which entries to return. Both filters see every entry, so a directory can be returned,
 * and a file accepted by the traverser adds nothing, because listing a file yields null.
 */
@BridgeMethodsAdded
final class EachFileFilterIterator
    extends AbstractSentinelIterator< File > {

    /**
     * A comparator that provides an ordering based on file names.
     */
    private static Comparator< File > FILE_NAME_COMPARATOR =
        new Comparator< File >() {
            // Compares names with String.compareTo, which is case-sensitive and orders by char
            // value: "B" sorts before "a".
            @Override
            public int compare(File f1, File f2) {
                return f1.getName().compareTo(f2.getName());
            }
        };

    /**
     * The file filter used to determine if a directory should be traversed.
     */
    final FileFilter traverser;

    /**
     * The file filter used to determine if a file should be accepted.
     */
    final FileFilter acceptor;

    /**
     * A list used as a stack of directories that are being traversed.
     */
    private final List< File > traversalStack = new ArrayList< File >();

    /**
     * The set of items enumerated by the iterator.
     */
    private Iterator< File > enumeratedItems;

    EachFileFilterIterator(File base,
                           FileFilter traverser,
                           FileFilter acceptor) {
        this.traverser = traverser;
        this.acceptor = acceptor;
        // The base is pushed without being passed to the traverser, so it is always listed.
        this.traversalStack.add(base);
        this.enumeratedItems = Collections.< File > emptyList().iterator();
    }

    @Override
    protected File nextItem() {
        File result = null;
        boolean done = false;
        while (!done) {
            if (!this.enumeratedItems.hasNext()) {
                if (!this.traversalStack.isEmpty()) {
                    final File directory = popTraversalStack();

                    // Children are pushed in ascending name order and popped from the end. Sibling
                    // directories are therefore visited in descending order: c, then b, then a.
                    this.traversalStack.addAll(toList(directory.listFiles(this.traverser)));
                    // This directory's accepted entries are all returned, in ascending name order,
                    // before the next directory is popped. Each directory is listed twice, once
                    // per filter.
                    this.enumeratedItems = toList(directory.listFiles(this.acceptor)).iterator();

                }
                else {
                    this.enumeratedItems = Collections.< File > emptyList().iterator();
                    break;
                }
            }

            while (!done && this.enumeratedItems.hasNext()) {
                final File item = this.enumeratedItems.next();

                result = item;
                done = true;
                break;
            }
        }
        return result;
    }

    /**
     * Sorts the given files by name and returns them as a list; a
     * <code>null</code> array yields an empty list.
     */
    private List< File > toList(File[] ls) {
        // File.listFiles returns null when the path is not a directory or cannot be read.
        if (ls == null) {
            return Collections.emptyList();
        }
        Arrays.sort(ls, FILE_NAME_COMPARATOR);
        return Arrays.asList(ls);
    }

    /**
     * Precondition: the stack is not empty. The caller checks isEmpty first.
     */
    private File popTraversalStack() {
        final File directory = this.traversalStack.remove
            (this.traversalStack.size() - 1);
        return directory;
    }

}
