package com.torrotix.ubuild.domain.persistent;

import com.torrotix.commons.util.xml.ItemMarshallingStrategy;

import java.io.Serializable;

/**
 * Holds the id of a persistent object. A Handle shares the wrapper of the object it was made
 * from, so it sees the id the object gets when it is first stored.
 */
public class IdentityWrapper implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;

    public IdentityWrapper() {
    }

    public IdentityWrapper(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    /**
     * @throws IllegalStateException if a different id is already set
     */
    public void setId(Long id) {
        if (this.id != null && !this.id.equals(id)) {
            throw new IllegalStateException("Id " + this.id + " can not be changed to " + id);
        }
        this.id = id;
    }

    /**
     * Wrappers are equal when they are the same wrapper or hold the same id.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IdentityWrapper)) {
            return false;
        }
        Long thatId = ((IdentityWrapper) o).id;
        return id != null && id.equals(thatId);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        return String.valueOf(id);
    }

    /**
     * Writes a wrapper as its id and reads the id back into a new wrapper.
     */
    public static class IdentityWrapperItemMarshallingStrategy
    implements ItemMarshallingStrategy<IdentityWrapper> {

        public String convertToString(IdentityWrapper o) {
            return (o == null || o.getId() == null) ? null : o.getId().toString();
        }

        public IdentityWrapper convertToObject(Class<IdentityWrapper> convertTo, String value) {
            if (value == null || value.length() == 0) {
                return null;
            }
            return new IdentityWrapper(Long.valueOf(value));
        }
    }
}
