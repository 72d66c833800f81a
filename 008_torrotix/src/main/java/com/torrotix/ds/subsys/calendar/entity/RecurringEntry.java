/*
 * Persists a repeating calendar event made of a start time in epoch milliseconds, a pattern whose
 * first letter picks a monthly, weekly, daily or hourly step, an optional name and required event
 * data. incrementFromDate takes one step, and getNextDate steps from the stored start until it
 * passes a given moment. fire uses getNextDate to move the stored start one step ahead, and
 * getInstances expands the series inside a range into separate, unsaved CalendarEntry objects.
 * Links to Calendar are mapped by Calendar's recurringEntries collection.
 */
package com.torrotix.ds.subsys.calendar.entity;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.util.Check;
import com.torrotix.ds.subsys.calendar.CalendarException;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
* Class modeling a scheduled, recurring entry into a Calendar.
*/
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "deployServerCache")
@Entity
@Table(name="cal_recurring_entry")
public class RecurringEntry
    extends AbstractEntity<UUID> {
    /** Serial Version UID */
    private static final long serialVersionUID = 774397239265549384L;
    
    /**
     * Generated when the object is created, so identity is fixed before saving.
     */
    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id = IDGenerator.createID();
    
    /**
     * Calendar's recurringEntries side owns this relation, and this list is the inverse view of
     * it.
     */
    @ManyToMany(mappedBy="recurringEntries")
    private List<Calendar> calendars = new ArrayList<Calendar>();
    
    /**
     * Must hold at least one character, because incrementFromDate reads the first one; only M, W,
     * D and H are handled there.
     */
    @NotNull
    @Column(name = "recurrence_pattern")
    @Length(min = 1, max = 255)
    private String recurrencePattern;
    
    /**
     * The anchor of the series: every computed occurrence is this time plus a whole number of
     * steps.
     */
    @NotNull
    @Column(name = "scheduled_date")
    private Long scheduledDate;

    @Column(name = "name")
    @Length(max = 255)
    private String name;
    
    @NotNull
    @Lob
    @Column(name = "event_data")
    private String eventData;
    
    /**
     * Constructor that should only be used internally by Hibernate.
     */
    private RecurringEntry() {
    }
    
    /**
     * Constructor used internally to create an event.
     * 
     * @param scheduledDate  the scheduled date of the event.
     */
    protected RecurringEntry(String name, Date scheduledDate, String eventData, String recurrencePattern) {
        // A null eventData fails before any field is set. The pattern is stored without being
        // checked here.
        Check.nonNull(eventData, "eventData");
        
        this.setName(name);
        this.scheduledDate = scheduledDate.getTime();
        this.eventData = eventData;
        this.recurrencePattern = recurrencePattern;
    }
    
    @Override
    public UUID getId() {
        return id;
    }
    
    public List<Calendar> getCalendars() {
        List<Calendar> result = new ArrayList<Calendar>();
        result.addAll(calendars);
        return result;
    }
    
    public void addCalendar(Calendar calendar) {
        if (!calendars.contains(calendar)) {
            calendars.add(calendar);
        }
    }
    
    public void removeCalendar(Calendar calendar) {
        calendars.remove(calendar);
    }

    public Date getScheduledDate() {
        Date result = null;
        if (scheduledDate != null) {
            result = new Date(scheduledDate);
        }
        return result;
    }
    
    public void setScheduledDate(Long scheduledDate) {
        // Only times strictly before now are refused. Unlike CalendarEntry, there is no fired
        // state that blocks rescheduling.
        if (scheduledDate < System.currentTimeMillis()) {
            throw new TranslatableException(
                    "Can't move events to before the current date.");
        }

        this.scheduledDate = scheduledDate;
    }
    
    public String getRecurrencePattern() {
        return recurrencePattern;
    }
    
    public void setRecurrencePattern(String recurrencePattern) {
        // Nothing is checked here. An empty value, or one whose first letter is not M, W, D or H,
        // makes later date stepping throw.
        this.recurrencePattern = recurrencePattern;
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        Validate.checkStringForControlCharacters(name);
        this.name = name;
    }
    
    public String getEventData() {
        return eventData;
    }
    
    public void setEventData(String eventData) {
        Check.nonNull(eventData, "eventData");
        this.eventData = eventData;
    }
    
    public void fire() throws CalendarException, CalendarEntryOnBlackoutException {
        // Passing the stored time itself makes getNextDate step exactly once, even if the result
        // is still in the past. For example, daily at 08:00 Monday becomes 08:00 Tuesday.
        Date date = new Date(scheduledDate);
        
        // Reschedule
        this.scheduledDate = this.getNextDate(date).getTime();
    }
    
    public List<CalendarEntry> getInstances(Date from, Date to) {
        List<CalendarEntry> result = new ArrayList<CalendarEntry>();
        
        // Equal bounds are refused as well as reversed ones.
        if (!from.before(to)) {
            throw new TranslatableException("From (%s) is not before To (%s)", from, to);
        }
        else {
            // The first instance is strictly after from, so an occurrence exactly at from is left
            // out, while one exactly at to is kept.
            Date current = this.getNextDate(from);
            
            while (!current.after(to)) {
                // Each instance is a new CalendarEntry with its own id and no calendars attached,
                // and none of them is saved here.
                CalendarEntry event = new CalendarEntry(name, current, eventData);
                result.add(event);
                current = this.incrementFromDate(current);
            }
        }
        
        return result;
    }
    
    public Date getNextDate(Date start) {
        // Stepping starts at the stored anchor rather than at start, so occurrences keep the
        // anchor's time of day. If the anchor is already after start, it is returned unchanged.
        // Example with pattern "H", anchor 10:00 and start 12:30: 11:00, then 12:00, then 13:00 is
        // returned.
        Date nextDate = new Date (scheduledDate);
        while (!nextDate.after(start)) {
            nextDate = this.incrementFromDate(nextDate);
        }
        
        return nextDate;
    }
    
    private Date incrementFromDate(Date start) {
        // Uses the default time zone and locale, so day and month steps follow local calendar
        // rules.
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTime(start);
        String recurrenceType = recurrencePattern.substring(0,1);
        
        if (recurrenceType.equals("M")) {
            // Calendar clamps to the month's last day. From 31 January one step gives 28 or 29
            // February, and the next step gives the 28th or 29th of March, not the 31st.
            calendar.add(java.util.Calendar.MONTH, 1);
        }
        else if (recurrenceType.equals("W")) {
            calendar.add(java.util.Calendar.DAY_OF_MONTH, 7);
        }
        else if (recurrenceType.equals("D")) {
            calendar.add(java.util.Calendar.DAY_OF_MONTH, 1);
        }
        else if (recurrenceType.equals("H")) {
            calendar.add(java.util.Calendar.HOUR, 1);
        }
        else {
            // Reached for any other first letter, and it aborts getNextDate, getInstances and
            // fire.
            throw new RuntimeException("Unexpected recurrence type: " + recurrenceType);
        }
        
        return calendar.getTime();
    }
    
    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof RecurringEntry) {
            RecurringEntry other = (RecurringEntry) obj;
            // Equality rests on the id alone.
            result = other.getId().equals(getId());
        }
        
        return result;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        int hash = 1;
        hash = hash * 31 + getClass().hashCode();
        hash = hash * 31 + getId().hashCode();
        
        return hash;
    }
    
    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "#" + this.getId() +
                " (" + this.getName() + "@" + this.getScheduledDate() + ")";
    }
}
