/*
 * Describes one server instance built on Instance, with final settings for health monitoring, CDR
 * output, notify-failure handling, maintenance mode, syslog targets and optional Long links to
 * other objects. Every field declared here is final, so once a constructor returns, this class's
 * own state cannot change. The four-argument constructor supplies fixed defaults, the full
 * constructor takes every value, and the shorter long constructor delegates to the full one with
 * the missing values filled in. getInstanceMonitoringParameters packs the five monitoring fields
 * into a separate object, while equals and hashCode extend the Instance versions with the same
 * nineteen fields.
 */
package com.jaltatia.asm.datamgr.objectapi;

public class AsmInstance extends Instance {
	/**
	 * Serialization version tag; changing it stops streams written under the old value from
	 * deserializing.
	 */
	private static final long serialVersionUID = -884460492861440727L;
	/**
	 * These fields are final, so each constructor must assign all of them on every path; the
	 * compiler rejects one that misses a field.
	 */
	protected final boolean isMonitoring;
	protected final int monitorProactiveSecs;
	protected final int monitorReactiveSecs;
	protected final int monitorRetries;
	protected final int monitorOkResponses;
	protected final boolean cdrEnabled;
	protected final String cdrFileFormat;
	protected final String cdrPassword;
	protected final boolean cdrUserToUserCalls; 
	protected final boolean cdrIncompleteCalls;
	protected final boolean errOnNotifyFailure;
	protected final boolean honorPhaseEqualEndpoint;
	protected final Long branchAdaptationId;
	protected final Long cmAppId;
	protected final boolean maintenanceMode;
	protected final Long storageClusterId;
	protected final Long aadsApplicationSystemId;
	protected final String syslog_server1;
	protected final String syslog_server2;
	
    /**
     * Builds an instance with fixed defaults: monitoring and CDR switched on, every optional Long
     * link null, maintenance mode off.
     */
    public AsmInstance(long id, long sipEntityId,
                       String managementAccessPointHostName,
                       boolean isBranch){
    	super(id,sipEntityId,managementAccessPointHostName,isBranch);
		isMonitoring = true;
		// Evaluates to 920 seconds; the sum is kept as written.
		monitorProactiveSecs = 720+200;
		monitorReactiveSecs = 15;
		monitorRetries = 3;
		// Sets one OK response as the default, the same value the shorter long constructor passes.
		this.monitorOkResponses = 1;
		cdrEnabled = true;
		cdrFileFormat = "standard_flat";
		cdrUserToUserCalls = true;
		cdrIncompleteCalls = true;
		errOnNotifyFailure = true;
		honorPhaseEqualEndpoint = true;
		branchAdaptationId = null;
		cmAppId = null;
		maintenanceMode = false;
		storageClusterId = null;
		aadsApplicationSystemId = null;
		// The syslog servers default to null here, while the shorter long constructor passes ""
		// instead. The two are not equal under equals, so instances built these two ways compare
		// unequal even when every other value matches.
		syslog_server1 =null;
		syslog_server2 =null;
		// The CDR password also defaults to null here, matching what the shorter long constructor
		// passes.
		cdrPassword =null;
    }
    
    /**
     * Stores every argument exactly as given, with no range checks on the second counts or the
     * retry count and no null checks on the strings.
     */
    public AsmInstance(long id, long sipEntityId,
                       String managementAccessPointHostName,
                       boolean isBranch,
                       boolean isMonitoring,
                       int monitorProactiveSecs,
                       int monitorReactiveSecs,
                       int monitorRetries,
                       int monitorOkResponses,
					   boolean cdrEnabled,
					   String cdrFileFormat,
					   boolean cdrUserToUserCalls,
					   boolean cdrIncompleteCalls,
					   boolean errOnNotifyFailure,
					   boolean honorPhaseEqualEndpoint,
            		   Long branchAdaptationId,
            		   Long cmAppId,
            		   boolean maintenanceMode,
            		   Long storageClusterId,
            		   Long aadsApplicationSystemId,
            		   String syslog_server1,
            		   String syslog_server2,
            		   String cdrPassword) {
    	
        super(id,sipEntityId,managementAccessPointHostName,isBranch);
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
		this.syslog_server1 =syslog_server1;
		this.syslog_server2 =syslog_server2;
		this.cdrPassword =cdrPassword;
		
    }
    /**
     * Convenience form without monitorOkResponses, syslog servers or cdrPassword. It forwards to
     * the full constructor, so all field assignment happens there.
     */
    public AsmInstance(long id, long sipEntityId,
                       String managementAccessPointHostName,
                       boolean isBranch,
                       boolean isMonitoring,
                       int monitorProactiveSecs,
                       int monitorReactiveSecs,
                       int monitorRetries,
					   boolean cdrEnabled,
					   String cdrFileFormat,
					   boolean cdrUserToUserCalls,
					   boolean cdrIncompleteCalls,
					   boolean errOnNotifyFailure,
					   boolean honorPhaseEqualEndpoint,
            		   Long branchAdaptationId,
            		   Long cmAppId,
            		   boolean maintenanceMode,
            		   Long storageClusterId,
            		   Long aadsApplicationSystemId) {
    	// Fills the missing values with monitorOkResponses 1, an empty string for each syslog
    	// server, and a null CDR password.
    	this(id,sipEntityId,managementAccessPointHostName,
     			   isBranch, isMonitoring, monitorProactiveSecs, 
				   monitorReactiveSecs, monitorRetries, 1,
				   cdrEnabled, cdrFileFormat, cdrUserToUserCalls, 
				   cdrIncompleteCalls,errOnNotifyFailure,
				   honorPhaseEqualEndpoint,branchAdaptationId, 
				   cmAppId,maintenanceMode, storageClusterId, 
				   aadsApplicationSystemId, 	"",
				   "",null);
	}
    
