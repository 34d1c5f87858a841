/*
 * Relays driver host events to a set of registered ClusterChangeNotifier objects, passing each one
 * the host's address. Registering and unregistering take the write lock of a shared read-write
 * lock, while each host event takes the read lock to walk the set, so events can fan out at the
 * same time but never while the set is being changed. Adding the first notifier to an empty set
 * triggers a cluster check on the DAO given at construction. Each event method returns early,
 * without locking, when the set is empty.
 */
package com.jaltatia.asm.datamgr.listener.cassandra;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.ConnectionPoolInitializerException;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.cassandra.CassandraBasedDAO;
import com.jaltatia.common.logging.client.Logger;
import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Host;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class HostStateListener implements Host.StateListener {

	private final Logger log = AsmLogger.getLogger(HostStateListener.class);
	
	/**
	 * Shared by all four event methods; because it is a HashSet, a notifier registered twice is
	 * kept once and called once per event.
	 */
	protected Set<ClusterChangeNotifier> notifiers = new HashSet<ClusterChangeNotifier>();

	/**
	 * Notifier callbacks run while the read lock is held, so a notifier must not call
	 * registerNotifier or unregisterNotifier from inside a callback: a thread holding the read
	 * lock cannot acquire the write lock.
	 */
	private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
	private final Lock readLock = rwl.readLock();
	private final Lock writeLock = rwl.writeLock();

	/**
	 * DAO whose checkCluster is called only when the first notifier registers.
	 */
	CassandraBasedDAO cbd;

	public HostStateListener(CassandraBasedDAO cbd) {
		this.cbd = cbd;
	}

	/**
	 * Registration with the cluster does nothing here; notifiers hear only the host events handled
	 * below.
	 */
	public void onRegister(Cluster cluster) {
	}

	public void onUnregister(Cluster cluster) {
	}

	/**
	 * Returns true only if ccn was not already present; a duplicate returns false and causes no
	 * cluster check.
	 */
	public boolean registerNotifier(ClusterChangeNotifier ccn) {
		final String fcn_name = "registerNotifier";
		final boolean isFiner = log.isFinerEnabled();
		final boolean isFinest = log.isFinestEnabled();

		if (isFiner) {
			log.finer(fcn_name + ": enter, ccn=" + ccn + ", notifiers.size="
					+ notifiers.size());
		}

		writeLock.lock();
		try {
			// add to notifiers and fetch state

			boolean isEmpty = notifiers.isEmpty();
			// isEmpty was read before this add, so together with rc it marks the move from zero to
			// one notifier: a first registration gives isEmpty=true and rc=true, a later one gives
			// isEmpty=false.
			boolean rc = notifiers.add(ccn);

			if (isFinest) {
				log.finest(fcn_name + ": added ccn to notifiers, rc=" + rc
						+ ", isEmpty=" + isEmpty);
			}

			if (isEmpty) {
				if (rc) {
					if (isFinest) {
						log.finest(fcn_name
								+ ": registering this HostStateListener");
					}

					// The check runs while the write lock is held, so host events wait for it; a
					// failure is only logged, the notifier stays registered and true is still
					// returned.
					try {
						cbd.checkCluster();
					} catch (DMException | ConnectionPoolInitializerException e) {
						log.error("registerNotifier: checkCluster threw exception, notifiers.size="
										+ notifiers.size(), e);
					}
				}
			}

			if (isFiner) {
				log.finer(fcn_name + ": leave, notifiers.size="
						+ notifiers.size());
			}

			return rc;
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Returns false if ccn was not registered; emptying the set does not undo the earlier cluster
	 * check.
	 */
	public boolean unregisterNotifier(ClusterChangeNotifier ccn) {
		final String fcn_name = "unregisterNotifier";
		final boolean isFiner = log.isFinerEnabled();
		final boolean isFinest = log.isFinestEnabled();

		if (isFiner) {
			log.finer(fcn_name + ": enter, ccn=" + ccn + ", notifiers.size="
					+ notifiers.size());
		}

		writeLock.lock();
		try {
			// remove from notifiers
			boolean rc = notifiers.remove(ccn);

			if (isFinest) {
				log.finest(fcn_name + ": removed ccn from notifiers, rc=" + rc);
			}

			if (isFiner) {
				log.finer(fcn_name + ": leave, notifiers.size="
						+ notifiers.size());
			}

			return rc;
		} finally {
			writeLock.unlock();
		}
	}

	@Override
	public void onAdd(Host host) {
		final String fcn_name = "onAdd";
		final boolean isFiner = log.isFinerEnabled();

		if (isFiner) {
			log.finer(fcn_name + ": enter, host=" + host + ", notifiers.size="
					+ notifiers.size());
		}

		// With no notifiers the method returns before taking the read lock or reading the host
		// address.
		if (notifiers.isEmpty()) {
			if (isFiner) {
				log.finer(fcn_name + ": leave, no notifiers");
			}
			return;
		}

		InetAddress hostAddr = host.getAddress();
		readLock.lock();
		try {
			// An exception thrown by one notifier ends the loop and skips the rest, while the
			// finally block still releases the read lock.
			for (ClusterChangeNotifier ccn : notifiers) {
				ccn.nodeJoin(hostAddr);
			}
		} finally {
			readLock.unlock();
		}
		if (isFiner) {
			log.finer(fcn_name + ": leave, host=" + host);
		}
	}

	public void onDown(Host host) {
		final String fcn_name = "onDown";
		final boolean isFiner = log.isFinerEnabled();

		if (isFiner) {
			log.finer(fcn_name + ": enter, host=" + host + ", notifiers.size="
					+ notifiers.size());
		}

		if (notifiers.isEmpty()) {
			if (isFiner) {
				log.finer(fcn_name + ": leave, no notifiers");
			}
			return;
		}

		InetAddress hostAddr = host.getAddress();

		readLock.lock();
		try {
			for (ClusterChangeNotifier ccn : notifiers) {
				ccn.nodeDown(hostAddr);
			}
		} finally {
			readLock.unlock();
		}

		if (isFiner) {
			log.finer(fcn_name + ": leave, host=" + host);
		}
	}

	public void onRemove(Host host) {
		final String fcn_name = "onRemove";
		final boolean isFiner = log.isFinerEnabled();

		if (isFiner) {
			log.finer(fcn_name + ": enter, host=" + host + ", notifiers.size="
					+ notifiers.size());
		}

		if (notifiers.isEmpty()) {
			if (isFiner) {
				log.finer(fcn_name + ": leave, no notifiers");
			}
			return;
		}

		InetAddress hostAddr = host.getAddress();

		readLock.lock();
		try {
			// A removed host is reported as nodeDrop, kept apart from nodeDown, which onDown
			// sends.
			for (ClusterChangeNotifier ccn : notifiers) {
				ccn.nodeDrop(hostAddr);
			}
		} finally {
			readLock.unlock();
		}

		if (isFiner) {
			log.finer(fcn_name + ": leave, host=" + host);
		}
	}

	public void onUp(Host host) {
		final String fcn_name = "onUp";
		final boolean isFiner = log.isFinerEnabled();

		if (isFiner) {
			log.finer(fcn_name + ": enter, host=" + host + ", notifiers.size="
					+ notifiers.size());
		}

		if (notifiers.isEmpty()) {
			if (isFiner) {
				log.finer(fcn_name + ": leave, no notifiers");
			}
			return;
		}

		InetAddress hostAddr = host.getAddress();
		readLock.lock();
		try {
			for (ClusterChangeNotifier ccn : notifiers) {
				ccn.nodeUp(hostAddr);
			}
		} finally {
			readLock.unlock();
		}
		if (isFiner) {
			log.finer(fcn_name + ": leave, host=" + host);
		}
	}

}
