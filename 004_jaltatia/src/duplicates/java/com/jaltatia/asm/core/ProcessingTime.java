package com.jaltatia.asm.core;

import com.jaltatia.common.logging.client.Logger;
import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
* Measures the CPU time used by this process, expressed in equivalent integer additions.
*/
@Deprecated
public class ProcessingTime {
    protected static Logger log = AsmLogger.getLogger(ProcessingTime.class);

	// The CPU time (in nanoseconds) of one addition, estimated during the class initialization
	private static double myAdditionTime = myAdditionCpuTime();

	// The BEAN that will gather processor usage information concerning the JVM process.
	private OperatingSystemMXBean osm = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

	// Stores the CPU time when the ProcessingTime starts
	private long startTime = osm.getProcessCpuTime();

	// result format
	private static NumberFormat format = DecimalFormat.getNumberInstance();
	static {
		format.setMinimumFractionDigits(2);
		format.setMaximumFractionDigits(2);
	}

	public ProcessingTime() {

	}

	/**
	 * Set start time as current process CPU time
	 */
	public void setStartTime() {
		startTime = osm.getProcessCpuTime();
	}

	/**
	 * @return The process CPU time (in nanoseconds) from the start time till now
	 */
	private long getProcTime() {
		return (osm.getProcessCpuTime() - startTime);
	}

	/**
	 * @return The process CPU time from the start time till now, in millions of equivalent additions
	 */
	private double getMgAdditions() {
		// Example: 5,000,000 ns used at 0.5 ns per addition gives 10,000,000 additions, returned
		// as 10.0 (millions).
		return ((double) getProcTime()) / myAdditionTime / 1000000;
	}

	/**
	 * Always returns true. Going over the budget is only logged, at error level.
	 */
	public boolean procTimeOkay(double mgAddition) {
		double given = mgAddition;
		double realAdditon = getMgAdditions();

		if(realAdditon > given){
			log.error(LineNumber() + ": equivalent addition used = " + format.format(realAdditon) + "M; given = " + format.format(given) + "M  IGNORED");
			return true;
		}

		log.finest(LineNumber() + ": equivalent addition used = " + format.format(realAdditon) + "M; given = " + format.format(given) + "M");
		return true;
	}

	/**
	 * Estimate the CPU time (in nanosecond) of one integer addition to compare with any code running in Asm
	 */
	private static double myAdditionCpuTime() {

		OperatingSystemMXBean osmb = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		// Record the start time of additions.
		long cpuTime = osmb.getProcessCpuTime();

		long counter = 0;
		long loopLimit = 100000000;
		for (int i=0; i<loopLimit; ++i){
			counter = counter + 1;
		}
		// Nanoseconds of process CPU time per loop iteration.
		double additionCpuTime = (double) (osmb.getProcessCpuTime() - cpuTime) / (double) loopLimit;  // nanosecond

		return additionCpuTime;
	}

	/**
	 * Get the source location of the caller's caller
	 */
	public String LineNumber(){
		 Throwable t = new Throwable();
		 // Frame 0 is this method and frame 1 its caller, so frame 2 is the caller's caller. The
		 // substring keeps only the "(File.java:NN)" part.
		 String lineNum = t.getStackTrace()[2].toString();
		return lineNum.substring(lineNum.indexOf('('));
	}
}
