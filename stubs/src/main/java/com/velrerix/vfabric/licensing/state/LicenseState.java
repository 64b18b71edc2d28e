/*
 * Stand-in for the licence client, which cannot be had. It always refuses: no licence, whatever is asked.
 */
package com.velrerix.vfabric.licensing.state;

import java.util.Date;

public final class LicenseState {
    private final Date timestamp;

    public LicenseState(Date timestamp) {
        this.timestamp = timestamp;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public int getTotalAvailable() {
        return 0;
    }

    public int getTotalUsed() {
        return 0;
    }
}
