/*
 * Stores one value that a select property may take as its own row, tied to its PropDef and ordered
 * by seq within that definition's list. PropDef.addAllowedValue makes each one, and PropDef's copy
 * constructor copies allowed values by adding new ones through that method.
 */
package com.torrotix.air.property.prop_def;

import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * One value a select property may take, with the label shown for it.
 */
@Entity
@Table(name = "ps_prop_def_allowed_value")
public class PropDefAllowedValue extends AbstractEntity<UUID> {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    UUID id;

    @NotNull
    @ManyToOne
    @JoinColumn(name = "prop_def_id", updatable = false)
    PropDef propDef;

    /**
     * The position in the definition's list: addAllowedValue passes the list's current size, so
     * the first value gets 0 and the second gets 1, and PropDef orders its collection by this
     * column.
     */
    @Column(name = "seq")
    int seq;

    @NotNull
    @Column(name = "value")
    @Length(max = 4000)
    String value;

    @Column(name = "label")
    @Length(max = 4000)
    String label;

    protected PropDefAllowedValue() {
        // Default constructor needed by hibernate
    }

    /**
     * Each value gets a fresh id here, so copies made for another definition never share rows with
     * the original.
     */
    PropDefAllowedValue(PropDef propDef, int seq, String value, String label) {
        this.id = IDGenerator.createID();
        this.propDef = propDef;
        this.seq = seq;
        this.value = value;
        this.label = label;
    }

    @Override
    public UUID getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    /**
     * @return the label, or the value if there is none
     */
    public String getLabel() {
        // A value "blue" added with a null label is shown as "blue".
        return label != null ? label : value;
    }
}
