/*
 * Holds the full, immutable configuration of an Instance for ASM Aura: monitoring timings, CDR
 * output options, notification and endpoint flags, linked ids, syslog targets, log rotation and a
 * compact id. Every constructor first passes the four base values to Instance, then fills all
 * twenty-one final fields, either from fixed defaults or from arguments. The 19-argument
 * constructor delegates to the 25-argument one, while the 24-argument one copies the same values
 * but pins compactId to 0. Readers take values through plain getters, and
 * getInstanceMonitoringParameters bundles the five monitoring fields. Equality and hashing cover
 * the base state plus every field declared here.
 */
package com.jaltatia.asm.datamgr.objectapi;

/**
 * Extended representation of an Instance which can be used with ASM Aura.
 */
public class AsmInstance extends Instance {

   /**
    * Fixed serialization id, so serialized forms keep the same stream version across recompiles as
    * long as this value is left unchanged.
    */
   private static final long          serialVersionUID = -884460492861440727L;
   // Defaults set by the short constructor
   protected final boolean            isMonitoring;                           // True
   /**
    * Together with the next three fields and isMonitoring, this value feeds
    * getInstanceMonitoringParameters; the trailing figures are the values the short constructor
    * assigns.
    */
   protected final int                monitorProactiveSecs;                   // 920
   protected final int                monitorReactiveSecs;                    // 15
   protected final int                monitorRetries;                         // 3
   protected final int                monitorOkResponses;                     // 1
   protected final boolean            cdrEnabled;                             // True
   /**
    * The only String field that the short constructor sets to a non-null value.
    */
   protected final String             cdrFileFormat;                          // standard_flat
   /**
    * Has no default: it is null unless a long constructor supplies it, and it takes part in equals
    * and hashCode but is not printed by toString.
    */
   protected final String             cdrPassword;
   protected final boolean            cdrUserToUserCalls;                     // True
   protected final boolean            cdrIncompleteCalls;                     // True
   protected final boolean            errOnNotifyFailure;                     // True
   protected final boolean            honorPhaseEqualEndpoint;                // True
   protected final Long               branchAdaptationId;                     // Branch adaptation
   protected final Long               cmAppId;                                // null or the CM app id
   protected final boolean            maintenanceMode;                        // defaults to false
   protected final Long               storageClusterId;
   protected final Long               aadsApplicationSystemId;
   protected final String             syslog_server1;
   protected final String             syslog_server2;
   /**
    * Filled from the constructor parameter logRetentionDays; null means no value was given, and
    * toString leaves it out.
    */
   protected final Integer            logRotationDays;
   /**
    * Primitive, so it can never be null; only the 25-argument constructor sets it to something
    * other than 0.
    */
   protected final int                compactId;

   /**
    * Constructor
    * 
    * <br>
    * <br>
    * 
    * @param id
    * @param sipEntityId
    * @param managementAccessPointHostName
    * @param isBranch
    */
   public AsmInstance(long id, long sipEntityId, String managementAccessPointHostName, boolean isBranch) {
      // The base id, SIP entity id, host name and branch flag go to Instance before any field here
      // is assigned, as Java requires.
      super(id, sipEntityId, managementAccessPointHostName, isBranch);

      isMonitoring = true;
      monitorProactiveSecs = 920;
      monitorReactiveSecs = 15;
      monitorRetries = 3;
      monitorOkResponses = 1;
      cdrEnabled = true;
      cdrFileFormat = "standard_flat";
      cdrUserToUserCalls = true;
      cdrIncompleteCalls = true;
      errOnNotifyFailure = true;
      honorPhaseEqualEndpoint = true;
      // Null ids here mean "not linked"; equals treats two nulls as matching and hashCode counts a
      // null as 0.
      branchAdaptationId = null;
      cmAppId = null;
      maintenanceMode = false;
      storageClusterId = null;
      aadsApplicationSystemId = null;
      // These stay null in this constructor, but the 19-argument constructor passes empty strings,
      // so equals tells apart instances built by the two paths even when every other value
      // matches.
      syslog_server1 = null;
      syslog_server2 = null;
      cdrPassword = null;
      logRotationDays = null;
      compactId = 0;
   }

