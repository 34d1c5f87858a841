package com.jaltatia.asm.core;

import com.jaltatia.common.logging.client.Logger;
import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Computes the equivalent addition time used by the process since an instance
 * of this class was constructed or its start time was reset. The equivalent
 * addition time is defined as the number of additions completed in the
 * accumulated cpu time.
 */
@Deprecated
public class ProcessingTime {

	protected static Logger log = AsmLogger.getLogger(ProcessingTime.class);
	/**
	 * Runs the 100,000,000-step timing loop once, when the class is initialized, so the first use
	 * pays for it.
	 */
	private static double myAdditionTime = myAdditionCpuTime();
	
	private OperatingSystemMXBean osm = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
	/**
	 * Each instance measures from its construction until setStartTime restarts it.
	 */
	private long startTime = osm.getProcessCpuTime();
	private static NumberFormat format;
	
	static {
		format = DecimalFormat.getNumberInstance();
		format.setMinimumFractionDigits(2);
		format.setMaximumFractionDigits(2);
	}
	
	public ProcessingTime() {
	}
	
	public void setStartTime() {
		startTime  = osm.getProcessCpuTime();
	}
	
	private long getProcTime() {
		return  osm.getProcessCpuTime() - startTime;
	}
	
	private double getMgAdditions() {
		// CPU time is in nanoseconds; dividing by nanoseconds per addition gives additions, then
		// 1e6 gives millions. E.g. 50 ms at 0.5 ns per addition is 100.
		return getProcTime()/ myAdditionTime/1e6;
	}
	
	/*
	 * Compares the processing time used with "mgAddition" millions of
	 * additions and logs the result; an error is logged when it is exceeded.
	 * @param mgAddition 
	 *        millions of additions allowed
	 * @return always true
	 */
	public boolean procTimeOkay( double mgAddition) {
		double given = mgAddition;
		double realAdditon = getMgAdditions();
		
		// Exceeding the budget is only logged; both branches return true.
		if(realAdditon > given) {
			log.error(LineNumber() + ": equivalent addition used = " + format.format(realAdditon) + "M; given = "+ format.format(given) + "M  IGNORED");
			return true;
		} else {
			if(log.isFinestEnabled()) {
				log.finest(LineNumber() + ": equivalent addition used = " + format.format(realAdditon) + "M; given = "+ format.format(given) + "M");
			}
			
			return true;
		}
	}
	
	/*
	 * Measures the process cpu time taken by a single addition on the given
	 * platform.
	 */
	private static double myAdditionCpuTime() {
		OperatingSystemMXBean osmb = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		long cpuTime = osmb.getProcessCpuTime();
	
		long additions = 0;
		long loopLimit = 100000000;
		
		for(int i =0 ; i < loopLimit; i++ ) {
			additions += 1;
		}
		
		return (double)(osmb.getProcessCpuTime() - cpuTime )/loopLimit ;
	}
	/**
	 * Returns the line number/file name in format:
	 * (MyClass.java:5)
	 * 
	 * @return File name and line number of the method that called LineNumber()
	 */
	public String LineNumber(){
		Throwable t = new Throwable();
		// Element 0 is LineNumber and element 1 its caller, so index 2 is the code that called
		// that caller, such as whoever called procTimeOkay.
		String traceLine = t.getStackTrace()[2].toString();
		// Keeps only the "(File.java:N)" part of the frame.
		return traceLine.substring(traceLine.indexOf('('));
	}
}
