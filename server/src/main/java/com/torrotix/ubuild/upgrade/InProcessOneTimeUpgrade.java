package com.torrotix.ubuild.upgrade;

/**
 * A <i>one-time</i> upgrade, in-process <b>within</b> the uBuild application
 * during operation (as opposed to outside of the application through re-indexing,
 * or manual scripts, etc.).
 * NOTE:  For these upgrades, uBuild has no <i>version</i> awareness.  It does
 * not matter what the version of uBuild is, if it runs, it will be checked to
 * see if it needs to be upgraded.  This is also the reason why they are
 * <i>one</i> time upgrades.  The framework for performing version specific
 * upgrades and storing version tracking information must be in place before
 * version specific upgrades can be corrected.
 */
public interface InProcessOneTimeUpgrade extends Runnable {

    /**
     * Gets the human readable name of this upgrade.
     * @return a name for this upgrade.
     */
    public String getName();

    /**
     * Gets an identifier that is used to track and determine if this upgrade
     * operation has already been performed.  This should be a unique value
     * across all uBuild versions.  In practice, this is generally a version
     * specific string, along with the intentionally unique words (examples to
     * follow).
     * <ul>
     * <li>
     * DO: include a hardcoded string that makes your identifier unique.
     * </li>
     * <li>
     * DO NOT: use hardcoded strings that don't make manual upgrade less likely.
     * </li>
     * <li>
     * DO: Recommend including the uBuild application/patch version these changes
     *     appear in.  In some senses, uBuild need not care about versions, but
     *     in practice it is important information that should guide
     *     the implementation.
     * </li>
     * </ul>
     *
     * Example 1:  If my upgrade changes embedded resource properties in the
     *             file system into database resources in a 5.0 SPI0 patch, I
     *             would recommend using an identifier like:
     *             <code>5.0.X.X_EmbeddedResPropertyCleanup</code>
     *             (The X.X leaves room to be able to not care right now which
     *              patch the change goes into)
     *
     * Example 2:  If my upgrade changes embedded workflow properties in the
     *             file system into database resources in a 5.0 SPI1 patch, I
     *             would recommend using an identifier like:
     *             <code>5.0.1.1_WorkflowPropertyCleanup</code>
     *             (since we don't really have a nicer way to decide on
     *              identifiers)
     *
     * PROTIPS: Use [Version][Content Descriptor] to allow someone that stumbled
     *          over your property key to easily determine what it means.  (Who
     *          knows what <code>http://flurb%%f</code> means, but
     *          <code>5.0.1.1_WorkflowPropertyCleanup</code> is pretty handy.)
     *
     * @return a database identifier for this implementation.
     */
    public String getCompletionIdentifier();

}
