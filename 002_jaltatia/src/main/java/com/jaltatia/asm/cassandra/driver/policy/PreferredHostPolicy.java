package com.jaltatia.asm.cassandra.driver.policy;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Host;
import com.datastax.driver.core.HostDistance;
import com.datastax.driver.core.Statement;
import com.datastax.driver.core.policies.ChainableLoadBalancingPolicy;
import com.datastax.driver.core.policies.LoadBalancingPolicy;
import com.google.common.collect.AbstractIterator;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class PreferredHostPolicy implements ChainableLoadBalancingPolicy {

	ArrayList<InetSocketAddress> preferredHosts = new ArrayList<InetSocketAddress>();
	LoadBalancingPolicy childPolicy;

	public PreferredHostPolicy(LoadBalancingPolicy childPolicy, Collection<InetSocketAddress> preference) {
		this.childPolicy = childPolicy;
		this.preferredHosts.addAll(preference);
	}

	@Override
	public void close() {
		childPolicy.close();
	}

	@Override
	public HostDistance distance(Host host) {
		return childPolicy.distance(host);
	}

	@Override
	public void init(Cluster cluster, Collection<Host> hosts) {
		childPolicy.init(cluster, hosts);
	}

	@Override
	public Iterator<Host> newQueryPlan(String keyspace, Statement statement) {
		final Iterator<Host> childIterator = childPolicy.newQueryPlan(keyspace, statement);
		return new AbstractIterator<Host>() {

			// a list of hosts seen while we were searching for a specific
			// preferred host
			private List<Host> alreadySeen = null;

			private int curPrefIdx = 0; // index of current preferred host being
										// searched

			@Override
			protected Host computeNext() {
				// look for each preferred host, first among the hosts already seen,
				// then in the child iterator
									
				InetSocketAddress curAddr = null;
				while (curPrefIdx < preferredHosts.size()) { 

					curAddr = preferredHosts.get(curPrefIdx);
					
					boolean found = false;
					checkAlreadySeen: {
						if (alreadySeen != null) {
							for (Iterator<Host> it = alreadySeen.iterator(); it.hasNext();) {
								Host host = it.next();
								InetAddress broadcastAddress = null;
								if (host != null) {
									broadcastAddress = host.getBroadcastAddress();
								}
								if (broadcastAddress != null && broadcastAddress.equals(curAddr.getAddress())) {
									it.remove();
									if (host.isUp()) {
										curPrefIdx++;
										return host;
									}
									found = true;
									break checkAlreadySeen;
								}
							}
						}
					}
					if (!found) {

						while (childIterator.hasNext()) {
							Host host = childIterator.next();
							InetAddress broadcastAddress = null;
							if (host != null) {
								broadcastAddress = host.getBroadcastAddress();
							}
							if (broadcastAddress != null && broadcastAddress.equals(curAddr.getAddress())) {
								if (host.isUp()) {
									curPrefIdx++;
									return host;
								}
								break;
							}
							if (alreadySeen == null) {
								alreadySeen = new ArrayList<Host>();
							}
							alreadySeen.add(host);
						}
					}
					curPrefIdx++;
				}
				// all preferred hosts have been searched for
				if (alreadySeen != null) {
					if (alreadySeen.isEmpty()) {
						// let go of the alreadySeen hosts since we've used them
						// all up
						alreadySeen = null;
					} else {
						// we got beyond all the preferred searches, start
						// consuming from the already retrieved list
						Host result;
						Iterator<Host> it = alreadySeen.iterator();
						result = it.next();
						it.remove();
						return result;
					}
				}
				// remaining hosts come in the child policy's order
				if (childIterator.hasNext()) {
					return childIterator.next();
				}
				// no more results
				return endOfData();
			}
		};

	}

	@Override
	public void onAdd(Host host) {
		childPolicy.onAdd(host);
	}

	@Override
	public void onDown(Host host) {
		childPolicy.onDown(host);
	}

	@Override
	public void onRemove(Host host) {
		childPolicy.onRemove(host);
	}

	@Override
	public void onUp(Host host) {
		childPolicy.onUp(host);
	}

	public LoadBalancingPolicy getChildPolicy() {
		return childPolicy;
	}

}
