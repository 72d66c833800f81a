package com.torrotix.ubuild.dashboard;

import java.io.Serializable;
import java.util.Date;

/**
 * Page can be used to represent a chunk of data within a whole set of data.
 * Both offset-based and time-based paging concepts are supported.
 * 
 * In offset-based paging, the offset specifies the 0-relative start position of
 * the page and the length specifies the number of items on the page, starting
 * at the position specified by the offset.  A length of 0 is understood to mean
 * no bound to the set of items in the page other than any subsequent 
 * time-based specification.
 * 
 * In time-based paging, we use dates.  A page may have a start date (low range
 * bound) only, an end date (high range bound) only, or both (a common range).
 * We can consider all bounds to be inclusive, that is the start date and/or end
 * date are included in the set.
 */
public final class Page implements Serializable {
    private static final long serialVersionUID = 1L;
    
    private Date start;
    private Date end;
    private long offset;
    private int length;
    
    /**
     * Construct a new, offset-based page with the given offset, and length.
     * Length must be 0 or greater.  A length of 0 indicates no bounding on the
     * range.
     * 
     * @param offset The 0-relative offset of the page.
     * @param length The number of items on the page.
     */
    public Page(long offset, int length) {
        // Negative values are rejected; a length of 0 is allowed and means the page has no bound.
        if (offset < 0) {
            throw new IllegalArgumentException("offset < 0");
        }
        if (length < 0) {
            throw new IllegalArgumentException("length < 0");
        }
        this.offset = offset;
        this.length = length;
    }
    
    /**
     * Construct a new, time-based page with the given, optional start and end
     * dates.
     * 
     * @param start The start date.  May be null.
     * @param end The end date.  May be null.
     */
    public Page(Date start, Date end) {
        // Offset and length stay at 0, so a time-only page is never offset-paged.
        this.setStart(start);
        this.setEnd(end);
    }
    
    /**
     * Construct a new, combination offset and time-based page.
     * 
     * @param start The start date.  May be null.
     * @param end The end date.  May be null.
     * @param offset 0-relative offset into the range.
     * @param length The number of items in the range.  Must be 0 or greater.  
     *        May be 0 to indicate no offset-based length.
     */
    public Page(Date start, Date end, long offset, int length) {
        // The offset and length checks run first, so bad paging arguments fail before any date is
        // stored.
        this(offset, length);
        this.setStart(start);
        this.setEnd(end);
    }
    
    /**
     * @return the offset - 0 relative
     */
    public long getOffset() {
        return this.offset;
    }

    
    /**
     * @return The number of items in the page.
     */
    public int getLength() {
        return this.length;
    }
    
    /**
     * @return the start
     */
    public Date getStart() {
        return (this.start == null) ? null : (Date) this.start.clone();
    }
    
    /**
     * @param start the start to set
     */
    private void setStart(Date start) {
        // Copies are kept so the page's bounds cannot be changed through a Date held elsewhere.
        this.start = (start == null) ? null : (Date) start.clone();
    }
    
    /**
     * @return the end
     */
    public Date getEnd() {
        return (this.end == null) ? null : (Date) this.end.clone();
    }
    
    /**
     * @param end The end to set
     */
    private void setEnd(Date end) {
        this.end = (end == null) ? null : (Date) end.clone();
    }
    
    /**
     * Get whether this range contains the specified index
     * @param i The index to check for containment.
     * @return True if the index is contained, otherwise false.
     */
    public boolean contains(long i) {
        // When length is 0 every index is contained. Otherwise the range is half-open: offset 10
        // and length 5 contain 10 through 14 but not 15.
        return !(this.length > 0) || (i >= this.offset && i < this.offset + length);
    }
    
    /**
     * Get whether this page specifies at least one time range.
     * @return True if at least one time range, otherwise false.
     */
    public boolean isTimeConstrained() {
        return this.start != null || this.end != null;
    }
    
    /**
     * Get whether this page is offset paged (a non-zero length is set).
     * @return True if an offset range is set.
     */
    public boolean isPaged() {
        // Only the length decides this; a non-zero offset with length 0 still counts as unpaged.
        return this.length != 0;
    }
    
    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("Page {");
        s.append("offset: ").append(this.offset);
        s.append("; length: ").append(length);
        s.append("; start: ").append(this.start);
        s.append("; end: ").append(this.end);
        s.append("}");
        return s.toString();
    }
}
