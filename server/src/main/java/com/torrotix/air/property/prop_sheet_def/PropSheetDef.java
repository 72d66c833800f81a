/*
 * A Hibernate entity that describes, as an ordered list of PropDef children, the properties
 * carried by the property sheets made from it. Each mutator marks the embedded PersistenceData
 * dirty. Getters hand out copies of the collections, so callers change them only through these
 * methods. Adding a definition checks that it is owned here and that its name is unique. Removing
 * a definition also sends a PropDefDeletedEvent through the configured EventSender, when there is
 * one.
 */
package com.torrotix.air.property.prop_sheet_def;

import com.torrotix.air.property.PropertyConfiguration;
import com.torrotix.air.property.persistence.PersistenceData;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_def.PropDefDeletedEvent;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.air.services.event.EventSender;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * Defines the properties (their types, defaults and rules) of the property sheets made from it.
 */
@Entity
@Table(name = "ps_prop_sheet_def")
public class PropSheetDef extends AbstractEntity<UUID> {

    private static final long serialVersionUID = 1L;

    /**
     * Assigned by IDGenerator in the public constructor rather than by the database; stored as
     * text because of the uuid-char type.
     */
    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    UUID id;

    /**
     * Has no setter, so it is fixed at construction; getPropDef and PropSheetGroup.getPropSheetDef
     * find entries by this name.
     */
    @Column(name = "name")
    @Length(max = 256)
    String name;

    @Column(name = "description")
    @Length(max = 4000)
    String description;

    @ManyToOne
    @JoinColumn(name = "prop_sheet_group_id")
    PropSheetGroup propSheetGroup;

    /**
     * Carries the dirty and deleted flags and the path; a non-null path is what isVersioned
     * reports as versioned.
     */
    @Embedded
    PersistenceData persistenceData = new PersistenceData();

    /**
     * Loaded in seq order. With cascade ALL and orphanRemoval, a PropDef taken out of this list is
     * deleted from the store at the next flush, not just unlinked.
     */
    @OneToMany(mappedBy = "propSheetDef", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("seq")
    List<PropDef> propDefs = new ArrayList<PropDef>();

    /**
     * Inverse side of PropSheet.propSheetDef with no cascade, so nothing here saves or deletes
     * sheets; it only reflects the link the sheets hold.
     */
    @OneToMany(mappedBy = "propSheetDef")
    Set<PropSheet> propSheets = new HashSet<PropSheet>();

    protected PropSheetDef() {
        // Default constructor needed by hibernate
    }

    public PropSheetDef(String name) {
        this.id = IDGenerator.createID();
        this.name = name;
    }

    @Override
    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
        persistenceData.setDirty(true);
    }

    public PersistenceData getPersistenceData() {
        return persistenceData;
    }

    public boolean isVersioned() {
        return persistenceData.getPath() != null;
    }

    public PropSheetGroup getPropSheetGroup() {
        return propSheetGroup;
    }

    public void setPropSheetGroup(PropSheetGroup propSheetGroup) {
        this.propSheetGroup = propSheetGroup;
        persistenceData.setDirty(true);
    }

    /**
     * @return a copy of the property definitions, in order
     */
    public List<PropDef> getPropDefList() {
        // A copy, so reordering or removing entries in the returned list leaves this definition
        // and its dirty flag untouched.
        return new ArrayList<PropDef>(propDefs);
    }

    /**
     * @return the property definition with the name, or null
     */
    public PropDef getPropDef(String propName) {
        // Linear scan in list order that returns the first name match, so the cost grows with the
        // number of definitions.
        for (PropDef propDef : propDefs) {
            if (propDef.getName().equals(propName)) {
                return propDef;
            }
        }
        return null;
    }

    /**
     * Creates a property definition at the end of this one's.
     */
    public PropDef createPropDef(PropDef.PropDefType type, String propName) {
        // The PropDef is built with this definition as its owner, so it passes the ownership check
        // in addPropDef. A name clash still throws there, after the object was built.
        PropDef result = new PropDef(this, type, propName);
        addPropDef(result);
        return result;
    }

    /**
     * @throws IllegalArgumentException if the definition belongs to another sheet definition, or
     *         a definition of the same name is here already
     */
    public void addPropDef(PropDef propDef) {
        // Identity comparison: a PropDef built for another sheet definition is refused even if it
        // looks the same.
        if (propDef.getPropSheetDef() != this) {
            throw new IllegalArgumentException("Property " + propDef.getName() + " belongs to another definition");
        }
        PropDef existing = getPropDef(propDef.getName());
        // Adding the same object again is a no-op. For example, a second add of a PropDef named
        // "port" changes nothing, while a different PropDef named "port" throws.
        if (existing != null && existing != propDef) {
            throw new IllegalArgumentException("A property named " + propDef.getName() + " already exists");
        }
        // Only a genuinely new definition changes the list and marks the definition dirty.
        if (existing == null) {
            propDefs.add(propDef);
            persistenceData.setDirty(true);
        }
    }

    /**
     * Removes the definition; the property sheets made from this one lose their values of it
     * (through the PropDefDeletedEvent sent).
     */
    public void removePropDef(PropDef propDef) {
        // The event is sent only when the list really held the definition, so removing an absent
        // one does nothing at all.
        if (propDefs.remove(propDef)) {
            persistenceData.setDirty(true);
            EventSender sender = PropertyConfiguration.getInstance().getEventSender();
            // Without an event sender the definition is still removed, but the sheets made from
            // this definition are not told to drop their values.
            if (sender != null) {
                sender.sendEvent(new PropDefDeletedEvent(propDef));
            }
        }
    }

    /**
     * @return the property sheets made from this definition
     */
    public Set<PropSheet> getPropSheetList() {
        // A copy of the inverse collection; it reflects what Hibernate loaded, not sheets created
        // since in this session.
        return new HashSet<PropSheet>(propSheets);
    }

    @Override
    public String toString() {
        return "PropSheetDef[" + name + "]";
    }
}