    /**
     * Returns the isBranch field inherited from Instance, so the value given at construction is
     * what callers see.
     */
    @Override
    public boolean isBranch() {
    	return isBranch;
    }
	
	/**
	 * Builds a new InstanceMonitoringParameters on each call from the five monitoring fields, in
	 * the order on/off, proactive, reactive, retries, OK responses. Callers therefore never share
	 * one parameters object.
	 */
	public InstanceMonitoringParameters getInstanceMonitoringParameters(){
		return new InstanceMonitoringParameters(isMonitoring,
				                                monitorProactiveSecs,
				                                monitorReactiveSecs,
				                                monitorRetries,
				                                monitorOkResponses);
	}
	
	/**
	 * The underscored getter names differ from the field names; callers look them up by these
	 * exact names.
	 */
	public boolean getIs_monitoring() {
		return isMonitoring;
	}
	public int getMonitor_proactive_secs() {
		return monitorProactiveSecs;
	}
	public int getMonitor_reactive_secs() {
		return monitorReactiveSecs;
	}
	public int getMonitor_retries() {
		return monitorRetries;
	}
	public int getMonitor_okResponses() {
		return monitorOkResponses;
	}
	public boolean getIs_Cdr_enabled() {
		return cdrEnabled;
	}
	public String getCdrFileFormat() {
		return cdrFileFormat;
	}
	/**
	 * Getter with no "get" or "is" prefix, named the same as its field.
	 */
	public boolean cdrUserToUserCalls() {
		return cdrUserToUserCalls;
	}
	public boolean cdrIncompleteCalls() {
		return cdrIncompleteCalls;
	}
	public boolean getIs_Err_on_notify_failure() {
		return errOnNotifyFailure;
	}
	public boolean getHonor_phase_equal_endpoint() {
		return honorPhaseEqualEndpoint;
	}

	public Long getBranchAdaptationId() {
		return branchAdaptationId;
	}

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

	public String getCdrPassword() {
		return cdrPassword;
	}


