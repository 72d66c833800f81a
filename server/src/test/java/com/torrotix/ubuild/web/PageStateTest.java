package com.torrotix.ubuild.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrotix.ubuild.dashboard.Page;
import com.torrotix.ubuild.dashboard.PageQueryResult;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * The pager of the change sets by user, which pages by date only: all items of the date range
 * are one page.
 */
public class PageStateTest {

    @Test
    public void twoItemsOfADateRangeAreOneLastPage() {
        PageState state = new DateOnlyPageState("changes");
        state.setPageQueryResult(new PageQueryResult<String>(2, new Page(0, Integer.MAX_VALUE),
            Arrays.asList("a", "b")));
        assertEquals(1, state.getCount());
        assertTrue(state.isLast());

        // A request for the page after it comes back to the first.
        state.setPageQueryResult(new PageQueryResult<String>(2, new Page(Integer.MAX_VALUE, Integer.MAX_VALUE),
            Collections.<String>emptyList()));
        assertEquals(0, state.getIndex());
        assertEquals(0, state.getRequestPage().getOffset());
    }
}