   /**
    * Copies every argument as given, with no range or null checks, so values such as a negative
    * monitorRetries or a null cdrFileFormat are stored unchanged.
    */
   public AsmInstance(long id, long sipEntityId, String managementAccessPointHostName, boolean isBranch,
         boolean isMonitoring, int monitorProactiveSecs, int monitorReactiveSecs, int monitorRetries,
         int monitorOkResponses, boolean cdrEnabled, String cdrFileFormat, boolean cdrUserToUserCalls,
         boolean cdrIncompleteCalls, boolean errOnNotifyFailure, boolean honorPhaseEqualEndpoint,
         Long branchAdaptationId, Long cmAppId, boolean maintenanceMode, Long storageClusterId,
         Long aadsApplicationSystemId, String syslog_server1, String syslog_server2, String cdrPassword,
         Integer logRetentionDays, int compactId) {
      super(id, sipEntityId, managementAccessPointHostName, isBranch);

      this.isMonitoring = isMonitoring;
      this.monitorProactiveSecs = monitorProactiveSecs;
      this.monitorReactiveSecs = monitorReactiveSecs;
      this.monitorRetries = monitorRetries;
      this.monitorOkResponses = monitorOkResponses;
      this.cdrEnabled = cdrEnabled;
      this.cdrFileFormat = cdrFileFormat;
      this.cdrUserToUserCalls = cdrUserToUserCalls;
      this.cdrIncompleteCalls = cdrIncompleteCalls;
      this.errOnNotifyFailure = errOnNotifyFailure;
      this.honorPhaseEqualEndpoint = honorPhaseEqualEndpoint;
      this.branchAdaptationId = branchAdaptationId;
      this.cmAppId = cmAppId;
      this.maintenanceMode = maintenanceMode;
      this.storageClusterId = storageClusterId;
      this.aadsApplicationSystemId = aadsApplicationSystemId;
      this.syslog_server1 = syslog_server1;
      this.syslog_server2 = syslog_server2;
      this.cdrPassword = cdrPassword;
      // The parameter is named logRetentionDays but is stored in logRotationDays, which
      // getLogRotationDays returns.
      this.logRotationDays = logRetentionDays;
      this.compactId = compactId;
   }

   /**
    * Takes the same arguments as the 25-argument constructor except compactId, which it always
    * sets to 0.
    */
   public AsmInstance(long id, long sipEntityId, String managementAccessPointHostName, boolean isBranch,
         boolean isMonitoring, int monitorProactiveSecs, int monitorReactiveSecs, int monitorRetries,
         int monitorOkResponses, boolean cdrEnabled, String cdrFileFormat, boolean cdrUserToUserCalls,
         boolean cdrIncompleteCalls, boolean errOnNotifyFailure, boolean honorPhaseEqualEndpoint,
         Long branchAdaptationId, Long cmAppId, boolean maintenanceMode, Long storageClusterId,
         Long aadsApplicationSystemId, String syslog_server1, String syslog_server2, String cdrPassword,
         Integer logRetentionDays) {
      super(id, sipEntityId, managementAccessPointHostName, isBranch);

      this.isMonitoring = isMonitoring;
      this.monitorProactiveSecs = monitorProactiveSecs;
      this.monitorReactiveSecs = monitorReactiveSecs;
      this.monitorRetries = monitorRetries;
      this.monitorOkResponses = monitorOkResponses;
      this.cdrEnabled = cdrEnabled;
      this.cdrFileFormat = cdrFileFormat;
      this.cdrUserToUserCalls = cdrUserToUserCalls;
      this.cdrIncompleteCalls = cdrIncompleteCalls;
      this.errOnNotifyFailure = errOnNotifyFailure;
      this.honorPhaseEqualEndpoint = honorPhaseEqualEndpoint;
      this.branchAdaptationId = branchAdaptationId;
      this.cmAppId = cmAppId;
      this.maintenanceMode = maintenanceMode;
      this.storageClusterId = storageClusterId;
      this.aadsApplicationSystemId = aadsApplicationSystemId;
      this.syslog_server1 = syslog_server1;
      this.syslog_server2 = syslog_server2;
      this.cdrPassword = cdrPassword;
      this.logRotationDays = logRetentionDays;
      this.compactId = 0;
   }

