/*
 * Exercises ClassMetaData's field access without setters. A link's fields are injected by name and
 * then snapshot as original state. A criteria's state is extracted, changed through a setter and
 * injected back, which must restore the old value and leave it not dirty. Persistent sets built
 * from a list with duplicates must start clean.
 */
package com.torrotix.ubuild.domain.buildlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.ObjectFieldState;
import com.torrotix.persistence.collections.PersistentHashSet;
import com.torrotix.persistence.collections.PersistentLinkedHashSet;
import com.torrotix.ubuild.domain.currentactivity.CurrentActivityFilterBy;
import com.torrotix.ubuild.domain.currentactivity.CurrentActivityFilterCriteria;

import java.util.Arrays;

import org.junit.Test;

/**
 * Reads and writes object fields as the DAOs restore objects and the unit of work captures and
 * puts back their state on cancel.
 */
public class PersistentStateTest {

    @Test
    public void aRestoredLinkHoldsItsRowAsOriginalState() {
        ClassMetaData<BuildLifeLink> md = ClassMetaData.get(BuildLifeLink.class);
        BuildLifeLink link = new BuildLifeLink();
        // The values are injected by field name, bypassing the setters, the way a row's columns
        // are put in.
        md.getFieldMetaData("url").injectValue(link, "http://host/report");
        md.getFieldMetaData("name").injectValue(link, "Report");
        // The snapshot is taken after injection, so the original state holds the injected values.
        link.storeOriginalState();

        assertEquals("http://host/report", link.getUrl());
        assertEquals("Report", link.getOriginalState().get("name"));
    }

    @Test
    public void cancelPutsTheCapturedFieldsBack() {
        CurrentActivityFilterCriteria criteria = new CurrentActivityFilterCriteria(CurrentActivityFilterBy.Project, "a*");
        ObjectFieldState captured = ClassMetaData.getFor(criteria).extractState(criteria);
        criteria.setFilterValue("b*");

        ClassMetaData.getFor(criteria).injectState(criteria, captured);
        assertEquals("a*", criteria.getFilterValue());
        // The setter call left the object changed, yet after injecting the captured state it must
        // report not dirty.
        assertEquals(false, criteria.isDirty());
    }

    @Test
    public void aSetBuiltFromRepeatedElementsIsNotDirty() {
        // The list ["a", "a"] holds one duplicate that the set drops; building the set must not
        // mark it dirty.
        assertFalse(new PersistentHashSet<String>(Arrays.asList("a", "a")).isDirty());
        assertFalse(new PersistentLinkedHashSet<String>(Arrays.asList("a", "a")).isDirty());
    }
}
