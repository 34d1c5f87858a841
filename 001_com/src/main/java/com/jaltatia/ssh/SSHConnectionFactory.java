/*
 * Builds an SSHConnection for an element and turns any construction failure into a logged
 * IOException that keeps the cause; SSHConnector calls it through a replaceable static field.
 */
package com.jaltatia.ssh;

import com.jaltatia.eclipse.plugin.Activator;
import com.jaltatia.eclipse.plugin.model.ElementInfo;

import java.io.IOException;

import org.eclipse.core.runtime.IStatus;

class SSHConnectionFactory {

	public SSHConnection createSSHConnection( final ElementInfo ei) throws IOException {
		SSHConnection sshConn = null;
		try {
			sshConn = new SSHConnection(ei);
		} catch (Exception e) {
			
			Activator.log(IStatus.ERROR, IStatus.OK, "Error while getting SshConnection object: ", e);
			throw new IOException("Error while getting SshConnection object: " + e.getMessage(), e);

		}

		return sshConn;
	}

}
