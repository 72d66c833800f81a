package com.torrotix.ubuild.domain.step;

import com.torrotix.ubuild.domain.persistent.MarshallingException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the StepConfigMetaData declared for one target class, loaded by
 * WithStepConfigMetaDataXMLMarshaller and cached per class.
 */
public class WithStepConfigMetaData implements Serializable {
    
    private static final long serialVersionUID = 4272406632845321197L;
    
    // cache of metadata per target class; entries are never removed
    static private WithStepConfigMetaDataXMLMarshaller marshaller = new WithStepConfigMetaDataXMLMarshaller();
    static private Map class2result = new HashMap();
    
    /**
     * Synchronized because the cache is a plain HashMap. When no resource exists, read returns
     * null, so the lookup repeats on every call.
     */
    static public synchronized WithStepConfigMetaData get(Class targetClass)
    throws MarshallingException {
        WithStepConfigMetaData result = (WithStepConfigMetaData) class2result.get(targetClass);
        if (result == null) {
            result = marshaller.read(targetClass);
            class2result.put(targetClass, result);
        }
        
        return result;
    }
    
    //////////////////////////////////////////////////////////////
    // Instance Data.
    //////////////////////////////////////////////////////////////
    
    private Class targetClass = null;
    /**
     * Keeps the order in which entries appear in the XML; both lookups return the first match.
     */
    private List stepMetaDataList = new ArrayList();

    //////////////////////////////////////////////////////////////
    // Constructors.
    //////////////////////////////////////////////////////////////

    /**
     * Constructs a WithStepConfigMetaData.
     * @param targetClass The class targeted by the metadata.
     */
    public WithStepConfigMetaData(Class targetClass) {
        this.targetClass = targetClass;
    }
    
    //////////////////////////////////////////////////////////////
    // Getters.
    //////////////////////////////////////////////////////////////
    
    /**
     * Gets the target class.
     * @return The target class.
     */
    public Class getTargetClass() {
        return this.targetClass;
    }
    
    /**
     * Gets an array of the StepConfigMetaData.
     * @return The StepConfigMetaData array of the class.
     */
    public StepConfigMetaData[] getStepConfigMetaDataArray() {
        // Returns a new array, so changing it does not change the list.
        StepConfigMetaData[] result = new StepConfigMetaData[stepMetaDataList.size()];
        stepMetaDataList.toArray(result);
        
        return result;
    }
    
    /**
     * Gets the StepConfigMetaData for a specified Step type.
     * @param stepTypeName The Step type name for which to get the meta data.
     * @return The StepConfigMetaData data for the specified name.
     */
    public StepConfigMetaData getStepConfigMetaData(String stepTypeName) {
        StepConfigMetaData result = null;
        StepConfigMetaData temp = null;
        for (int i = 0; i < stepMetaDataList.size(); i++) {
            temp = (StepConfigMetaData ) stepMetaDataList.get(i);
            // stepTypeName must not be null, or equals throws NullPointerException.
            if (stepTypeName.equals(temp.getTypeName()) ) {
                result = temp;
                break;
            }
        }
        return result;
    }
    
    /**
     * Gets the StepConfigMetaData for the specified step class.
     * @param stepType The step type (class) for which meta data is sought.
     * @return The StepConfigMetaData for the specified step type.
     */
    public StepConfigMetaData getStepConfigMetaData(Class stepType) {
        StepConfigMetaData result = null;
        StepConfigMetaData temp = null;
        for (int i = 0; i < stepMetaDataList.size(); i++) {
            temp = (StepConfigMetaData ) stepMetaDataList.get(i);
            // Matches by assignability: the first entry whose step class is stepType or a subtype
            // of it. Passing a supertype can therefore return any listed subclass that comes
            // first.
            if (stepType.isAssignableFrom(temp.getStepClass())) {
                result = temp;
                break;
            }
        }
        return result;
    }
    
    //////////////////////////////////////////////////////////////
    // Protected Methods.
    //////////////////////////////////////////////////////////////
    
    protected void addStepConfigMetaData(StepConfigMetaData stepMetaData) {
        stepMetaDataList.add(stepMetaData);
    }
}
