/*
 * Defines the two notification media, Email and IM, as commons-lang enum constants and maps each
 * constant's name to the class that implements it. getMediumInstance loads that class reflectively
 * and creates a new instance on every call.
 */
package com.torrotix.ubuild.domain.notification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * NotificationMedium
 */
public class NotificationMediumEnum extends org.apache.commons.lang.enums.Enum {

    private static final long serialVersionUID = 1L;

    /**
     * Must be declared before the constants, because static initializers run in source order and
     * the constructor writes to this map.
     */
    private static Map<String, String> name2classImplName = new HashMap<String, String>();

    public static final NotificationMediumEnum EMAIL = new NotificationMediumEnum("Email", NotificationMediumEmail.class.getName());
    public static final NotificationMediumEnum IM = new NotificationMediumEnum("IM", NotificationMediumXmppIm.class.getName());



    /**
     * @return an array of all instantiated NotificationMediumEnum objects
     */
    public static org.apache.commons.lang.enums.Enum[] getEnumArray() {
        List<org.apache.commons.lang.enums.Enum> enumList = new ArrayList<org.apache.commons.lang.enums.Enum>(getEnumList(NotificationMediumEnum.class));
        return enumList.toArray(new org.apache.commons.lang.enums.Enum[0]);
    }

    /**
     * @param name
     * @return an NotificationMediumEnum object based on the specified name
     */
    public static NotificationMediumEnum getEnum(String name) {
        return (NotificationMediumEnum) getEnum(NotificationMediumEnum.class, name);
    }



    private NotificationMediumEnum(String name, String clazz) {
        super(name);
        // A second constant created with an existing name would overwrite that name's class entry.
        name2classImplName.put(name, clazz);
    }

    public String getClassName() {
        return name2classImplName.get(this.getName());
    }

    public NotificationMedium getMediumInstance() {
        NotificationMedium instance = null;
        String className = getClassName();
        if (className != null) {
            try {
                @SuppressWarnings("rawtypes")
                Class clazz = Class.forName(className);
                // Uses the no-argument constructor. Any failure to load or create the class is
                // swallowed and null is returned, which is also the result when no class name is
                // mapped.
                instance = (NotificationMedium) clazz.newInstance();
            }
            catch (Exception e) {}
        }
        return instance;
    }
}
