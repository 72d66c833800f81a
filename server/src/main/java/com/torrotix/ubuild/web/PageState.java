package com.torrotix.ubuild.web;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.dashboard.Page;
import com.torrotix.ubuild.dashboard.PageQueryResult;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * A utility class which encapsulates the state of a user's browser page
 * view of iterable data.  For example, when a user views a page which shows
 * a list of builds which order, you might see links like
 * 
 * Showing 1 - 10 << | >> 
 * 
 * The << and >> arrows are links to go back to the previous page of the builds
 * and to go forwards to the next page respectively.  This class encapsulates
 * the interactions between these links.
 * 
 * @see Page
 * @see PageQueryResult
 */
public class PageState {
    /**
     * Request names are the prefix plus these suffixes, e.g. prefix "build" reads "buildPageIndex"
     * and stores under "buildPage".
     */
    protected static final String PAGE           = "Page";
    protected static final String PAGE_INDEX     = "PageIndex";
    protected static final String PAGE_DIRECTION = "PageDirection";
    protected static final String PREV           = "prev";
    protected static final String NEXT           = "next";
    
    protected static final String PAGE_START_DATE = "StartDate";
    protected static final String PAGE_END_DATE   = "EndDate";
    
    public static final String DEFAULT_DATE_FORMAT = "MM/dd/yyyy";
    
