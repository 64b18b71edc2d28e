/*
 * Configures the licence manager with a version, a state directory in the system temporary
 * directory and a time service, then starts it through afterPropertiesSet. It checks that no
 * licence is reported before an acquire attempt, after a failed acquire, and after destroy.
 */
package com.velrerix.insight.license;

import static org.junit.Assert.assertFalse;

import com.velrerix.insight.config.InsightVersion;
import com.velrerix.insight.util.time.SystemNanoTimeService;

import java.io.File;

import org.junit.Test;

public class InsightLicenseManagerTest {
    /** The licence client's stand-in refuses at once, well before the acquire timeout */
    @Test(timeout = 10000)
    public void hasNoLicenseWhateverIsAsked() {
        InsightLicenseManager manager = new InsightLicenseManager();
        manager.setVersion(new InsightVersion("2.0.0", "now"));
        manager.setLicenseStateDir(new File(System.getProperty("java.io.tmpdir")));
        manager.setTimeService(new SystemNanoTimeService());
        manager.afterPropertiesSet();
        assertFalse(manager.hasLicense());
        // The failed acquire must leave no licence behind, and destroy must not produce one
        // either.
        assertFalse(manager.acquireLicense());
        assertFalse(manager.hasLicense());
        manager.destroy();
        assertFalse(manager.hasLicense());
    }
}