   /**
    * Constructor
    * 
    * <br>
    * <br>
    * 
    * @param id
    * @param sipEntityId
    * @param managementAccessPointHostName
    * @param isBranch
    * @param isMonitoring
    * @param monitorProactiveSecs
    * @param monitorReactiveSecs
    * @param monitorRetries
    * @param cdrEnabled
    * @param cdrFileFormat
    * @param cdrUserToUserCalls
    * @param cdrIncompleteCalls
    * @param errOnNotifyFailure
    * @param honorPhaseEqualEndpoint
    * @param branchAdaptationId
    * @param cmAppId
    * @param maintenanceMode
    * @param storageClusterId
    * @param aadsApplicationSystemId
    */
   public AsmInstance(long id, long sipEntityId, String managementAccessPointHostName, boolean isBranch,
         boolean isMonitoring, int monitorProactiveSecs, int monitorReactiveSecs, int monitorRetries,
         boolean cdrEnabled, String cdrFileFormat, boolean cdrUserToUserCalls, boolean cdrIncompleteCalls,
         boolean errOnNotifyFailure, boolean honorPhaseEqualEndpoint, Long branchAdaptationId, Long cmAppId,
         boolean maintenanceMode, Long storageClusterId, Long aadsApplicationSystemId) {
      // Fills in monitorOkResponses = 1, both syslog servers as "", cdrPassword and
      // logRotationDays as null, and compactId = 0, then hands everything to the 25-argument
      // constructor.
      this(id, sipEntityId, managementAccessPointHostName, isBranch, isMonitoring, monitorProactiveSecs,
            monitorReactiveSecs, monitorRetries, 1, // monitorOkResponses
            cdrEnabled, cdrFileFormat, cdrUserToUserCalls, cdrIncompleteCalls, errOnNotifyFailure, honorPhaseEqualEndpoint,
            branchAdaptationId, cmAppId, maintenanceMode, storageClusterId, aadsApplicationSystemId, "", "",
            null, // cdrPassword
            null, 0); // logRotationDays // compactId
   }

   /**
    * {@inheritDoc}.
    * 
    */
   @Override
   public boolean isBranch() {
      // Reads the isBranch field inherited from Instance, which this class never assigns directly.
      return isBranch;
   }

   public InstanceMonitoringParameters getInstanceMonitoringParameters() {
      // Builds a new parameters object on each call from the five current monitoring values;
      // because the fields are final, repeated calls receive equal inputs.
      return new InstanceMonitoringParameters(isMonitoring, monitorProactiveSecs, monitorReactiveSecs, monitorRetries,
            monitorOkResponses);
   }

   /**
    * @return the isMonitoring
    */
   public boolean getIs_monitoring() {
      return isMonitoring;
   }

   /**
    * @return the monitorProactiveSecs
    */
   public int getMonitor_proactive_secs() {
      return monitorProactiveSecs;
   }

   /**
    * @return the monitorReactiveSecs
    */
   public int getMonitor_reactive_secs() {
      return monitorReactiveSecs;
   }

   /**
    * @return the monitorRetries
    */
   public int getMonitor_retries() {
      return monitorRetries;
   }

   /**
    * @return the monitorOkResponses
    */
   public int getMonitor_okResponses() {
      return monitorOkResponses;
   }

   /**
    * @return the cdrEnabled
    */
   public boolean getIs_Cdr_enabled() {
      return cdrEnabled;
   }

   /**
    * @return the cdrFileFormat
    */
   public String getCdrFileFormat() {
      return cdrFileFormat;
   }

   /**
    * Unlike most accessors here, this one and cdrIncompleteCalls carry no get or is prefix, so
    * code that looks up accessors by naming pattern will not match them.
    */
   public boolean cdrUserToUserCalls() {
      return cdrUserToUserCalls;
   }

   public boolean cdrIncompleteCalls() {
      return cdrIncompleteCalls;
   }

   /**
    * @return the errOnNotifyFailure
    */
   public boolean getIs_Err_on_notify_failure() {
      return errOnNotifyFailure;
   }

   public boolean getHonor_phase_equal_endpoint() {
      return honorPhaseEqualEndpoint;
   }

