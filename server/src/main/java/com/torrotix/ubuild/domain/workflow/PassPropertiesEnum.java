package com.torrotix.ubuild.domain.workflow;

/**
 * Workflow enumeration defining how workflow properties can be passed from parent to child workflow
 *
 */
public enum PassPropertiesEnum {


    /**
     * Do not pass on properties from the parent workflow to subsequent children
     */
    NONE,

    /**
     * Pass on properties that match the names of previously defined properties from the parent workflow
     */
    MATCHING_NAMES,

    /**
     * Pass on all the specified properties from the parent workflow to subsequent children
     */
    ALL;

    private static final long serialVersionUID = 4840150027035020883L;

    /**
     * Returns the name of the enum object.
     * @return
     *   The name.  Not <b>null</b>.
     */
    public String getName() {
        // Returns the declared constant name, such as "MATCHING_NAMES", which matches valueOf and
        // does not depend on declaration order.
        return name();
    }

}
