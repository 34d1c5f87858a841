/*
 * Keeps two process-wide caches of SSHConnection keyed by host IP. Regular connections are reused
 * while still connected; continuous connections serve asynchronous commands. New connections come
 * from a static SSHConnectionFactory that can be swapped and reset, and only connected ones are
 * cached. disconnectAll closes and empties both maps.
 */
package com.jaltatia.ssh;

import com.jaltatia.eclipse.plugin.Activator;
import com.jaltatia.eclipse.plugin.model.ElementInfo;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;

public class SSHConnector {

	/**
	 * Public so that SSHConnectionGroup can remove entries directly after disconnecting them.
	 */
	public static final Map<String, SSHConnection> sshConnectionMap = Collections.synchronizedMap(new HashMap<String, SSHConnection>());
	public static final Map<String, SSHConnection> continuousSSHConnectionMap = Collections.synchronizedMap(new HashMap<String, SSHConnection>());


	public static void setSshc(SSHConnector sshc) {
		SSHConnector.sshc = sshc;
	}

	private static SSHConnector sshc = null;

	private static SSHConnectionFactory connectionFactory = new SSHConnectionFactory();
	public static SSHConnector getInstance() {

		if (sshc == null) {
			sshc = new SSHConnector();
		}
		return sshc;

	}

	public static void setConnectionFactory(
			final SSHConnectionFactory factory) {
		connectionFactory = factory;
	}

	public static void resetConnectionFactory() {
		connectionFactory = new SSHConnectionFactory();
	}

	/**
	 * Returns the cached connection while it is still connected. A stale one is disconnected and
	 * dropped, and a new one is created. putIfAbsent keeps the first of two concurrent creators:
	 * the other disconnects its own connection and returns the cached one. A new connection that
	 * is not connected is returned without being cached.
	 */
	public final SSHConnection getSSHConnection(final ElementInfo ei) throws IOException {

		if (sshConnectionMap.containsKey(ei.getIp())) {
			SSHConnection sshconn = sshConnectionMap.get(ei.getIp());
		if (sshconn.isConnected()) {
				return sshConnectionMap.get(ei.getIp());
			}
			sshconn.disconnect();
			sshConnectionMap.remove(ei.getIp());
		}
		SSHConnection ssh = connectionFactory.createSSHConnection(ei	);
		if(ssh.isConnected()){
			SSHConnection other = sshConnectionMap.putIfAbsent(ei.getIp(), ssh);
			if (other != null) {
				ssh.disconnect();
				return other;
			}
		}

		return ssh;
	}
	public final SSHConnection getContinuousSSHConnection(final ElementInfo ei) throws IOException {
return getContinuousSSHConnection(ei,false);
	}
	/**
	 * With isCached true, an existing entry is returned as is, even if it is disconnected. With
	 * false, the entry is removed and disconnected, so each call opens a fresh connection.
	 */
	public final SSHConnection getContinuousSSHConnection(final ElementInfo ei,boolean isCached) throws IOException {
		if (continuousSSHConnectionMap.containsKey(ei.getIp())) {
			if(isCached){
				return continuousSSHConnectionMap.get(ei.getIp());
			}else{
				continuousSSHConnectionMap.remove(ei.getIp()).disconnect();
			}
		}
		
		SSHConnection ssh = connectionFactory.createSSHConnection(ei);
		if(ssh.isConnected()){
			continuousSSHConnectionMap.put(ei.getIp(), ssh);	
		}
	
		return ssh;
	}
	public final void disconnectAll()
	{
		try{
		{
			// The map's lock is held while iterating its view, as synchronizedMap requires, and
			// entries are removed through the iterator.
			synchronized (sshConnectionMap) {
			Iterator<SSHConnection> itr = sshConnectionMap.values().iterator();
			while (itr.hasNext()) {

				SSHConnection sshconn = itr.next();
				if (sshconn != null) {
					sshconn.disconnect();
				}
				itr.remove();
			}
			}
			synchronized (continuousSSHConnectionMap) {
			Iterator<SSHConnection> itrC = continuousSSHConnectionMap.values().iterator();
			while (itrC.hasNext()) {

				SSHConnection sshconn =itrC.next();
				if (sshconn != null) {
					sshconn.disconnect();
				}
				itrC.remove();
			}
			}
		}}catch(Exception e){
			Activator.log(IStatus.ERROR, IStatus.OK, "Error disconnecting all", e);
		}

	}

}
