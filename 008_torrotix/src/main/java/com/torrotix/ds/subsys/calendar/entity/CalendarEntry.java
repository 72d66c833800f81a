/*
 * Persists one calendar entry: a time in epoch milliseconds, an optional name, required event-data
 * text and fired and cancelled flags. Each entry is linked many-to-many to Calendar rows through a
 * join table that this side owns. The id is made when the object is created, so equals and
 * hashCode work before the entity is saved. Callers build an entry, attach calendars and later
 * call fire once. Rescheduling is refused after firing, and no public method undoes a cancel.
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
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
* Class modeling a scheduled, single entry into a Calendar.
*/
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "deployServerCache")
@Entity
@Table(name="cal_entry")
public class CalendarEntry
    extends AbstractEntity<UUID> {
    /** Serial Version UID */
    private static final long serialVersionUID = 774397239265549384L;
    
    /**
     * Assigned at construction rather than by the database, so a new, unsaved entry already has a
     * stable identity.
     */
    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id = IDGenerator.createID();
    
    /**
     * This side owns the link, so rows in cal_entry_to_calendar are written from this list.
     */
    @ManyToMany
    @JoinTable(name = "cal_entry_to_calendar",
        joinColumns = @JoinColumn(name = "entry_id"),
        inverseJoinColumns = @JoinColumn(name = "calendar_id")
    )
    private List<Calendar> calendars = new ArrayList<Calendar>();
    
    /**
     * Kept as epoch milliseconds. It is null only on an instance made by the no-argument
     * constructor before Hibernate fills it.
     */
    @NotNull
    @Column(name = "scheduled_date")
    private Long scheduledDate;

    @Column(name = "name")
    @Length(max = 255)
    private String name;
    
    /**
     * Stored as Y or N through the yes_no type, as is cancelled below.
     */
    @NotNull
    @Column(name = "fired")
    @Type(type = "yes_no")
    private boolean fired;
    
    @NotNull
    @Column(name = "cancelled")
    @Type(type = "yes_no")
    private boolean cancelled;
    
    @NotNull
    @Lob
    @Column(name = "event_data")
    private String eventData;
    
    /**
     * Constructor that should only be used internally by Hibernate.
     */
    private CalendarEntry() {
    }
    
    /**
     * Constructor used to create an event.
     * 
     * @param scheduledDate  the scheduled date of the event.
     */
    public CalendarEntry(String name, Date scheduledDate, String eventData) {
        // eventData is checked first, so a null value fails before any field is set. scheduledDate
        // must be non-null, and unlike setScheduledDate no past-date check is made here.
        Check.nonNull(eventData, "eventData");
        
        this.setName(name);
        this.scheduledDate = scheduledDate.getTime();
        this.eventData = eventData;
    }
    
    @Override
    public UUID getId() {
        return id;
    }
    
    /**
     * Returns a copy, so changing it does not alter the mapping; use addCalendar and
     * removeCalendar instead.
     */
    public List<Calendar> getCalendars() {
        List<Calendar> result = new ArrayList<Calendar>();
        result.addAll(calendars);
        return result;
    }
    
    public void addCalendar(Calendar calendar) {
        // Skips a calendar that is already present according to Calendar.equals, so the join table
        // never gets a duplicate pair.
        if (!calendars.contains(calendar)) {
            calendars.add(calendar);
        }
    }
    
    public void removeCalendar(Calendar calendar) {
        // Removes the first equal element; a calendar that is not in the list leaves it unchanged.
        calendars.remove(calendar);
    }

    public Date getScheduledDate() {
        Date result = null;
        // A new Date is built on each call, so callers cannot change the stored time through the
        // result.
        if (scheduledDate != null) {
            result = new Date(scheduledDate);
        }
        return result;
    }
    
    public void setScheduledDate(Long scheduledDate) {
        // Once fired is true, no new time is accepted.
        if (this.fired) {
            throw new TranslatableException(
                    "Can't reschedule Calendar Entries that have already fired.");
        }

        // Only times strictly before the current millisecond are refused; for example, now minus 1
        // ms throws.
        if (scheduledDate < System.currentTimeMillis()) {
            throw new TranslatableException(
                    "Can't reschedule unfired Calendar Entries into the past.");
        }

        this.scheduledDate = scheduledDate;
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
    
    /**
     * No public setter clears the flag, so from outside this class a cancel is one-way.
     */
    public void cancel() {
        setCancelled(true);
    }
    
    public boolean isCancelled() {
        return cancelled;
    }
    
    private void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
    
    public boolean isFired() {
        return fired;
    }
    
    /**
     * Public and unchecked, unlike fire, so it can also set the flag back to false.
     */
    public void setFired(boolean fired) {
        this.fired = fired;
    }
    
    public void fire() throws CalendarException {
        // A second call throws with the scheduled date in the message. The first call only flips
        // fired and does not touch the time or the calendars.
        if (isFired()) {
            throw new CalendarException("Event was fired already on "
                    + this.getScheduledDate());
        } else {
            setFired(true);
        }
    }
    
    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof CalendarEntry) {
            CalendarEntry other = (CalendarEntry) obj;
            // Identity rests on the id alone, which is fixed at construction.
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
        // Combines the class hash and then the id hash using the usual multiplier of 31.
        hash = hash * 31 + getClass().hashCode();
        hash = hash * 31 + getId().hashCode();
        
        return hash;
    }
    
    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "#" + this.getId() +
                " (" + this.getName() + "@" + this.getScheduledDate() +
                ", fired: " + this.isFired() +
                ", cancelled: " + this.isCancelled() + ")";
    }
}