   /**
    * @return the branchAdaptationId
    */
   public Long getBranchAdaptationId() {
      return branchAdaptationId;
   }

   /**
    * @return the CM app id, or null
    */
   public Long getCmAppId() {
      return cmAppId;
   }

   public boolean isMaintenanceMode() {
      return maintenanceMode;
   }

   public Long getStorageClusterId() {
      return storageClusterId;
   }

   public Long getAadsApplicationSystemId() {
      return aadsApplicationSystemId;
   }

   public String getSyslog_server1() {
      return syslog_server1;
   }

   public String getSyslog_server2() {
      return syslog_server2;
   }

   public Integer getLogRotationDays() {
      return logRotationDays;
   }

   public String getCdrPassword() {
      return cdrPassword;
   }

   /**
    * @return the compactId
    */
   public int getCompactId() {
      return compactId;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      // The Instance checks run first, so any difference in the base state ends the comparison
      // before the fields below are looked at.
      if (!super.equals(obj)) {
         return false;
      }
      // Exact class match, so an instance of a subclass never equals a plain AsmInstance even when
      // all shared fields match.
      if (getClass() != obj.getClass()) {
         return false;
      }
      AsmInstance other = (AsmInstance) obj;
      // Each nullable field follows the same pattern: two nulls match, and one null against a
      // value does not.
      if (aadsApplicationSystemId == null) {
         if (other.aadsApplicationSystemId != null) {
            return false;
         }
      } else if (!aadsApplicationSystemId.equals(other.aadsApplicationSystemId)) {
         return false;
      }
      if (branchAdaptationId == null) {
         if (other.branchAdaptationId != null) {
            return false;
         }
      } else if (!branchAdaptationId.equals(other.branchAdaptationId)) {
         return false;
      }
      if (cdrEnabled != other.cdrEnabled) {
         return false;
      }
      if (cdrFileFormat == null) {
         if (other.cdrFileFormat != null) {
            return false;
         }
      } else if (!cdrFileFormat.equals(other.cdrFileFormat)) {
         return false;
      }
      if (cdrIncompleteCalls != other.cdrIncompleteCalls) {
         return false;
      }
      if (cdrPassword == null) {
         if (other.cdrPassword != null) {
            return false;
         }
      } else if (!cdrPassword.equals(other.cdrPassword)) {
         return false;
      }
      if (cdrUserToUserCalls != other.cdrUserToUserCalls) {
         return false;
      }
      if (cmAppId == null) {
         if (other.cmAppId != null) {
            return false;
         }
      } else if (!cmAppId.equals(other.cmAppId)) {
         return false;
      }
      if (errOnNotifyFailure != other.errOnNotifyFailure) {
         return false;
      }
      if (honorPhaseEqualEndpoint != other.honorPhaseEqualEndpoint) {
         return false;
      }
      // compactId counts toward equality, so two otherwise identical instances from the
      // 24-argument and 25-argument constructors differ when the latter is given a non-zero
      // compactId.
      if (compactId != other.compactId) {
         return false;
      }
      if (isMonitoring != other.isMonitoring) {
         return false;
      }
      if (logRotationDays == null) {
         if (other.logRotationDays != null) {
            return false;
         }
      } else if (!logRotationDays.equals(other.logRotationDays)) {
         return false;
      }
      if (maintenanceMode != other.maintenanceMode) {
         return false;
      }
      if (monitorOkResponses != other.monitorOkResponses) {
         return false;
      }
      if (monitorProactiveSecs != other.monitorProactiveSecs) {
         return false;
      }
      if (monitorReactiveSecs != other.monitorReactiveSecs) {
         return false;
      }
      if (monitorRetries != other.monitorRetries) {
         return false;
      }
      if (storageClusterId == null) {
         if (other.storageClusterId != null) {
            return false;
         }
      } else if (!storageClusterId.equals(other.storageClusterId)) {
         return false;
      }
      if (syslog_server1 == null) {
         if (other.syslog_server1 != null) {
            return false;
         }
      } else if (!syslog_server1.equals(other.syslog_server1)) {
         return false;
      }
      if (syslog_server2 == null) {
         if (other.syslog_server2 != null) {
            return false;
         }
      } else if (!syslog_server2.equals(other.syslog_server2)) {
         return false;
      }
      return true;
   }

