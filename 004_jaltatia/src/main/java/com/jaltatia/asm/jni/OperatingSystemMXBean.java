package com.jaltatia.asm.jni;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;

/**
 * This class contains methods to access information about the OS.
 * This is a facility similar to sun.management.OperatingSystemMXBean
 * class. This implementation uses JNI.
 */
public class OperatingSystemMXBean {
	/**
	 * Filled by the native sysinfo call. The field meanings follow the Linux sysinfo structure,
	 * and the units are whatever the native code stores. uptime starts at 1 and loads at null
	 * until native code sets them.
	 */
	private class SysInfo {
		long uptime = 1;	/* Seconds since boot */
    	long loads[];  /* 1, 5, and 15 minute load averages */
    	long totalram;  /* Total usable main memory size */
    	long freeram;   /* Available memory size */
    	long sharedram; /* Amount of shared memory */
    	long bufferram; /* Memory used by buffers */
    	long totalswap; /* Total swap space size */
    	long freeswap;  /* swap space still available */
    	short procs;    /* Number of current process */
	}
	
	/**
	 * Carries the errno of a failed native call. As a non-static inner class, its constructor
	 * takes the enclosing instance as a hidden first argument, which native code must supply.
	 */
	private class ErrnoException extends Exception {
		private static final long serialVersionUID = -1474981368145915159L;
		
		private int errno;
		
		public ErrnoException(int errno, String msg) {
			super(msg);
			this.errno = errno;
		}
		
		public int getErrno() {
			return errno;
		}
	}
	
	private static final Logger log = AsmLogger.getLogger(OperatingSystemMXBean.class);	
	
	/**
	 * Read once at class load and reused for every sysconf call.
	 */
	private static int _SC_NPROCESSORS_ONLN;
	
	static
	{
		System.loadLibrary("JniExec");
		// The native getter needs the library, so it must be called only after loadLibrary above.
		_SC_NPROCESSORS_ONLN = _SC_NPROCESSORS_ONLN();
	}
	
	/**
	 * Invokes the Linux sysinfo call
	 */
	private native void sysinfo(SysInfo sysInfo) throws ErrnoException;
	
	/**
	 * Invokes the POSIX sysconf() function.
	 * @param name One of _SC_... POSIX constants
	 * @return Integer value of sysconf-ed variable.
	 * @throws ErrnoException
	 */
	private native long sysconf(int name) throws ErrnoException;
	
	/**
	 * Returns value of the native _SC_NPROCESSORS_ONLN constant used in sysconf() call.
	 * @return _SC_NPROCESSORS_ONLN constant value
	 */
	private static native int _SC_NPROCESSORS_ONLN();
	
	/**
	 * Get the total physical memory size in bytes.
	 * 
	 * @return The total physical memory size in bytes.
	 */
	public Long getTotalPhysicalMemorySize() {
		final String fcn_name = "getTotalPhysicalMemorySize";
		// Each getter makes its own sysinfo call, so values read through separate getters come
		// from different moments and need not add up.
		SysInfo sysInfo = new SysInfo();
		// null means sysinfo failed and the error was logged. Callers must check before unboxing.
		Long fcn_rc = null;
		
		try {
			sysinfo(sysInfo);
			fcn_rc = Long.valueOf(sysInfo.totalram);
		} catch (ErrnoException e) {
			int errno = e.getErrno();
			String msg = e.getMessage();
			log.error(fcn_name + ": sysinfo() failed, errno=" + errno + ", message=" + msg);
		}
		
		return fcn_rc;
	}
	
	/**
	 * Get the available physical memory size in bytes.
	 * 
	 * @return The available physical memory size in bytes.
	 */
	public Long getFreePhysicalMemorySize() {
		final String fcn_name = "getFreePhysicalMemorySize";
		SysInfo sysInfo = new SysInfo();
		Long fcn_rc = null;
		
		try {
			sysinfo(sysInfo);
			fcn_rc = Long.valueOf(sysInfo.freeram);
		} catch (ErrnoException e) {
			int errno = e.getErrno();
			String msg = e.getMessage();
			log.error(fcn_name + ": sysinfo() failed, errno=" + errno + ", message=" + msg);
		}
		
		return fcn_rc;
	}
	
	/**
	 * Get the amount of shared memory in bytes.
	 * 
	 * @return The amount of shared memory in bytes.
	 */
	public Long getSharedMemorySize() {
		final String fcn_name = "getSharedMemorySize";
		SysInfo sysInfo = new SysInfo();
		Long fcn_rc = null;
		
		try {
			sysinfo(sysInfo);
			fcn_rc = Long.valueOf(sysInfo.sharedram);
		} catch (ErrnoException e) {
			int errno = e.getErrno();
			String msg = e.getMessage();
			log.error(fcn_name + ": sysinfo() failed, errno=" + errno + ", message=" + msg);
		}
		
		return fcn_rc;
	}
	