    ////////////////////////////////////////////////////////////////////////////
    // Instance Data
    ////////////////////////////////////////////////////////////////////////////
    protected final String     prefix;
    protected final int        pageSize;
    protected final DateFormat dateFormat;
    protected PageQueryResult  pageQueryResult;
    /**
     * Stays null until a load method runs; getRequestPage throws until then.
     */
    protected Page             requestPage;
    protected int              index;
    protected Date             startDate;
    protected Date             endDate;
    
    
    /**
     * @param prefix -- A non-null prefix.
     * @param pageSize -- A positive page size.
     * @throws NullPointerException If the specified prefix is null.
     * @throws IllegalArgumentException If the specified page size is not
     * positive.
     * @see #DEFAULT_DATE_FORMAT
     */
    public PageState(String prefix, int pageSize) {
    	this(prefix, pageSize, DEFAULT_DATE_FORMAT);
    }
    
    
    /**
     * @param prefix -- A non-null prefix.
     * @param pageSize -- A positive page size.
     * @param dateFormatStr -- A non-null dateFormat.
     * @throws NullPointerException If the specified prefix or dateFormat are
     * null.
     * @throws IllegalArgumentException If the specified page size is not
     * positive.
     */
    public PageState(String prefix, int pageSize, String dateFormatStr) {
        // SimpleDateFormat is not thread-safe, so a PageState should not be shared across threads.
        this(prefix, pageSize, new SimpleDateFormat(dateFormatStr));
    }
    
    
    /**
     * @param prefix -- A non-null prefix.
     * @param pageSize -- A positive page size.
     * @param dateFormat -- A non-null dateFormat.
     * @throws NullPointerException If the specified prefix or dateFormat are
     * null.
     * @throws IllegalArgumentException If the specified page size is not
     * positive.
     */
    public PageState(String prefix, int pageSize, DateFormat dateFormat) {
        if (prefix == null) {
            throw new NullPointerException("prefix");
        }
        if (pageSize <= 0) {
            throw new IllegalArgumentException("pageSize <= 0");
        }
        if (dateFormat == null) {
            throw new NullPointerException("dateFormat");
        }
        
        this.prefix = prefix;
        this.pageSize = pageSize;
        this.dateFormat = dateFormat;
    }
    
    
    /**
     * Loads the page state from the specified request.
     * @param request A non-null request.
     * @throws NullPointerException If the request is null.
     * @throws RuntimeException If the request start date or end date cannot be
     * parsed.
     */
    protected void loadState0(HttpServletRequest request) {
        if (request == null) {
            throw new NullPointerException("request");
        }
        
        // Get the index
        String pageStr = request.getParameter(prefix + PAGE_INDEX);
        int pageIndex;
        try {
            // A missing or non-numeric index falls back to 0; parseInt(null) also throws
            // NumberFormatException.
            pageIndex = Integer.parseInt(pageStr);
        }
        catch (NumberFormatException e) {
            pageIndex = 0;
        }
        
        // Figure out the direction
        String pageDirection = request.getParameter(prefix + PAGE_DIRECTION);
        // The direction adjusts the submitted index, ignoring case, e.g. index 3 with "prev" gives
        // 2.
        if (PREV.equalsIgnoreCase(pageDirection)) {
            --pageIndex;
        } else if (NEXT.equalsIgnoreCase(pageDirection)) {
            ++pageIndex;
        }
        
        // Set the start date
        String startStr = request.getParameter(prefix + PAGE_START_DATE);
        // An absent or empty date leaves the current field untouched rather than clearing it.
        if (startStr != null && startStr.length() > 0) {
            try {
                this.startDate = dateFormat.parse(startStr);
            }
            catch (ParseException e) {
                throw new RuntimeException(TranslateMessage
                    .translate("PagingParseStartDateException"), e);
            }
        }
        
        // Set the end date
        String endStr = request.getParameter(prefix + PAGE_END_DATE);
        if (endStr != null && endStr.length() > 0) {
            try {
                this.endDate = dateFormat.parse(endStr);
            }
            catch (ParseException e) {
                throw new RuntimeException(TranslateMessage
                    .translate("PagingParseEndDateException"), e);
            }
        }
        
        // Make sure the page index is positive
        pageIndex = Math.max(0, pageIndex);
        
        // The index has been clamped at 0 first, so "prev" from page 0 stays on page 0.
        this.setIndex(pageIndex);
        return;
    } // loadState0(...)
    
    
    /**
     * Loads the page state from the specified request.
     * @param request A non-null request.
     * @throws NullPointerException If the request is null.
     * @throws RuntimeException If the request start date or end date cannot be
     * parsed.
     */
    public void loadState(HttpServletRequest request) {
        this.loadState0(request);
        
        // Set the page up
        final int pageSize = this.getPageSize();
        final int pageIndex = this.getIndex();
        
        if ((this.startDate == null) && (this.endDate == null)) {
            // The offset is index times page size, e.g. index 2 with size 10 starts at item 20.
            this.requestPage = new Page((long) pageIndex * pageSize, pageSize);
        } else {
            this.requestPage = new Page(this.startDate, this.endDate,
                    (long) pageIndex * pageSize, pageSize);
        }
    }
    
    
    /**
     * Loads the page state from the specified request with default dates.
     * @param request A non-null request.
     * @throws NullPointerException If the request is null.
     * @throws RuntimeException If the request start date or end date cannot be
     * parsed.
     */
    public void loadStateWithDefaultDates(HttpServletRequest request) {
        this.loadState0(request);
        
        // Set default start and end dates if they are not supplied by user
        // The default runs from midnight seven days ago to the end of today
        if (this.startDate == null) {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            cal.add(Calendar.DATE, -7);
            this.startDate = cal.getTime();
        }
        if (this.endDate == null) {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            // The default end is midnight starting tomorrow.
            cal.add(Calendar.DATE, 1);
            this.endDate = cal.getTime();
        }
            
        // Set the page up
        int pageSize = this.getPageSize();
        final int pageIndex = this.getIndex();
         
        if ((this.startDate == null) && (this.endDate == null)) {
            this.requestPage = new Page((long) pageIndex * pageSize, pageSize);
        } else {
            this.requestPage = new Page(this.startDate, this.endDate,
                    (long) pageIndex * pageSize, pageSize);
        }
    }
    
    
    /**
     * Saves the page state to the specified request.
     * @param request A non-null request.
     * @throws NullPointerException If the request is null.
     * @throws IllegalStateException If the page query result ha not been set.
     */
    public void storeState(HttpServletRequest request) {
        // Requires a query result so page views can call getCount and isLast. The whole object is
        // stored under prefix plus "Page".
        if (this.pageQueryResult == null) {
            throw new IllegalStateException(TranslateMessage.translate("PageQueryResultNotSetError"));
        }
        request.setAttribute(this.prefix + PAGE, this);
        return;
    }
    
    
    /**
     * @return The page size.
     */
    public int getPageSize() {
        return this.pageSize;
    }
    
    
    /**
     * @return The non-null page.
     * @throws IllegalStateException If the state has not been loaded.
     */
    public Page getRequestPage() {
        if (this.requestPage == null) {
            throw new IllegalStateException(TranslateMessage.translate("LoadStateNotCalledError"));
        }
        return this.requestPage;
    }
    
    
    /**
     * @return The current page index.
     */
    public int getIndex() {
        return this.index;
    }

    
    /**
     * @param index -- The page index.
     */
    public void setIndex(int index) {
        this.index = index;
        
        // Check the page
        if (this.isPageQueryResultSet()) {
            int pageSize = this.getPageSize();
            // The rebuilt page has offset and size only and carries no start or end date.
            this.requestPage = new Page((long) index * pageSize, pageSize);
        }
    }
    
    
    /**
     * @return True if this is the first page; false otherwise.
     */
    public boolean isFirst() {
        // Index 0 is the first page, whether or not a query result is set.
        return this.getIndex() == 0;
    }
    
    
    /**
     * @return True if this is the last page; false otherwise.
     */
    public boolean isLast() {
        // Check
        return this.getIndex() + 1 == this.getCount();
    }
    
    
    /**
     * @return The non-negative number of all available pages.
     */
    public int getCount() {
        int pageSize = this.getPageSize();
        int itemCount = this.getPageQueryResult().getItemCount();
        
        // Ceiling division, e.g. 25 items with size 10 gives 3 pages, and 0 items gives 0 pages.
        return (int) (((long) itemCount + pageSize - 1) / pageSize);
    }
    
    
    /**
     * @return The page query result.
     * @throws IlegalStateException If the page query result has not been set.
     */
    public PageQueryResult getPageQueryResult() {
        if (!this.isPageQueryResultSet()) {
            throw new IllegalStateException(TranslateMessage.translate("PageQueryResultNotSetError"));
        }
        return this.pageQueryResult;
    }
    
    
    /**
     * @param pageQueryResult -- A non-null page query result.
     * @throws IllegalStateException If the specified page query result is null.
     */
    public void setPageQueryResult(PageQueryResult pageQueryResult) {
        // A null argument makes isPageValid throw IllegalStateException, matching the javadoc.
        this.pageQueryResult = pageQueryResult;
        
        // Check to see if the page index is valid
        if (!this.isPageValid()) {
            // An empty page over a non-empty result moves to the last page, e.g. index 5 with 25
            // items and size 10 becomes index 2.
            this.setIndex(this.getCount() - 1);
        }
    }
    
    
    /**
     * @return True if the page query result is set; false otherwise.
     */
    public boolean isPageQueryResultSet() {
        return this.pageQueryResult != null;
    }
    
    
    /**
     * @return True if the current paged window is valid; false otherwise.
     */
    public boolean isPageValid() {
        PageQueryResult pageQueryResult = this.getPageQueryResult();
        List items = pageQueryResult.getPageItems();
        int itemCount = pageQueryResult.getItemCount();
        
        // A page is valid if it has items or the whole result is empty, so an empty result stays
        // on index 0.
        return !items.isEmpty() || itemCount == 0;
    }
    
    
    /**
     * @return The page items.
     * @throws IlegalStateException If the page query result has not been set.
     */
    public List getItems() {
        return this.getPageQueryResult().getPageItems();
    }
    
    
    /**
     * @return A possibly null starting clamp date.
     */
    public Date getStartDate() {
        return this.startDate;
    }
    
    
    /**
     * @return A possibly null ending clamp date.
     */
    public Date getEndDate() {
        return this.endDate;
    }
}
