/*
 * Tracks a dirty flag and a registry of dependents. PersistentDependent extends this interface, so
 * dependents can nest.
 */
package com.torrotix.ubuild.domain.persistent;

import java.io.Serializable;

public interface PersistentDependentOwner extends Serializable {
	public void setDirty();
	
	public boolean isDirty();
	
	public void setDirty(boolean dirty);
	
	public void registerDependent(PersistentDependent dependent);
	
	public void removeDependent(PersistentDependent dependent);

	public PersistentDependent[] getDependentArray();
}
