package com.torrotix.ubuild.web;

import java.text.DateFormat;

import javax.servlet.http.HttpServletRequest;

/**
 * A PageState which only pages based on start and end date ranges, but not item counts
 */
public class DateOnlyPageState extends PageState {

    public DateOnlyPageState(String prefix) {
        // The largest page size means item counts never split the results, so only the date range
        // limits a page.
        super(prefix, Integer.MAX_VALUE);
    }

    public DateOnlyPageState(String prefix, String dateFormatStr) {
        super(prefix, Integer.MAX_VALUE, dateFormatStr);
    }

    public DateOnlyPageState(String prefix, DateFormat dateFormat) {
        super(prefix, Integer.MAX_VALUE, dateFormat);
    }
    
    
    /**
     * Loads the page state from the specified request.
     * @param request A non-null request.
     * @throws NullPointerException If the request is null.
     * @throws RuntimeException If the request start date or end date cannot be
     * parsed.
     */
    @Override
    public void loadState(HttpServletRequest request) {
        // Uses default dates, so both range ends are always set after loading.
        this.loadStateWithDefaultDates(request);
    }

}
