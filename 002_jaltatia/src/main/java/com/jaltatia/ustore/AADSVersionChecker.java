package com.jaltatia.ustore;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.datamgr.DMUtilities;
import com.jaltatia.common.logging.client.Logger;

/**
 * The class <code>AADSVersionChecker</code> is a utility class
 * which checks for appropriate AADS versions.
 *
 */

public class AADSVersionChecker {

    private final Logger           log                            = AsmLogger.getLogger(AADSVersionChecker.class);
    protected AADSInfoUtils        aadsInfoUtils;
    protected boolean              minVersionCheck                = false;
    /**
     * Evaluated once per class load; on a mega SM every checker starts with the check already
     * passed and never queries versions.
     */
    protected static boolean       isMega                         = DMUtilities.propertyFileExists() && DMUtilities.isMegaSM();

    public AADSVersionChecker() {

        aadsInfoUtils = new AADSInfoUtils();
        if (isMega) {
            minVersionCheck =  true;
        }
    }

    /**
     * Check whether the system has configured with Minimum AADS version.
     * @return true if the minimum AADS version is met, false if not, null if it cannot be determined
     */
    public Boolean checkMinimumAADSVersions() {
        // The flag only ever goes from false to true, so once it is met, later calls return true
        // without the expensive lookup.
        final boolean isFiner = log.isFinerEnabled();
        final String fcn_name = "checkMinimumAADSVersions";
        if (isFiner) {
            log.finer(fcn_name + ": enter, minVersionCheck = " + minVersionCheck);
        }

        if (minVersionCheck) {
            return true;
        }

        // determination of minimum AADS version is very expensive, so don't do
        // it if we already know the answer.
        final VersionHelper minAADSVersion = aadsInfoUtils.getMinAADSVersion();
        // Null leaves the flag false, so the next call tries the lookup again.
        if (minAADSVersion == null) {
            if (isFiner) {
                log.finer(fcn_name + ": leave, cannot get Minumum AADS Version, returning null.");
            }
            return null;
        }
        // A minimum equal to or newer than the valid version counts as met.
        if (minAADSVersion.compareTo(UStoreCommonConstants.VALID_AADS_VERSION) >= 0) {
            minVersionCheck = true;
        }
        if (isFiner) {
            log.finer(fcn_name + ": leave , minVersionCheck = " + minVersionCheck);
        }

        return minVersionCheck;
    }

}
