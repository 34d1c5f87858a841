package com.jaltatia.asm.core;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;

/**
 * The class to retrieve current VM uptime. For our convenience, it is encoded as "millisecond since start up".
 * Use "Uptime.getUptimeMS() to query current VM uptime. E.g.,
 *      Long start = Uptime.getUptimeMS();
 *      .... cool stuff ...
 *      Long finish = Uptime.getUptimeMS();
 *      Long duration = finish - start, in millisecond
 */
public class Uptime {
	
	/**
	 * getUptime gives milliseconds since the JVM started, so the difference of two calls is
	 * elapsed time in ms.
	 */
	private static RuntimeMXBean mxBean = ManagementFactory.getRuntimeMXBean();
    
    public static long getUptimeMS(){
    	return mxBean.getUptime();
    }

}