	/**
	 * Get the memory used by buffers in bytes.
	 * 
	 * @return The memory used by buffers in bytes.
	 */
	public Long getBufferMemorySize() {
		final String fcn_name = "getBufferMemorySize";
		SysInfo sysInfo = new SysInfo();
		Long fcn_rc = null;
		
		try {
			sysinfo(sysInfo);
			fcn_rc = Long.valueOf(sysInfo.bufferram);
		} catch (ErrnoException e) {
			int errno = e.getErrno();
			String msg = e.getMessage();
			log.error(fcn_name + ": sysinfo() failed, errno=" + errno + ", message=" + msg);
		}
		
		return fcn_rc;
	}
	
	/**
	 * Get the total swap space size in bytes.
	 * 
	 * @return The total swap space size in bytes.
	 */
	public Long getTotalSwapSpaceSize() {
		final String fcn_name = "getTotalSwapSpaceSize";
		SysInfo sysInfo = new SysInfo();
		Long fcn_rc = null;
		
		try {
			sysinfo(sysInfo);
			fcn_rc = Long.valueOf(sysInfo.totalswap);
		} catch (ErrnoException e) {
			int errno = e.getErrno();
			String msg = e.getMessage();
			log.error(fcn_name + ": sysinfo() failed, errno=" + errno + ", message=" + msg);
		}
		
		return fcn_rc;
	}
	
	/**
	 * Get the swap space still available in bytes.
	 * 
	 * @return The swap space still available in bytes.
	 */
	public Long getFreeSwapSpaceSize() {
		final String fcn_name = "getFreeSwapSpaceSize";
		SysInfo sysInfo = new SysInfo();
		Long fcn_rc = null;
		
		try {
			sysinfo(sysInfo);
			fcn_rc = Long.valueOf(sysInfo.freeswap);
		} catch (ErrnoException e) {
			int errno = e.getErrno();
			String msg = e.getMessage();
			log.error(fcn_name + ": sysinfo() failed, errno=" + errno + ", message=" + msg);
		}
		
		return fcn_rc;
	}
	
	/**
	 * Get the seconds since boot.
	 * 
	 * @return The seconds since boot.
	 */
	public Long getUptime() {
		final String fcn_name = "getUptime";
		SysInfo sysInfo = new SysInfo();
		Long fcn_rc = null;
		
		try {
			sysinfo(sysInfo);
			fcn_rc = Long.valueOf(sysInfo.uptime);
		} catch (ErrnoException e) {
			int errno = e.getErrno();
			String msg = e.getMessage();
			log.error(fcn_name + ": sysinfo() failed, errno=" + errno + ", message=" + msg);
		}
		
		return fcn_rc;
	}
	
	/**
	 * Get the current system loads. 
	 * Estimate of how many processes CPU ran 
	 * that has been executed durding last 1, 5, 15 minutes. 
	 * unit is unknown.
	 * 
	 * @return The current system loads. 
	 */
	public long[] getLoads() {
		final String fcn_name = "getLoads";
		SysInfo sysInfo = new SysInfo();
		long[] fcn_rc = null;
		
		try {
			sysinfo(sysInfo);
			// The array is returned as filled, not copied. It is null on failure or if native code
			// leaves it unset.
			fcn_rc = sysInfo.loads;
		} catch (ErrnoException e) {
			int errno = e.getErrno();
			String msg = e.getMessage();
			log.error(fcn_name + ": sysinfo() failed, errno=" + errno + ", message=" + msg);
		}
		
		return fcn_rc;
	}
	
	/**
	 * Get the number of processes currently running.
	 * @return The oumber of processes currently running.
	 */
	public Short getNumProcesses() {
		final String fcn_name = "getNumProcesses";
		SysInfo sysInfo = new SysInfo();
		Short fcn_rc = null;
		
		try {
			sysinfo(sysInfo);
			fcn_rc = Short.valueOf(sysInfo.procs);
		} catch (ErrnoException e) {
			int errno = e.getErrno();
			String msg = e.getMessage();
			log.error(fcn_name + ": sysinfo() failed, errno=" + errno + ", message=" + msg);
		}
		
		return fcn_rc;
	}

	/**
	 * Get the number of available processors.
	 * @return The number of available processors.
	 */
	public Integer getAvailableProcessors() {
		final String fcn_name = "getAvailableProcessors";
		
		Integer numAvailableProcessors = null;
		try {
			// The long from sysconf is narrowed to int by the cast.
			numAvailableProcessors = (int) sysconf(_SC_NPROCESSORS_ONLN);
		} catch (ErrnoException e) {
			int errno = e.getErrno();
			String msg = e.getMessage();
			log.error(fcn_name + ": sysconf(_SC_NPROCESSORS_ONLN) failed, errno=" + errno + ", message=" + msg);
		}
		
		return numAvailableProcessors;
	}
}
