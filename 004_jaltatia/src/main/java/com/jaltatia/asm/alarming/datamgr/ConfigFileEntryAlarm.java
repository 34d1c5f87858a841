/*
 * Polling alarm for a missing or bad entry in the install properties file. The inherited exception
 * must be a ConfigFileEntryException. Its type supplies the property name and both event codes, so
 * each entry type raises and clears its own events. The alarm is raised at once, rechecked every
 * minute, and cleared only when the check for that type passes.
 */
package com.jaltatia.asm.alarming.datamgr;

import com.jaltatia.asm.alarming.PollingAlarm;
import com.jaltatia.asm.core.exceptions.ConfigFileEntryException;
import com.jaltatia.asm.datamgr.DMUtilities;
import com.jaltatia.asm.datamgr.datadistributionlayer.DDLUtilities;
import com.jaltatia.common.logging.helper.EventCode;

public class ConfigFileEntryAlarm extends PollingAlarm {

    public Object[] getAlarmEventArgs() {
        ConfigFileEntryException e = (ConfigFileEntryException) exception;
        // The file path is fixed here and again in the clear arguments, so the two must change
        // together.
        return new Object[] {e.getType().getProperty(), "/opt/Jaltatia/install.properties"};
    }

    public EventCode getAlarmEventCode() {
        ConfigFileEntryException e = (ConfigFileEntryException) exception;
        return e.getType().getEventAlarm();
    }

    public Object[] getClearEventArgs() {
        ConfigFileEntryException e = (ConfigFileEntryException) exception;
        return new Object[] {e.getType().getProperty(), "/opt/Jaltatia/install.properties"};
    }

    public EventCode getClearEventCode() {
        ConfigFileEntryException e = (ConfigFileEntryException) exception;
        return e.getType().getEventClear();
    }

    public long getPostAlarm_RetryInterval() {
        // 1 minute in milliseconds
        return 1000 * 60;
    }

    public long getPreAlarm_RetryInterval() {
        return 0;
    }

    public int getPreAlarm_MaxRetryCount() {
        return 0;
    }

    public Object[] getWarnEventArgs() {
        return null;
    }

    public EventCode getWarnEventCode() {
        return null;
    }

    public boolean isSingularFailure() {
        return false;
    }
    
    public boolean canClearAlarm() {
        ConfigFileEntryException e = (ConfigFileEntryException) getException();
        // Each case rechecks the value its entry type names, and a type without a case never
        // clears.
        switch (e.getType()) {
            case VersionNotFound: {
                String productVer = DMUtilities.getProductVersion();
                return (null != productVer) ? true : false;
            }
            case VersionFormatError: {
                Double checkVersion = null;
                try {
                    // Any exception while converting the version counts as still failing.
                    checkVersion = DDLUtilities.versionToDouble();
                }
                catch (Exception exc) {
                    return false;
                }
                return (null != checkVersion) ? true : false;
            }
            case ProductTypeNotFound:
            case ProductTypeInvalidValue:
                // Both product type cases clear once the instance is no longer reported as
                // unknown.
                return (!DMUtilities.isUnknownInstance()) ? true : false;
            default:
                return false;
        }
        
    }
}
