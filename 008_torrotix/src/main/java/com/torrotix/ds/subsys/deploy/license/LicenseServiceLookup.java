/*
 * Keeps one process-wide, static choice of license provider and hands out the service, cleaner and
 * util objects of whichever provider was last chosen. chooseProvider must run first. Until then
 * activeProvider is null: getLicenseServiceProvider returns null, and the other three getters
 * throw NullPointerException.
 */
package com.torrotix.ds.subsys.deploy.license;

import com.torrotix.ds.rcl.RCLLicenseServiceProviderImpl;
import com.torrotix.ds.subsys.deploy.license.dummy.DummyLicenseServiceProviderImpl;

public abstract class LicenseServiceLookup {

    private static RCLLicenseServiceProviderImpl rclProvider;
    private static DummyLicenseServiceProviderImpl dummyProvider;

    protected static LicenseServiceProvider activeProvider;

    /**
     * Each of the two supported classes is created lazily, at most once, and then cached, so
     * switching back and forth reuses the same instance. Matching is by exact class, so a subclass
     * of either provider takes the IllegalArgumentException branch.
     */
    public static void chooseProvider(Class<? extends LicenseServiceProvider> clazz) {
        if (clazz == RCLLicenseServiceProviderImpl.class) {
            if (rclProvider == null) {
                rclProvider = new RCLLicenseServiceProviderImpl();
            }
            activeProvider = rclProvider;
        } else if (clazz == DummyLicenseServiceProviderImpl.class) {
            if (dummyProvider == null) {
                dummyProvider = new DummyLicenseServiceProviderImpl();
            }
            activeProvider = dummyProvider;
        } else {
            throw new IllegalArgumentException("Unsupported Provided Supplied");
        }
    }

    public static LicenseServiceProvider getLicenseServiceProvider() {
        return activeProvider;
    }

	public static LicenseService getLicenseService() {
		return activeProvider.getLicenseService();
	}

    public static LicenseCleaner getLicenseCleaner() {
        return activeProvider.getLicenseCleaner();
    }

    public static LicenseUtil getLicenseUtil() {
        return activeProvider.getLicenseUtil();
    }

}
