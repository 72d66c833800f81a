package com.torrotix.ubuild.dashboard;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This is a container for holding data used in a page query result.
 * 
 * @param <T> The type of item in the page.
 */
public final class PageQueryResult<T> implements Serializable {
    private static final long serialVersionUID = 1L;
    
    private final int itemCount;
    private final Page requestPage;
    private final Page page;
    private final List<T> pageItems;
    
    /**
     * @param itemCount The total number of items in the entire set.
     * @param requestPage The page requested.
     * @param pageItems The sublist of items selected as a result of the page 
     *        request.
     */
    public PageQueryResult(int itemCount, Page requestPage, List<? extends T> pageItems) {
    	// All three arguments are checked before any field is set.
    	if (itemCount < 0) {
    		throw new IllegalArgumentException("itemCount < 0");
    	}
    	if (requestPage == null) {
    		throw new NullPointerException("requestPage");
    	}
    	if (pageItems == null) {
    		throw new NullPointerException("pageItems");
    	}
    	
    	this.itemCount = itemCount;
    	this.requestPage = requestPage;
    	// The actual page keeps the requested offset but uses the number of items returned. A
    	// request at offset 20 for 10 items that yields 4 gives offset 20, length 4. An empty
    	// result gives length 0, which Page treats as unbounded.
    	this.page = new Page(requestPage.getOffset(), pageItems.size());
    	// The list is copied before it is wrapped, so later changes to the caller's list do not
    	// show through.
    	this.pageItems = Collections.unmodifiableList(new ArrayList<T>(pageItems));
    }
    
    /**
     * @return The total number of items in the entire set.
     */
    public int getItemCount() {
        return this.itemCount;
    }
    
    /**
     * @return The actual page for the result, with clipping applied from the 
     *         request page. 
     */
    public Page getPage() {
        return this.page;
    }
    
    /**
     * @return The originally requested page for the result.
     */
    public Page getRequestPage() {
        return this.requestPage;
    }
    
    /**
     * @return The unmodifiable list of items in the selected page. 
     */
    public List<T> getPageItems() {
        return this.pageItems;
    }
}
