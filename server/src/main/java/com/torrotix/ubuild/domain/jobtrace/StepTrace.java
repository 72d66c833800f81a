package com.torrotix.ubuild.domain.jobtrace;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.integration.origami.commons.util.Duration;
import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.persistence.collections.PersistentHashMap;
import com.torrotix.persistence.collections.PersistentMap;
import com.torrotix.ubuild.domain.persistent.AbstractPersistent;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.UnableToDeleteException;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.property.PropertyValue;
import com.torrotix.ubuild.domain.property.PropertyValueHolder;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.services.jobs.JobStatusEnum;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents a step trace of a job in persistent storage.
 * 
 */
public class StepTrace extends AbstractPersistent implements Serializable, PropertyValueHolder<PropertyValue> { 
	private static final long serialVersionUID = 3571135571375558520L;
	
	protected Integer stepSeq;
	protected Handle jobTraceHandle;
	/**
	 * This field is transient. After deserialization it is null and gets rebuilt from
	 * jobTraceHandle when first used.
	 */
	protected transient JobTrace jobTrace;
	protected String name;
	protected Date startDate;
	protected Date endDate;
	protected JobStatusEnum status;
	protected boolean ignoreMyFailures = false;
	protected boolean parallelExecution = false;
	
    /**
     * Persistent map<String, PropertyValue> of the property values.
     */
    PersistentMap<String, PropertyValue> name2propertyValue = new PersistentHashMap<String, PropertyValue>();
	
	/**
	 * Creates a StepTrace for an already persisted step.
	 */	
	protected StepTrace(Handle jobTraceHandle, String name, Integer stepSeq) {
		// false marks a step that already exists in storage. The other constructor passes true for
		// a new step.
		super(false);
		this.jobTraceHandle = jobTraceHandle;
		this.name = name;
		this.stepSeq = stepSeq;
	}

	/**
	 * Use this constructor to create a new StepTrace object. 
	 */	
	protected StepTrace(JobTrace jobTrace, String name, Integer stepSeq, boolean ignoreMyFailures, boolean parallelExecution) {
		super(true);
		this.jobTrace = jobTrace;
		this.jobTraceHandle = Handle.valueOf(jobTrace);
		this.name = name;
		this.stepSeq = stepSeq;
		this.ignoreMyFailures = ignoreMyFailures;
		this.parallelExecution = parallelExecution;
	}


	public JobTrace getJobTrace() {
		if (jobTrace == null) {
			jobTrace = (JobTrace) jobTraceHandle.dereference();
		}
		return jobTrace;
	}

    public Integer getSeq() {
        return stepSeq;
    }
	
	public void setSeq(Integer stepSeq) {
		if (!ObjectUtil.isEqual(this.stepSeq, stepSeq)) {
			this.stepSeq = stepSeq;
			setDirty();
		}
	}

