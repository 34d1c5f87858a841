/*
 * Immutable holder for instance monitoring settings: a monitoring flag, proactive and reactive
 * intervals in seconds, a retry count and an ok-response count, all stored exactly as given with
 * no range checks.
 */
package com.jaltatia.asm.datamgr.objectapi;

public class InstanceMonitoringParameters
{
	private final boolean isMonitoring;
	private final int proactiveSeconds;
	private final int reactiveSeconds;
	private final int retries;
	private final int okResponses;
	
	public InstanceMonitoringParameters(boolean isMonitoring,
                                    int proactiveSeconds,
                                    int reactiveSeconds,
                                    int retries, 
                                    int okResponses)
	{
	  this.isMonitoring = isMonitoring;
		this.proactiveSeconds = proactiveSeconds;
		this.reactiveSeconds = reactiveSeconds;
		this.retries = retries;
		this.okResponses = okResponses;
	}

  public boolean isMonitoring()
  {
    return isMonitoring;
  }
	
	public int getProactiveSeconds()
	{
		return proactiveSeconds;
	}

	public int getReactiveSeconds()
	{
		return reactiveSeconds;
	}

	public int getRetries()
	{
		return retries;
	}

	public int getOkResponses()
	{
		return okResponses;
	}
	
	@Override
	public String toString()
	{
	  // Prints the five values slash-separated in constructor order without field names, for
	  // example "InstanceMonitoringParameters[true/30/10/3/1]".
	  return "InstanceMonitoringParameters[" + isMonitoring + "/" + proactiveSeconds + "/" + reactiveSeconds + "/" + retries + "/" +
	           okResponses + "]";
	}
}
