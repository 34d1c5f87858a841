/*
 * Routes timer scheduling to a separate java.util.Timer for each identity returned by
 * DMUtilities.getCurrentThreadIdentity, so callers under one identity share one timer thread and
 * cancel only their own tasks. Each schedule call goes through getTimer, which creates that
 * identity's CLTimer on first use. CLTimer forwards to Timer and records every task it accepts.
 * cancel stops the caller's timer and returns those recorded tasks, while cancelAll and purge act
 * on every identity's timer.
 */
package com.jaltatia.asm.alarming;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.datamgr.DMUtilities;
import com.jaltatia.asm.datamgr.objectapi.WeakHashSet;
import com.jaltatia.common.logging.client.Logger;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class DMBasedTimer {
	private static Logger			log			= AsmLogger.getLogger(DMBasedTimer.class);
	protected boolean				isDaemon	= false;
	protected String				name		= DMBasedTimer.class.getSimpleName();
	/**
	 * Maps each identity string to its CLTimer; every read or write happens while holding this
	 * map's monitor.
	 */
	protected Map<String, Timer>	timerMap	= new HashMap<String, Timer>();

	public DMBasedTimer(boolean isDaemon) {
		this.isDaemon = isDaemon;
	}

	public DMBasedTimer(String name) {
		this.name = name;
	}

	public DMBasedTimer(String name, boolean isDaemon) {
		this.isDaemon = isDaemon;
		this.name = name;
	}

	public DMBasedTimer() {}

	/**
	 * A second call under the same identity returns the same timer; only a call after cancel or
	 * cancelAll creates a new one.
	 */
	protected Timer getTimer() {
		String clId = DMUtilities.getCurrentThreadIdentity(null);
		synchronized (timerMap) {
			if (timerMap.get(clId) == null) {
				timerMap.put(clId, new CLTimer(clId, name, isDaemon));
			}
			return timerMap.get(clId);
		}
	}

	/**
	 * @return a Set of all tasks that were scheduled against the CL Specific Timer.
	 */
	public Set<TimerTask> cancel() {
		String clId = DMUtilities.getCurrentThreadIdentity(null);
		Set<TimerTask> cancelledTasks = new HashSet<TimerTask>();
		synchronized (timerMap) {
			// Removing before cancelling means a later schedule under this identity builds a fresh
			// timer, since a cancelled Timer throws IllegalStateException on new tasks.
			CLTimer clTimer = (CLTimer) timerMap.remove(clId);
			if (clTimer != null) {
				log.info("cancel: Cancelling DMBasedTimer for CL: " + clId);
				clTimer.cancel();
				cancelledTasks = clTimer.tasks;
			} else {
				log.info("cancel: No DMBasedTimer to cancel for CL: " + clId);
			}
		}
		// Returns the empty set built above when this identity had no timer.
		return cancelledTasks;
	}

	public void cancelAll() {
		synchronized (timerMap) {
			for (Timer t : timerMap.values()) {
				t.cancel();
			}
			// Clearing after cancelling makes the next schedule from any identity create a new
			// timer.
			timerMap.clear();
		}
	}

	public int purge() {
		int i = 0;
		synchronized (timerMap) {
			for (Timer t : timerMap.values()) {
				// Timer.purge returns how many cancelled tasks it dropped, so the result is the
				// total across identities, e.g. 2 + 3 = 5.
				i += t.purge();
			}
		}
		return i;
	}

	public void schedule(TimerTask task, long delay) {
		getTimer().schedule(task, delay);
	}

	public void schedule(TimerTask task, Date time) {
		getTimer().schedule(task, time);
	}

	public void schedule(TimerTask task, long delay, long period) {
		getTimer().schedule(task, delay, period);
	}

	public void schedule(TimerTask task, Date firstTime, long period) {
		getTimer().schedule(task, firstTime, period);
	}

	public void scheduleAtFixedRate(TimerTask task, long delay, long period) {
		getTimer().scheduleAtFixedRate(task, delay, period);
	}

	public void scheduleAtFixedRate(TimerTask task, Date firstTime, long period) {
		getTimer().scheduleAtFixedRate(task, firstTime, period);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return this == obj;
	}

	@Override
	public String toString() {
		return "DMBasedTimer[isDaemon=" + isDaemon + ", name=" + name + ", timerMap=" + timerMap + "]";
	}

	protected class CLTimer extends Timer {
		protected Set<TimerTask> tasks = new WeakHashSet<TimerTask>();

		public CLTimer(String clId, String name, Boolean isDaemon) {
			// The thread name joins identity and name, e.g. identity A with the default name gives
			// A_DMBasedTimer.
			super(clId + "_" + name, isDaemon);
		}

		@Override
		public void schedule(TimerTask task, long delay) {
			// Recording after super.schedule means a task the Timer rejects with an exception is
			// never added to tasks; the same order holds in every override below.
			super.schedule(task, delay);
			this.tasks.add(task);
		}

		@Override
		public void schedule(TimerTask task, Date time) {
			super.schedule(task, time);
			this.tasks.add(task);
		}

		@Override
		public void schedule(TimerTask task, long delay, long period) {
			super.schedule(task, delay, period);
			this.tasks.add(task);
		}

		@Override
		public void schedule(TimerTask task, Date firstTime, long period) {
			super.schedule(task, firstTime, period);
			this.tasks.add(task);
		}

		@Override
		public void scheduleAtFixedRate(TimerTask task, long delay, long period) {
			super.scheduleAtFixedRate(task, delay, period);
			this.tasks.add(task);
		}

		@Override
		public void scheduleAtFixedRate(TimerTask task, Date firstTime, long period) {
			super.scheduleAtFixedRate(task, firstTime, period);
			this.tasks.add(task);
		}
	}
}
