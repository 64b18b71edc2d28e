/*
 * Stand-in for the licence client, which cannot be had. It always refuses: no licence, whatever is asked.
 */
package com.velrerix.vfabric.licensing.client;

import com.velrerix.vfabric.licensing.state.LicenseState;

import java.util.Date;

public final class LicenseManager {
    LicenseManager() {
    }

    public void setComponentState(String state) {
        // nothing to report to: there is no licence server
    }

    /**
     * @return a fresh state with no licence available
     */
    public LicenseState getComponentLicenseState() {
        return new LicenseState(new Date());
    }
}
