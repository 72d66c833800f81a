/*
 * Holds one committer: a name, per-repository aliases, the latest commit date and a license type.
 * isLicenseNeeded flags a commit within the last 30 days, and isLicensed flags any type other than
 * NONE. RepositoryCommitterComparator orders committers by these.
 */
package com.torrotix.ubuild.domain.repositoryusers;

import com.torrotix.ubuild.services.license.rcl.UCBLicenseType;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class RepositoryCommitter implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String name;
    /**
     * Alias equality is object identity, since RepositoryCommitterAlias does not override equals.
     * So addAlias accepts every new instance, and removeAlias needs the instance actually stored.
     */
    protected Set<RepositoryCommitterAlias> aliasSet = new HashSet<RepositoryCommitterAlias>();
    protected Date lastCommitDate;
    private UCBLicenseType licenseType = UCBLicenseType.NONE; 
    
    public RepositoryCommitter(String name, Date lastCommitDate) {
        this.name = name;
        this.lastCommitDate = lastCommitDate;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getLastCommitDate() {
        return lastCommitDate;
    }

    public void setLastCommitDate(Date lastCommitDate) {
        this.lastCommitDate = lastCommitDate;
    }

    public RepositoryCommitterAlias[] getAliasArray() {
    	// Builds a new array sorted by alias name, with null entries last, so callers cannot alter
    	// the set through it.
    	RepositoryCommitterAlias[] aliasArray = aliasSet.toArray(new RepositoryCommitterAlias[0]);
    	Arrays.sort(aliasArray, new RepositoryCommitterAliasComparator());
        return aliasArray;
    }

    public boolean addAlias(RepositoryCommitterAlias alias) {
        return aliasSet.add(alias);
    }

    public boolean removeAlias(RepositoryCommitterAlias alias) {
        return aliasSet.remove(alias);
    }
    
    public boolean isLicensed() {
        return licenseType != UCBLicenseType.NONE;
    }
    
    public boolean isLicenseNeeded() {
        Calendar cal = Calendar.getInstance();
        // The cutoff is now minus 30 days, and after is strict. At day 100 noon, a commit at day
        // 75 counts, but one at exactly day 70 noon does not.
        cal.add(Calendar.DATE, -30);
        return getLastCommitDate().after(cal.getTime());
    }
    
    public UCBLicenseType getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(UCBLicenseType licenseType) {
        if (licenseType == null) {
            // Null becomes NONE, so licenseType is never null and isLicensed stays a plain
            // comparison.
            licenseType = UCBLicenseType.NONE;
        }
        this.licenseType = licenseType;
    }
}