	@Override
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		if (!ObjectUtil.isEqual(this.name, name)) {
			setDirty();
			this.name = name;
		}
	}
	
	public Date getStartDate() {
		// Dates are cloned both when read and when set, so outside changes cannot alter this
		// object without marking it dirty.
		return startDate == null ? null : (Date) startDate.clone();
	}
	
	public void setStartDate(Date startDate) {
		if (!ObjectUtil.isEqual(this.startDate, startDate)) {
			setDirty();
			this.startDate = startDate == null ? null : (Date) startDate.clone();
		}
	}
	
	public Date getEndDate() {
		return endDate == null ? null : (Date) endDate.clone();
	}
	
	public void setEndDate(Date endDate) {
		if (!ObjectUtil.isEqual(this.endDate, endDate)) {
			setDirty();
			this.endDate = endDate == null ? null : (Date) endDate.clone();
		}
	}
	
	/**
	 * Returns null when the job trace has no start date. The step's own start date may still be
	 * null here.
	 */
	public Duration getOffset() {
		return getJobTrace().getStartDate() == null
		   ? null : new Duration(getJobTrace().getStartDate(), getStartDate());
	}
	
	public Duration getDuration() {
		// Returns null when the step never started. The end date may be null while the step is
		// still running.
		return getStartDate() == null ? null : new Duration(getStartDate(), getEndDate());
	}
	
	public JobStatusEnum getStatus() {
		return status;
	}
	
	public void setStatus(JobStatusEnum status) {
		if (!ObjectUtil.isEqual(this.status, status)) {
			setDirty();
			this.status = status;
		}
	}
	
	public void complete(Date date, JobStatusEnum status) {
		// A step that completes without ever starting gets the same start and end date, so its
		// duration is zero.
		if (getStartDate() == null) {
			setStartDate(date);
		}
		setEndDate(date);
		setStatus(status);
	}
	
	public boolean isIgnoreMyFailures() {
		return ignoreMyFailures;
	}

	public boolean isParallelExecution() {
		return parallelExecution;
	}

	@Override
	public void delete() {
		// The project edit permission is needed only when the trace belongs to a project. Without
		// it the delete fails with UnableToDeleteException before the system-wide check runs.
		Project project = getJobTrace().getProject();
		if (project != null) {
			if (!Authority.getInstance().hasPermission(project, UBuildAction.PROJECT_EDIT)) {
				throw new UnableToDeleteException(TranslateMessage.translate("JobTraceDeleteException", project.getName()));
			}
		}
		
		Authority.getInstance().assertPermission(UBuildAction.DELETE_RUNTIME_HISTORY);
		
		super.delete();
	}
	
	/**
     * Sets the value for the specified property.
     * @param propertyName The name of the property for which the value will be set.
     * @param value The property value string.
     * @param secure Whether the property value is secure.
     */
    @Override
    public void setPropertyValue(String propertyName, String value, boolean secure) {
        setPropertyValue(propertyName, new PropertyValue(value, secure));
    }
    
	
	/**
	 * Sets the value for the specified property.
	 * @see com.torrotix.ubuild.domain.property.PropertyValueHolder#setPropertyValue(java.lang.String, com.torrotix.ubuild.domain.property.PropertyValue)
	 */
	@Override
	public void setPropertyValue(String propertyName, PropertyValue value) {
		
		// Names that are only whitespace are rejected, as well as null and "".
		if (propertyName == null || propertyName.trim().length() == 0) {
			throw new IllegalArgumentException("Property names can not be empty or null");
		}
		
		PropertyValue oldValue = getPropertyValue(propertyName);
		
		// Setting a value equal to the current one leaves the object clean.
		if (!ObjectUtil.isEqual(value, oldValue)) {
			// mark this object dirty
			setDirty();
			
			// A null PropertyValue, or one whose string is null, removes the entry instead of
			// storing it.
			if ((value == null) || (value.getValue() == null)) {
				getPropertyMap().remove(propertyName);
			}
			else {
				getPropertyMap().put(propertyName, value);
			}
		}
	}
	
	/**
	 * Gets the persistent map with all property name/value mappings.
	 * @return A persistent map with all property name/value mappings.
	 */
	protected PersistentMap<String, PropertyValue> getPropertyMap() {
		return name2propertyValue;
	}
	
	
	/**
	 * Removes a property value.
	 * @see com.torrotix.ubuild.domain.property.PropertyValueHolder#removePropertyValue(java.lang.String)
	 */
	@Override
	public void removePropertyValue(String name) {
		// This works because a null value makes setPropertyValue remove the entry.
		setPropertyValue(name, (PropertyValue) null);
	}
	
	
	/**
	 * Gets the value for the specified property.
	 * @see com.torrotix.ubuild.domain.property.PropertyValueHolder#getPropertyValue(java.lang.String)
	 */
	@Override
	public PropertyValue getPropertyValue(String propertyName) {
		return name2propertyValue.get(propertyName);
	}
	
	
	/**
	 * Gets a list of the property names that have values.
	 * @see com.torrotix.ubuild.domain.property.PropertyValueHolder#getPropertyNames()
	 */
	@Override
	public String[] getPropertyNames() {
		String[] result = name2propertyValue.keySet().toArray(new String[0]);
		// Names are returned in sorted order, whatever order the map holds them in.
		Arrays.sort(result);
		return result;
	}
	
	
	/**
	 * Checks if there is a value for the specified property.
	 * @see com.torrotix.ubuild.domain.property.PropertyValueHolder#hasPropertyValue(java.lang.String)
	 */
	@Override
	public boolean hasPropertyValue(String name) {
		return getPropertyValue(name) != null;
	}
	
	
	/**
	 * Gets a copy of the property name=>value Map.
	 */
	public Map<String, PropertyValue> getPropertyValueMap() {
		// This is a snapshot. Later property changes do not show up in it, and the returned map
		// cannot be modified.
		return Collections.unmodifiableMap(new HashMap<String, PropertyValue>(name2propertyValue));
	}
}
