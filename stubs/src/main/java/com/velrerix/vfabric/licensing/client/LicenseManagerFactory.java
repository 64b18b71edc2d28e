/*
 * Stand-in for the licence client, which cannot be had. It always refuses: no licence, whatever is asked.
 */
package com.velrerix.vfabric.licensing.client;

import java.io.File;

public final class LicenseManagerFactory {
    private LicenseManagerFactory() {
    }

    /**
     * @return a manager that grants no licence, whatever component, version, keys or state directory are given
     */
    public static LicenseManager getLicenseManager(String component, String version, String[] keys, File stateDir) throws LicenseException {
        return new LicenseManager();
    }
}
