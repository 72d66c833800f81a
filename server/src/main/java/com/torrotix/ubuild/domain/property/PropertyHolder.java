package com.torrotix.ubuild.domain.property;

import java.util.List;

/**
 * For objects that have a set of properties that users can enter values for.
 * Offers a common interface for such objects.
 */
public interface PropertyHolder<P extends Property> {

    /**
     * Text describing this holder.
     */
    public String getHolderDescription();
    /**
     * The properties held here. This method is preferred over the deprecated getPropertyArray.
     */
    public List<P> getPropertyList();
    /**
     * @return the array of properties associated by this holder.
     * @deprecated Use getPropertyList() instead.
     */
    @Deprecated
    public P[] getPropertyArray();

    /**
     * @param name
     * @return the named property.
     */
    public P getProperty(String name);

    /**
     * @param name
     * @return whether this property exists in this holder (not in its ancestors)
     */
    public boolean hasProperty(String name);

    /**
     * Add a property to this holder.
     * @param prop
     */
    public void addProperty(P prop);

    /**
     * Remove a property from this holder.
     * @param name
     */
    public void removeProperty(String name);
    /**
     * Overload that removes by instance rather than by name.
     */
    public void removeProperty(P prop);

    /**
     * @param propName
     * @return the property holder nearest to this one that contains a definition of the property with
     *          the given name. If this property holder contains the named property, this holder will
     *          be returned. If there is no holder that defines the given property, null is returned.
     */
    public PropertyHolder<? extends Property> getInheritedPropertyHolderForProperty(String propName);
}
