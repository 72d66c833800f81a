/*
 * Orders committers in one of three modes, chosen by factory method: by name, by last commit date,
 * or by license need. Every mode puts null committers last. The license mode falls back to name
 * order for ties.
 */
package com.torrotix.ubuild.domain.repositoryusers;

import com.torrotix.integration.origami.commons.util.ObjectUtil;

import java.util.Comparator;

public class RepositoryCommitterComparator implements Comparator<RepositoryCommitter> {

    /**
     * Set only by the private constructor, which is called only from the three factory methods, so
     * it always holds one of the enum constants.
     */
    private CompareType type;

    private enum CompareType {
        BY_NAME, BY_DATE, BY_LICENSE_NEEDED
    }

    public static RepositoryCommitterComparator createNameComparator() {
        return new RepositoryCommitterComparator(CompareType.BY_NAME);
    }
    
    public static RepositoryCommitterComparator createDateComparator() {
        return new RepositoryCommitterComparator(CompareType.BY_DATE);
    }

    public static RepositoryCommitterComparator createLicenseNeededComparator() {
        return new RepositoryCommitterComparator(CompareType.BY_LICENSE_NEEDED);
    }

    private RepositoryCommitterComparator(CompareType type) {
        this.type = type;
    }
    
    public int compare(RepositoryCommitter committer1, RepositoryCommitter committer2) {

        if (committer1 == null && committer2 == null) {
            return 0;
        }
        else if (committer1 == null) {
            return 1;
        }
        else if (committer2 == null) {
            return -1;
        }
        else if (CompareType.BY_NAME.equals(type)) {
            return ObjectUtil.compare(committer1.getName(), committer2.getName());
        }
        else if (CompareType.BY_DATE.equals(type)) {
            return ObjectUtil.compare(committer1.getLastCommitDate(), committer2.getLastCommitDate());
        }
        else if (CompareType.BY_LICENSE_NEEDED.equals(type)) {
            // When both committers need a license, unlicensed ones come first. If both are
            // licensed or both unlicensed, the comparison falls through to name order.
            if (committer1.isLicenseNeeded() && committer2.isLicenseNeeded()) {
                if (!committer1.isLicensed() && committer2.isLicensed()) {
                    return -1;
                }
                else if (committer1.isLicensed() && !committer2.isLicensed()) {
                    return 1;
                }
            }
            else if (committer1.isLicenseNeeded() && !committer2.isLicenseNeeded()) {
                return -1;
            }
            else if (!committer1.isLicenseNeeded() && committer2.isLicenseNeeded()) {
                return 1;
            }
            
            // Example: A needs a license and has none, B needs one and has one, and C had no
            // commit in 30 days. The resulting order is A, B, C.
            return ObjectUtil.compare(committer1.getName(), committer2.getName());
        }
        else {
            // Only reachable if a CompareType constant has no branch above.
            throw new IllegalStateException("Illegal comparison type for " +
                "RepositoryCommitterComparator. Unknown type of " + type);
        }
    }
}