   @Override
   public int hashCode() {
      final int prime = 31;
      // Starts from the Instance hash and folds in the same fields that equals compares, which
      // keeps equal objects on equal hashes.
      int result = super.hashCode();
      result = prime * result + (aadsApplicationSystemId == null ? 0 : aadsApplicationSystemId.hashCode());
      result = prime * result + (branchAdaptationId == null ? 0 : branchAdaptationId.hashCode());
      // Booleans contribute 1231 for true and 1237 for false, the same values as Boolean.hashCode;
      // for example, with result r, a true cdrEnabled gives 31*r + 1231.
      result = prime * result + (cdrEnabled ? 1231 : 1237);
      result = prime * result + (cdrFileFormat == null ? 0 : cdrFileFormat.hashCode());
      result = prime * result + (cdrIncompleteCalls ? 1231 : 1237);
      result = prime * result + (cdrPassword == null ? 0 : cdrPassword.hashCode());
      result = prime * result + (cdrUserToUserCalls ? 1231 : 1237);
      result = prime * result + (cmAppId == null ? 0 : cmAppId.hashCode());
      result = prime * result + (errOnNotifyFailure ? 1231 : 1237);
      result = prime * result + (honorPhaseEqualEndpoint ? 1231 : 1237);
      // Int fields are added directly, so compactId = 0 adds nothing beyond the multiplication by
      // 31.
      result = prime * result + compactId;
      result = prime * result + (isMonitoring ? 1231 : 1237);
      result = prime * result + (logRotationDays == null ? 0 : logRotationDays.hashCode());
      result = prime * result + (maintenanceMode ? 1231 : 1237);
      result = prime * result + monitorOkResponses;
      result = prime * result + monitorProactiveSecs;
      result = prime * result + monitorReactiveSecs;
      result = prime * result + monitorRetries;
      result = prime * result + (storageClusterId == null ? 0 : storageClusterId.hashCode());
      result = prime * result + (syslog_server1 == null ? 0 : syslog_server1.hashCode());
      result = prime * result + (syslog_server2 == null ? 0 : syslog_server2.hashCode());
      return result;
   }

   @Override
   public String toString() {
      // Prints the fields declared here in declaration order except cdrPassword and
      // logRotationDays, followed by the Instance string.
      StringBuilder builder = new StringBuilder();
      builder.append("AsmInstance[");
      builder.append("isMonitoring=");
      builder.append(isMonitoring);
      builder.append(", monitorProactiveSecs=");
      builder.append(monitorProactiveSecs);
      builder.append(", monitorReactiveSecs=");
      builder.append(monitorReactiveSecs);
      builder.append(", monitorRetries=");
      builder.append(monitorRetries);
      builder.append(", monitorOkResponses=");
      builder.append(monitorOkResponses);
      builder.append(", cdrEnabled=");
      builder.append(cdrEnabled);
      builder.append(", cdrFileFormat=");
      builder.append(cdrFileFormat);
      builder.append(", cdrUserToUserCalls=");
      builder.append(cdrUserToUserCalls);
      builder.append(", cdrIncompleteCalls=");
      builder.append(cdrIncompleteCalls);
      builder.append(", errOnNotifyFailure=");
      builder.append(errOnNotifyFailure);
      builder.append(", honorPhaseEqualEndpoint=");
      builder.append(honorPhaseEqualEndpoint);
      builder.append(", branchAdaptationId=");
      builder.append(branchAdaptationId);
      builder.append(", cmAppId=");
      builder.append(cmAppId);
      builder.append(", maintenanceMode=");
      builder.append(maintenanceMode);
      builder.append(", storageClusterId=");
      builder.append(storageClusterId);
      builder.append(", aadsApplicationSystemId=");
      builder.append(aadsApplicationSystemId);
      builder.append(", syslog_server1=");
      builder.append(syslog_server1);
      builder.append(", syslog_server2=");
      builder.append(syslog_server2);
      builder.append(", compactId=");
      builder.append(compactId);
      builder.append(",");
      // The base class text is nested inside these brackets, after a comma with no space.
      builder.append(super.toString());
      builder.append("]");
      return builder.toString();
   }
}
