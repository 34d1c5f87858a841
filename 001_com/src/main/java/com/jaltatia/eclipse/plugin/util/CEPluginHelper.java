/*
 * Checks the Maven version before a build. readVersion takes the first dotted number from a Maven
 * process's output and stores it on the single shared instance. checkMinMvnVersion then compares a
 * version string against 3.2.1 after turning both into numbers. When the version is too old, run
 * shows a confirm dialog and keeps the user's answer for isConfirm. reset clears the stored
 * version and answer between checks.
 */
package com.jaltatia.eclipse.plugin.util;

import com.jaltatia.eclipse.plugin.Activator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IPreferencesService;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.MessageDialog;

/**
 * Helper implementation to help read the maven version from the process.
 *
 */
public class CEPluginHelper implements Runnable {

    /**
     * The only instance. The constructor is private, so all callers share its version and dialog
     * state.
     */
    public static final CEPluginHelper INSTANCE = new CEPluginHelper();

    /**
     * Volatile, so a version written by the thread reading the process output is visible to other
     * threads.
     */
    private volatile String version;
    /**
     * Stays true until run records an answer, so isConfirm reports confirmed if no dialog was
     * shown.
     */
    private boolean messageDialogReturn = true;

    private CEPluginHelper() {
    }

    public IEclipsePreferences getInstanceScope() {
        return InstanceScope.INSTANCE.getNode("org.eclipse.m2e.core");
    }

    public IEclipsePreferences getConfigurationScope() {
        return ConfigurationScope.INSTANCE.getNode("org.eclipse.m2e.core");
    }

    public IPreferencesService getPreferencesService() {
        return Platform.getPreferencesService();
    }

    public void reset() {
        version = null;
        messageDialogReturn = true;
    }

    public void readVersion(Process process, PrintWriter pr) {
        InputStream inputStream = null;
        InputStreamReader inputSteamReader = null;
        BufferedReader bufferReader = null;
        try {
            inputStream = process.getInputStream();
            inputSteamReader = new InputStreamReader(inputStream);
            bufferReader = new BufferedReader(inputSteamReader);
            String line;
            // Only the first output line is examined. For "Apache Maven 3.0.4 (...)" the first
            // match is "3.0.4". If nothing matches, version keeps its previous value.
            if ((line = bufferReader.readLine()) != null) {
                String patternStr = "(\\d+([.]\\d+)+)";
                Pattern pattern = Pattern.compile(patternStr);
                Matcher matcher = pattern.matcher(line);
                if (matcher.find()) {
                    version = matcher.group(1);
                }
            }
        } catch (IOException e) {
            pr.println("Error on reading maven version: " + e.getMessage());
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (inputSteamReader != null) {
                    inputSteamReader.close();
                }
                if (bufferReader != null) {
                    bufferReader.close();
                }
            } catch (IOException e) {
                Activator.log(IStatus.ERROR, IStatus.OK, "Error getting version", e);
            }
        }
    }

    public boolean checkMinMvnVersion(String version, PrintWriter pr) {
        // Both sides use one digit per part. For example, "3.0.4" gives 304, which is below 321,
        // so this returns false.
        double versionInt = getIntVersion(version, 1, 3);
        double minVersionInt = getIntVersion("3.2.1", 1, 3);
        return versionInt >= minVersionInt;
    }

    /**
     * Convert version into integer format e.g. 3.2.1 -> 321 for return
     *
     * @param version e.g. 3.2.1
     * @param maxVersionDigit 1
     * @param versionDigitCount 3
     * @return the numeric form of the version
     */
    public double getIntVersion(String version, double maxVersionDigit, double versionDigitCount) {
        double versionInt = 0;
        StringTokenizer tonizer = new StringTokenizer(version, ".");
        double power = maxVersionDigit - 1;// 0
        versionDigitCount = (versionDigitCount * maxVersionDigit) - 1;//3*1 -1 = 2
        while (tonizer.hasMoreTokens()) {
            versionInt += Double.valueOf(tonizer.nextToken()) * Math.pow(10, power) * Math.pow(10, versionDigitCount);
            versionDigitCount -= maxVersionDigit;
        }
        return versionInt;
    }

    public String getMvnVersion() {
        return version;
    }

    public boolean isVersionInfoAvail() {
        return version != null;
    }

    @Override
    public void run() {
        // Opens an SWT dialog, so it must run on the UI thread. The answer is stored for
        // isConfirm.
        messageDialogReturn = MessageDialog.openConfirm(null, "Un-supported Maven Version", String.format("Current maven version %s is lower than minimal maven version %s supported \n Do you want to continue?", version, "3.2.1"));

    }

    /**
     * Returns true, if confirm ok
     *
     * @return true/false
     */
    public boolean isConfirm() {
        return messageDialogReturn;
    }

}