    /**
     * Checks identity, the Instance fields, and an exact class match, then every field declared
     * here. An instance of a subclass therefore never equals an AsmInstance.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!super.equals(obj))
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        AsmInstance other = (AsmInstance) obj;
        if (aadsApplicationSystemId == null)
        {
            if (other.aadsApplicationSystemId != null)
            {
                return false;
            }
        }
        else if (!aadsApplicationSystemId.equals(other.aadsApplicationSystemId))
        {
            return false;
        }
        if (branchAdaptationId == null)
        {
            if (other.branchAdaptationId != null)
            {
                return false;
            }
        }
        else if (!branchAdaptationId.equals(other.branchAdaptationId))
        {
            return false;
        }
        if (cdrEnabled != other.cdrEnabled)
        {
            return false;
        }
        if (cdrFileFormat == null)
        {
            if (other.cdrFileFormat != null)
            {
                return false;
            }
        }
        else if (!cdrFileFormat.equals(other.cdrFileFormat))
        {
            return false;
        }
        if (cdrIncompleteCalls != other.cdrIncompleteCalls)
        {
            return false;
        }
        if (cdrUserToUserCalls != other.cdrUserToUserCalls)
        {
            return false;
        }
        if (cmAppId == null)
        {
            if (other.cmAppId != null)
            {
                return false;
            }
        }
        else if (!cmAppId.equals(other.cmAppId))
        {
            return false;
        }
        if (errOnNotifyFailure != other.errOnNotifyFailure)
        {
            return false;
        }
        if (honorPhaseEqualEndpoint != other.honorPhaseEqualEndpoint)
        {
            return false;
        }
        if (isMonitoring != other.isMonitoring)
        {
            return false;
        }
        if (maintenanceMode != other.maintenanceMode)
        {
            return false;
        }
        if (monitorProactiveSecs != other.monitorProactiveSecs)
        {
            return false;
        }
        if (monitorReactiveSecs != other.monitorReactiveSecs)
        {
            return false;
        }
        if (monitorRetries != other.monitorRetries)
        {
            return false;
        }
        if (monitorOkResponses != other.monitorOkResponses)
        {
            return false;
        }
        // Compact null-safe comparison: a null field matches only a null field, and a non-null
        // field must pass String.equals.
        if (syslog_server1 == null ? other.syslog_server1 != null : !syslog_server1.equals(other.syslog_server1))
        {
            return false;
        }
        if (syslog_server2 == null ? other.syslog_server2 != null : !syslog_server2.equals(other.syslog_server2))
        {
            return false;
        }
        if(cdrPassword == null ? other.cdrPassword != null : !cdrPassword.equals(other.cdrPassword)){
            return false;
        }
        if (storageClusterId == null)
        {
            if (other.storageClusterId != null)
            {
                return false;
            }
        }
        else if (!storageClusterId.equals(other.storageClusterId))
        {
            return false;
        }
        return true;
    }



    /**
     * Mixes every field that equals compares into the superclass hash. Equal instances get equal
     * hashes, so these objects work as keys in hash-based collections.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result
                 + ((aadsApplicationSystemId == null) ? 0
                        : aadsApplicationSystemId.hashCode());
        result = prime
                 * result
                 + ((branchAdaptationId == null) ? 0
                        : branchAdaptationId.hashCode());
        // Booleans contribute 1231 for true and 1237 for false, the same values Boolean.hashCode
        // uses.
        result = prime * result + (cdrEnabled ? 1231 : 1237);
        result = prime * result
                 + ((cdrFileFormat == null) ? 0 : cdrFileFormat.hashCode());
        result = prime * result + (cdrIncompleteCalls ? 1231 : 1237);
        result = prime * result + (cdrUserToUserCalls ? 1231 : 1237);
        result = prime * result + ((cmAppId == null) ? 0 : cmAppId.hashCode());
        result = prime * result + (errOnNotifyFailure ? 1231 : 1237);
        result = prime * result + (honorPhaseEqualEndpoint ? 1231 : 1237);
        result = prime * result + (isMonitoring ? 1231 : 1237);
        result = prime * result + (maintenanceMode ? 1231 : 1237);
        result = prime * result + monitorProactiveSecs;
        result = prime * result + monitorReactiveSecs;
        result = prime * result + monitorRetries;
        result = prime * result + monitorOkResponses;
        result = prime * result
                 + ((syslog_server1 == null) ? 0 : syslog_server1.hashCode());
        result = prime * result
                 + ((syslog_server2 == null) ? 0 : syslog_server2.hashCode());
        result = prime * result
                 + ((storageClusterId == null) ? 0
                        : storageClusterId.hashCode());
        // Includes cdrPassword, so two instances that differ only in password also differ in hash.
        result = prime * result
                 + ((cdrPassword == null) ? 0
                   : cdrPassword.hashCode());
        return result;
    }

    /**
     * Lists every field declared here except cdrPassword, so the password never shows up in this
     * string. The superclass description is placed inside the closing bracket.
     */
    @Override
    public String toString()
    {
        return "AsmInstance [isMonitoring="
                 + isMonitoring
                 + ", monitorProactiveSecs="
                 + monitorProactiveSecs
                 + ", monitorReactiveSecs="
                 + monitorReactiveSecs
                 + ", monitorRetries="
                 + monitorRetries
                 + ", monitorOkResponses="
                 + monitorOkResponses
                 + ", cdrEnabled="
                 + cdrEnabled
                 + ", cdrFileFormat="
                 + cdrFileFormat
                 + ", cdrUserToUserCalls="
                 + cdrUserToUserCalls
                 + ", cdrIncompleteCalls="
                 + cdrIncompleteCalls
                 + ", errOnNotifyFailure="
                 + errOnNotifyFailure
                 + ", honorPhaseEqualEndpoint="
                 + honorPhaseEqualEndpoint
                 + ", branchAdaptationId="
                 + branchAdaptationId
                 + ", cmAppId="
                 + cmAppId
                 + ", maintenanceMode="
                 + maintenanceMode
                 + ", storageClusterId="
                 + storageClusterId
                 + ", aadsApplicationSystemId="
                 + aadsApplicationSystemId
                 + ", syslog_server1="
                 + syslog_server1
                 + ", syslog_server2="
                 + syslog_server2
                 +","
                 + super.toString()
                 + "]";
    }

	
}
