/*
 * Keeps one component license for the life of the bean. On startup it reports the component as
 * "on" to a license manager. It then polls that manager until a license state stamped after a
 * point just before the request appears, and counts itself licensed only if that state shows at
 * least one available license. On shutdown it reports "off". Acquire, relinquish and hasLicense
 * all run under one lock, so the licensed flag and the manager reference change together. A failed
 * acquire drops the manager so the next attempt connects afresh.
 */
package com.velrerix.insight.license;

import com.velrerix.insight.config.InsightVersion;
import com.velrerix.insight.util.time.NanoTimeService;
import com.velrerix.insight.util.time.Time;
import com.velrerix.vfabric.licensing.client.LicenseException;
import com.velrerix.vfabric.licensing.client.LicenseManager;
import com.velrerix.vfabric.licensing.client.LicenseManagerFactory;
import com.velrerix.vfabric.licensing.state.LicenseState;

import java.io.File;
import java.util.Date;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class InsightLicenseManager
           implements InitializingBean, DisposableBean {
    /**
     * Read once at class load from a system property, defaulting to 3 seconds; a non-numeric value
     * makes class initialization fail.
     */
    private static final Time LICENSE_ACQUIRE_TIMEOUT = Time.inSeconds(Integer.parseInt(System.getProperty("insight.license.timeout.secs", "3")));

    private static final Logger log = Logger.getLogger(InsightLicenseManager.class);

    private InsightVersion version;

    private File licenseStateDir;

    /**
     * Guards licenseManager and currentlyLicensed in acquire, relinquish and hasLicense; the
     * package-level manager setter and getter don't take it.
     */
    private final Object MANAGER_LOCK = new Object();

    private LicenseManager licenseManager = null;
    private boolean currentlyLicensed = false;

    private NanoTimeService timeSvc;


    public void setVersion(final InsightVersion version) {
        this.version = version;
    }

    public void setLicenseStateDir(final File licenseStateDir) {
        this.licenseStateDir = licenseStateDir;
    }

    public void setTimeService(NanoTimeService timeSvc) {
        this.timeSvc = timeSvc;
    }


    /**
     * Acquire license at initialization time.
     *
     */
    public void afterPropertiesSet() {
        // Acquiring reads timeSvc and, when no manager was injected, version and licenseStateDir,
        // so those must be set first.
        acquireLicense();
    }

    /**
     * Relinquish any acquired license at destruction time.
     *
     */
    public void destroy() {
        relinquishLicense();
    }

    public boolean hasLicense() {
        synchronized (MANAGER_LOCK) {
            return currentlyLicensed;
        }
    }


    /**
     * Sets the license manager to use instead of connecting to one.
     *
     * @param licenseManager
     */
    void setLicenseManager(LicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    /**
     * Attempts to acquire a license.
     *
     * @return {@code true} if a license was newly acquired
     */
    boolean acquireLicense() {
        synchronized(MANAGER_LOCK) {
            // Returns false here too, so false means "not newly acquired", not "unlicensed".
            if (currentlyLicensed) {
                log.warn("Attempted to re-acquire license.  Already acquired.");
                return false;
            }

            try {
                if (licenseManager == null) {
                    connectLicenseManager();
                }

                // Reports that this component is running
                licenseManager.setComponentState("on");

                // With no license the manager is kept and the component stays reported "on"; only
                // an exception clears the manager.
                if (!iAmLicensed()) {
                    return false;
                }

                currentlyLicensed = true;
                log.info("License acquired");
                return true;
            } catch (Exception e) {
                log.warn("Unable to set component state", e);
                licenseManager = null;
                return false;
            }
        }
    }

    boolean iAmLicensed() {
        // A state stamped at 10:00:04.5 counts for a request at 10:00:05, while one at 10:00:03
        // predates the cutoff and is waited past.
        Date stateTimestamp = timeSvc.nowNanoTime().minus(Time.inSeconds(1)).asDate();
        Time timeout = LICENSE_ACQUIRE_TIMEOUT;
        LicenseState state = awaitStateUpdate(stateTimestamp, timeout);
        if (state == null) {
            log.warn("Unable to retrieve license state after " + stateTimestamp + " in " + timeout.getSeconds() + " seconds");
            return false;
        }

        int totalAvailable = state.getTotalAvailable();
        // Zero or negative counts fail; totalUsed is only logged.
        if (totalAvailable < 1) {
            log.warn("No available licenses found.  totalAvailable=" + totalAvailable
                     + " totalUsed=" + state.getTotalUsed());
            return false;
        }

        return true;
    }

    LicenseState awaitStateUpdate(Date timestampAfter, Time timeout) {
        Time now = timeSvc.nowNanoTime();
        Time end = now.plus(timeout);

        // Polls about once a second until a newer state arrives or the deadline passes, so the
        // default timeout gives roughly three polls; a zero timeout skips the loop and returns
        // null.
        while (now.isBefore(end)) {
            LicenseState state = licenseManager.getComponentLicenseState();
            if ((state != null) && (state.getTimestamp().after(timestampAfter))) {
                return state;
            }
            timeSvc.sleep(Time.inSeconds(1));
            now = timeSvc.nowNanoTime();
        }

        return null;
    }

    /**
     * Attempts to relinquish a license.
     *
     * @return {@code true} if a held license was relinquished
     */
    boolean relinquishLicense() {
        synchronized(MANAGER_LOCK) {
            // Also covers an earlier failed acquire, which left the manager null.
            if (licenseManager == null || !currentlyLicensed) {
                log.debug("Relinquishing license I don't have");
                return false;
            }

            try {
                log.info("Relinquishing license");
                licenseManager.setComponentState("off");
                // If reporting "off" throws, the flag stays true, so a later call can retry.
                currentlyLicensed = false;
                return true;
            } catch (Exception e) {
                log.warn("Unable to set component state to not running", e);
                return false;
            }
        }
    }


    void connectLicenseManager() throws LicenseException {
        // Registers under a fixed component id with this product's version string, no string
        // array, and the configured state directory.
        licenseManager = LicenseManagerFactory.getLicenseManager(
                                 "vf.ins",
                                 version.getVersionString(),
                                 (String[]) null, licenseStateDir);
    }


    LicenseManager getLicenseManager() {
        return licenseManager;
    }
}
