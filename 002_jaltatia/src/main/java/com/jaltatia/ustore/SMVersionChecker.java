package com.jaltatia.ustore;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.datamgr.DMUtilities;
import com.jaltatia.common.logging.client.Logger;

/**
 * The class <code>SMVersionChecker</code> is a utility class
 * which checks for appropriate versions.
 *
 */

public class SMVersionChecker {

    private final Logger           log                            = AsmLogger.getLogger(SMVersionChecker.class);
    protected SMInfoUtils          smInfoUtils                    = new SMInfoUtils();
    protected boolean              minVersionCheck                = false;
    /**
     * Evaluated once per class load; on a mega SM every checker starts as passed without querying
     * versions.
     */
    protected static boolean       isMega                         = DMUtilities.propertyFileExists() && DMUtilities.isMegaSM();
    private VersionHelper minRequiredSMVersion;

    public SMVersionChecker(String version) {
        minRequiredSMVersion = new VersionHelper(version);
        if (isMega) {
            minVersionCheck =  true;
        }
    }

    /**
     * Check whether the system has configured with Minimum SM version.
     * @return true if the minimum SM version is met, false if not, null if it cannot be determined
     */
    public Boolean checkMinimumSMVersions() {
        // The flag only turns from false to true; once the minimum is met, later calls skip the
        // expensive lookup.
        final boolean isFiner = log.isFinerEnabled();
        final String fcn_name = "checkMinimumSMVersions";
        if (isFiner) {
            log.finer(fcn_name + ": enter, minVersionCheck = " + minVersionCheck);
        }

        if (minVersionCheck) {
            return true;
        }

        // determination of minimum SM version is very expensive, so don't do
        // it if we already know the answer.
        final VersionHelper minSMVersion = smInfoUtils.getMinSMVersion();
        // Null leaves the flag false, so the next call retries.
        if (minSMVersion == null) {
            if (isFiner) {
                log.finer(fcn_name + ": leave, cannot get Minumum SM Version, returning null.");
            }
            return null;
        }
        // A minimum equal to the required version counts as met.
        final int rc = minSMVersion.compareTo(minRequiredSMVersion);
        if (rc >= 0) {
            minVersionCheck = true;
        }
        if (isFiner) {
            log.finer(fcn_name + ": leave , " +
                    "returning " + minVersionCheck
                    + ", minRequiredSMVersion=" + minRequiredSMVersion
                    + ", minSMVersion=" + minSMVersion);
        }

        return minVersionCheck;

    }

}
