package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.datamgr.objectapi.AsmInstance;
import com.jaltatia.asm.datamgr.objectapi.MonitoredEntity;
import com.jaltatia.asm.datamgr.objectapi.SIPEntity;

/**
 * Callbacks for SIP monitor data changes. Both the old and new values are passed, so an
 * implementer can compare them.
 */
public interface SipMonitorDMListener
{
	// When the SIP entity of a monitored entity has been updated
	public void sipEntityChanged( MonitoredEntity monitoredEntity, SIPEntity oldSipEntity, SIPEntity newSipEntity );

	// When my asm instance information has changed
	public void myAsmInstanceChanged( AsmInstance oldAsmInstance, AsmInstance newAsmInstance );

	// When another system wants to test the presence of the monitored entity - return
	// a non-null string if the test fails, 
	// the failure text will be reported back to the test requestor on the failed test event
	public String demandTest( MonitoredEntity monitoredEntity );

	/**
	 * Part of the listener contract and must be implemented even if it does nothing.
	 */
	public void init();
}
