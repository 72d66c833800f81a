package com.torrotix.persistence;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import com.torrotix.ubuild.domain.persistent.PersistenceException;

/**
 * The instance fields of a class and of its superclasses, for reading and writing the state of
 * objects without their accessors. The fields of the class itself come first, so a field name
 * declared again in a subclass means the subclass field. One instance is kept per class.
 */
public class ClassMetaData<T> {

    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************

    private static final Map<Class<?>, ClassMetaData<?>> class2metaData =
        new ConcurrentHashMap<Class<?>, ClassMetaData<?>>();

    //----------------------------------------------------------------------------------------------
    @SuppressWarnings("unchecked")
    public static <T> ClassMetaData<T> get(Class<T> targetClass) {
        ClassMetaData<T> result = (ClassMetaData<T>) class2metaData.get(targetClass);
        if (result == null) {
            result = new ClassMetaData<T>(targetClass);
            class2metaData.put(targetClass, result);
        }
        return result;
    }

    //----------------------------------------------------------------------------------------------
    public static ClassMetaData<?> get(String className)
    throws ClassNotFoundException {
        return get(Class.forName(className, true, ClassMetaData.class.getClassLoader()));
    }

    //----------------------------------------------------------------------------------------------
    @SuppressWarnings("unchecked")
    public static <T> ClassMetaData<T> getFor(T object) {
        return get((Class<T>) object.getClass());
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Replaces each field value of target that is a key of replacements by the value it maps to,
     * for example a reference to an original object by the reference to its copy.
     */
    public static void replaceValues(Object target, Map<?, ?> replacements) {
        for (FieldMetaData fmd : getFor(target).fieldMetaDataArray) {
            Object value = fmd.extractValue(target);
            if (value != null && replacements.containsKey(value)) {
                fmd.injectValue(target, replacements.get(value));
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Compares two objects of the same class field by field, leaving out the fields marked
     * {@link MetaDataIgnoreEquals} and the fields whose type is so marked.
     */
    public static boolean metaDataEquals(Object first, Object second) {
        if (first == second) {
            return true;
        }
        if (first == null || second == null || !first.getClass().equals(second.getClass())) {
            return false;
        }
        for (FieldMetaData fmd : getFor(first).fieldMetaDataArray) {
            Field field = fmd.getField();
            if (!field.isAnnotationPresent(MetaDataIgnoreEquals.class)
                    && !field.getType().isAnnotationPresent(MetaDataIgnoreEquals.class)
                    && !Objects.deepEquals(fmd.extractValue(first), fmd.extractValue(second))) {
                return false;
            }
        }
        return true;
    }

    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************

    private final Class<T> targetClass;
    private final FieldMetaData[] fieldMetaDataArray;
    private final Map<String, FieldMetaData> name2field = new HashMap<String, FieldMetaData>();

    //----------------------------------------------------------------------------------------------
    private ClassMetaData(Class<T> targetClass) {
        this.targetClass = targetClass;
        List<FieldMetaData> fields = new ArrayList<FieldMetaData>();
        for (Class<?> c = targetClass; c != null && !c.getName().startsWith("java."); c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                    FieldMetaData fmd = new FieldMetaData(field);
                    fields.add(fmd);
                    if (!name2field.containsKey(field.getName())) {
                        name2field.put(field.getName(), fmd);
                    }
                }
            }
        }
        this.fieldMetaDataArray = fields.toArray(new FieldMetaData[fields.size()]);
    }

    //----------------------------------------------------------------------------------------------
    public Class<T> getTargetClass() {
        return targetClass;
    }

    //----------------------------------------------------------------------------------------------
    public FieldMetaData[] getFieldMetaDataArray() {
        return fieldMetaDataArray.clone();
    }

    //----------------------------------------------------------------------------------------------
    /**
     * @return the field of that name, or null when the class has none.
     */
    public FieldMetaData getFieldMetaData(String fieldName) {
        return name2field.get(fieldName);
    }

    //----------------------------------------------------------------------------------------------
    public void injectFieldValue(Object target, String fieldName, Object value) {
        FieldMetaData fmd = getFieldMetaData(fieldName);
        if (fmd == null) {
            throw new IllegalArgumentException("No field " + fieldName + " in " + targetClass.getName());
        }
        fmd.injectValue(target, value);
    }

    //----------------------------------------------------------------------------------------------
    /**
     * @return the current values of all fields of target, by field name.
     */
    public ObjectFieldState extractState(Object target) {
        ObjectFieldState result = new ObjectFieldState();
        for (Map.Entry<String, FieldMetaData> entry : name2field.entrySet()) {
            result.put(entry.getKey(), entry.getValue().extractValue(target));
        }
        return result;
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Puts the values of a state taken by extractState back into the fields of target.
     */
    public void injectState(Object target, ObjectFieldState state) {
        for (Map.Entry<String, Object> entry : state.entrySet()) {
            FieldMetaData fmd = getFieldMetaData(entry.getKey());
            if (fmd != null) {
                fmd.injectValue(target, entry.getValue());
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Creates an instance through the constructor with exactly these parameter types, whatever
     * its visibility.
     */
    public T createNewInstance(Class<?>[] types, Object[] args) throws PersistenceException {
        try {
            Constructor<T> constructor = targetClass.getDeclaredConstructor(types);
            constructor.setAccessible(true);
            return constructor.newInstance(args);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            throw new PersistenceException("Cannot create " + targetClass.getName(), e);
        }
    }
}
