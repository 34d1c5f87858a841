/*
 * Holds one process-wide, thread-safe map from string keys to long counters, created once and
 * handed out by a static getter.
 */
package com.jaltatia.zephyr.platform.dao;

import com.google.common.util.concurrent.AtomicLongMap;

public final class AusZangActivityMapDS {
	private static final AtomicLongMap<String> ACTIVITY_MAP = AtomicLongMap.create();

	private AusZangActivityMapDS() {

	}

	/**
	 * @return Returns the shared activity map.
	 */
	public static AtomicLongMap<String> getActivityMap() {
		return ACTIVITY_MAP;
	}

}
