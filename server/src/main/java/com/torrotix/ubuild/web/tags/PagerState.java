package com.torrotix.ubuild.web.tags;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.dashboard.Page;
import com.torrotix.ubuild.dashboard.PageQueryResult;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Contains a request and state for a pager.
 */
public class PagerState {
    
    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************
    
    private static final String
        PAGE = "Page",
        PAGE_INDEX = "PageIndex",
        PAGE_DIRECTION = "PageDirection",
        PREV = "prev",
        NEXT = "next";

    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************
    
    private final String prefix;
    /**
     * Fixed at construction. Both loadState and setIndex derive the requested Page from it.
     */
    private final int pageSize;
    private PageQueryResult pageQueryResult;
    private Page requestPage;
    private int index;

    /**
     * @param prefix  The prefix of the request parameter and attribute names. Must not be null.
     * @param pageSize  The positive size of the page. Must be > 0.
     */
    public PagerState(String prefix, int pageSize) {
        if (prefix == null) {
            throw new NullPointerException("prefix");
        }
        if (pageSize <= 0) {
            throw new IllegalArgumentException(TranslateMessage.translate("InvalidPageSizeError"));
        }
        this.prefix = prefix;
        this.pageSize = pageSize;
    }
    
    
    /**
     * @see #PagerState(String, int)
     */
    public void loadState(HttpServletRequest request) {
        if (request == null) {
            throw new NullPointerException("request");
        }
        int pageIndex = 0;
        String pageStr = request.getParameter(prefix + PAGE_INDEX);
        try {
            // A missing or non-numeric parameter makes parseInt throw, which leaves the index at
            // 0.
            pageIndex = Integer.parseInt(pageStr);
        }
        catch (NumberFormatException e) {
            // page index remains at default
        }

        // page index direction
        String pageDirection = request.getParameter(prefix + PAGE_DIRECTION);
        // Direction is matched ignoring case and moves one page from the given index, so index 2
        // with "next" becomes 3.
        if (PREV.equalsIgnoreCase(pageDirection)) {
            pageIndex--;
        }
        else if (NEXT.equalsIgnoreCase(pageDirection)) {
            pageIndex++;
        }
        // Clamped so "prev" on the first page stays at 0.
        pageIndex = Math.max(0, pageIndex);
        setIndex(pageIndex);

        // The page size is already fixed
        int pageSize = getPageSize();
        // Built here whether or not a query result is set, because setIndex only rebuilds it once
        // one is. With page size 20 and index 3 this is Page(60, 20).
        requestPage = new Page(pageIndex * pageSize, pageSize);
    }

    
    public void storeState(HttpServletRequest request) {
        // The page query result must be set before the state is stored.
        if (pageQueryResult == null) {
            throw new IllegalStateException(TranslateMessage.translate("PageQueryResultNotSetError"));
        }
        // Stored under prefix + "Page", so prefix "build" gives the attribute "buildPage".
        request.setAttribute(prefix + PAGE, this);
    }

    
    public String getPrefix() {
        return prefix;
    }

    
    public int getPageSize() {
        return pageSize;
    }
    
    
    public Page getRequestPage() {
        if (requestPage == null) {
            throw new IllegalStateException(TranslateMessage.translate("LoadStateNotCalledError"));
        }
        return requestPage;
    }


    /**
     * Returns zero-based index of current page.
     */
    public int getIndex() {
        return index;
    }
    
    
    public void setIndex(int index) {
        this.index = index;
        if (isPageQueryResultSet()) {
            int pageSize = getPageSize();
            requestPage = new Page(index * pageSize, pageSize);
        }
    }

    
    public boolean isFirst() {
        return getIndex() == 0;
    }

    
    public boolean isLast() {
        return getIndex() + 1 == getCount();
    }

    
    public int getCount() {
        int pageSize = getPageSize();
        int itemCount = getPageQueryResult().getItemCount();
        // Ceiling division: 45 items at 20 per page gives 3 pages, and 0 items gives 0.
        return (itemCount + pageSize - 1) / pageSize;
    }

    
    public PageQueryResult getPageQueryResult() {
        if (!isPageQueryResultSet()) { // throw if not set
            throw new IllegalStateException(TranslateMessage.translate("PageQueryResultNotSetError"));
        }
        return pageQueryResult;
    }

    
    public void setPageQueryResult(PageQueryResult pageQueryResult) {
        this.pageQueryResult = pageQueryResult;
        
        // If page is not valid for query result then adjust index
        if (!isPageValid()) {
            // Moves back to the last page when the index lies past the end. With 45 items at 20
            // per page, index 5 becomes index 2 and the requested page becomes Page(40, 20).
            setIndex(getCount() - 1);
        }
    }

    
    public boolean isPageQueryResultSet() {
        return pageQueryResult != null;
    }
    
    
    public boolean isPageValid() {
        // query result must be set or throws exception
        PageQueryResult pageQueryResult = getPageQueryResult();
        List items = pageQueryResult.getPageItems();
        int itemCount = pageQueryResult.getItemCount();

        // An empty page is valid only when there are no items at all.
        return !items.isEmpty() || itemCount == 0;
    }


    public List getItems() {
        return getPageQueryResult().getPageItems();
    }
}
