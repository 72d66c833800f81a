/*
 * A Hibernate entity that groups property sheet definitions under one id. Mutators mark the
 * embedded PersistenceData dirty, and a non-null persistence path makes the group versioned. The
 * set of definitions is the inverse side of PropSheetDef's group link.
 */
package com.torrotix.air.property.prop_sheet_group;

import com.torrotix.air.property.persistence.PersistenceData;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * A set of property sheet definitions that belong together (such as those of one plug-in).
 */
@Entity
@Table(name = "ps_prop_sheet_group")
public class PropSheetGroup extends AbstractEntity<UUID> {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    UUID id;

    @Embedded
    PersistenceData persistenceData = new PersistenceData();

    /**
     * Inverse side: the stored link is PropSheetDef.propSheetGroup. addPropSheetDef only updates
     * this in-memory set, so a definition is persisted as a member only through setPropSheetGroup
     * on the definition.
     */
    @OneToMany(mappedBy = "propSheetGroup")
    Set<PropSheetDef> propSheetDefs = new HashSet<PropSheetDef>();

    public PropSheetGroup() {
        this.id = IDGenerator.createID();
    }

    @Override
    public UUID getId() {
        return id;
    }

    public PersistenceData getPersistenceData() {
        return persistenceData;
    }

    public boolean isVersioned() {
        return persistenceData.getPath() != null;
    }

    public Set<PropSheetDef> getPropSheetDefSet() {
        return new HashSet<PropSheetDef>(propSheetDefs);
    }

    /**
     * @return the group's definition with the name, or null
     */
    public PropSheetDef getPropSheetDef(String name) {
        // A null name never matches and yields null. If two definitions share a name, which one is
        // returned depends on the unordered set.
        for (PropSheetDef propSheetDef : propSheetDefs) {
            if (name != null && name.equals(propSheetDef.getName())) {
                return propSheetDef;
            }
        }
        return null;
    }

    public void addPropSheetDef(PropSheetDef propSheetDef) {
        // Adding a definition already in the set keeps one entry but still marks the group dirty.
        propSheetDefs.add(propSheetDef);
        persistenceData.setDirty(true);
    }
}
