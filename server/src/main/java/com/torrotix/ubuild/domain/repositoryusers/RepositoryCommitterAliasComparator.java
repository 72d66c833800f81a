/*
 * Orders aliases by name through ObjectUtil.compare and places null aliases after all others;
 * RepositoryCommitter.getAliasArray sorts with it.
 */
package com.torrotix.ubuild.domain.repositoryusers;

import com.torrotix.integration.origami.commons.util.ObjectUtil;

import java.util.Comparator;

public class RepositoryCommitterAliasComparator implements Comparator<RepositoryCommitterAlias> {

    public int compare(RepositoryCommitterAlias alias1, RepositoryCommitterAlias alias2) {

        if (alias1 == null && alias2 == null) {
            return 0;
        }
        else if (alias1 == null) {
            // A null first argument sorts after a non-null second one, and the reverse holds
            // below, which pushes nulls to the end.
            return 1;
        }
        else if (alias2 == null) {
            return -1;
        }
        else {
            return ObjectUtil.compare(alias1.getName(), alias2.getName());
        }
    }
}
