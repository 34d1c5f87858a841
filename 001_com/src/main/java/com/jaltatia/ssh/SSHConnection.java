/*
 * Wraps one interactive SSH shell to the host described by an ElementInfo. init connects with
 * known-hosts checking, authenticates by keyboard-interactive using the element's password, opens
 * a vt100 pseudo terminal and shell, and starts a reader thread that passes every output character
 * to addAndCheckCommand. execute writes a command and blocks on the sb monitor until that reader
 * sees output ending in the expect marker or 60 seconds pass; the reader also answers configured
 * prompts. Output is mirrored to an optional CEOperation attached by startUpdating. A lazily
 * created SFTP client on the same connection backs put.
 */
package com.jaltatia.ssh;

import com.jaltatia.eclipse.plugin.Activator;
import com.jaltatia.eclipse.plugin.PluginUtilities;
import com.jaltatia.eclipse.plugin.model.ElementInfo;
import com.jaltatia.eclipse.plugin.operation.CEOperation;
import com.sshtools.net.SocketTransport;
import com.sshtools.publickey.AbstractKnownHostsKeyVerification;
import com.sshtools.sftp.SftpClient;
import com.sshtools.sftp.SftpStatusException;
import com.sshtools.sftp.TransferCancelledException;
import com.sshtools.ssh.ChannelOpenException;
import com.sshtools.ssh.HostKeyVerification;
import com.sshtools.ssh.SshAuthentication;
import com.sshtools.ssh.SshClient;
import com.sshtools.ssh.SshConnector;
import com.sshtools.ssh.SshException;
import com.sshtools.ssh.SshSession;
import com.sshtools.ssh.components.SshPublicKey;
import com.sshtools.ssh2.KBIAuthentication;
import com.sshtools.ssh2.KBIPrompt;
import com.sshtools.ssh2.KBIRequestHandler;
import com.sshtools.ssh2.Ssh2Client;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.eclipse.core.runtime.IStatus;

public class SSHConnection {

	/**
	 * Set by the reader thread to the host IP for that thread and removed when its read fails;
	 * remove in disconnect clears only the calling thread's value.
	 */
	public static final ThreadLocal<String> context = new ThreadLocal<>();
	/**
	 * Pseudo-terminal size passed to requestPseudoTerminal in init: 80 columns by 24 rows, with
	 * zero pixel width and height.
	 */
	public static final int COLUMNS = 80;
	public static final int ROWS = 24;
	public static final int WIDTH = 0;
	public static final int HEIGHT = 0;

	private ElementInfo ei;

	public final SshSession getSession() {
		return session;
	}

	public final void setSession(SshSession session) {
		this.session = session;
	}
	/**
	 * Command that sets the remote prompt to the expect marker; output ending in this text does
	 * not count as completion, so the echoed command itself cannot end the wait.
	 */
	private String terminal = "PS1=COMMAND#";
	private static final String PROMPT_SPLIT = "<>";
	/**
	 * Marker whose appearance at the end of the buffered output completes a command; execute
	 * strips every occurrence of it from the result.
	 */
	private String expect = "COMMAND#";
	private boolean isCompleted = false;
	/**
	 * Entries from execute's prompt argument, read by the reader thread; null when no prompt
	 * answering is wanted.
	 */
	private List<String> promptList;
	/**
	 * Output moved out of sb each time a prompt is answered, so execute can put it ahead of what
	 * follows.
	 */
	private CharBuffer tempChar = new CharBuffer();
	/**
	 * Output since the last command or answered prompt; also the monitor that execute and
	 * getTermEnd wait on and the reader notifies.
	 */
	private CharBuffer sb = new CharBuffer();
	/**
	 * Whole buffered text at the last completion; getTermEnd returns it after init's first
	 * command.
	 */
	private String termOut = null;

	private SshSession session;

	public SSHConnection() {
	}

	public SSHConnection(ElementInfo ei) throws IOException, SshException, ChannelOpenException {
		this.ei = ei;

		init();

	}

	/**
	 * Detaches only the operation that is currently attached, so a caller holding an older
	 * operation cannot detach a newer one.
	 */
	public void stopUpdating(CEOperation ceop) {
		if (ceop != null && ceop.equals(operationObj)) {
			operationObj = null;
		}
	}

	/**
	 * Runs on the reader thread for each character. It forwards the character to the attached
	 * operation, appends it to sb, then tests the whole buffer. If the buffer ends with expect but
	 * not with terminal, it records termOut and wakes the waiting execute. Otherwise every prompt
	 * entry whose first part occurs in the buffer moves the buffer into tempChar, clears it and
	 * writes the entry's second part plus a newline to the shell.
	 */
	private void addAndCheckCommand(char c) {
		try {
			if (operationObj != null) {
				operationObj.update(c);
			}
			sb.append(c);
		} catch (Exception e) {
			Activator.log(IStatus.ERROR, IStatus.OK, "Error ", e);

			// If forwarding or appending fails, the buffer is cleared and restarted from this
			// character so that checking continues.
			sb.clear(0, sb.getChars().length);
		sb.append(c);}
		String co = new String(sb.getChars());

		// Example: during init the echoed 'PS1=COMMAND#' ends with terminal and is skipped; the
		// following bare 'COMMAND#' prompt completes. After execute("ls"), 'file\r\nCOMMAND#'
		// completes the same way.
		if (!co.endsWith(terminal) && co.endsWith(expect)) {
			synchronized (sb) {
				if (!isCompleted) {
					isCompleted = true;
				}

				termOut = co;
				sb.notify();

			}

		} else {
			if (promptList != null && !promptList.isEmpty()) {
				synchronized (promptList) {
					for (String prompt : promptList) {

						// each entry is "<expected text><><response to send>"
						String[] promptParts = prompt.split(PROMPT_SPLIT);

						if (co.contains(promptParts[0])) {

							synchronized (this) {
								tempChar.append(sb.getChars());
							}
							// Clearing sb after a match keeps the same prompt text from being
							// answered again on the next character.
							sb.clear(0, sb.getChars().length);
							try{session.getOutputStream().write((promptParts[1] + "\n").getBytes());
							}
							catch(Exception e){
								Activator.log(IStatus.ERROR, IStatus.OK, "Error ", e);
							}

						}
					}
				}
			} // promptlist if

		} // else

	}

	/**
	 * Runs a command with no prompt answering.
	 */
	public synchronized String execute(String command) {
		return execute(command, null);
	}

	/**
	 * Needs the reader thread started by init. Returns an error text instead of throwing when
	 * there is no session or any step fails. The prompt argument is a comma-separated list of
	 * '<text><><response>' entries, for example '[y/n]<>y'.
	 */
	public synchronized String execute(String command, String prompt) {
		if (session == null) {
			return command + "\nError while executing command on the device."
					+ "Check the network connectivity before you retry";
		}

		try {
			if (prompt != null) {
				String[] prompts = prompt.split(",");
				promptList = new ArrayList<String>();

				for (String s : prompts) {
					promptList.add(s);
				}
			} else {
				promptList = null;
			}
			// Both buffers are reset before the write, so the result holds only this command's
			// output.
			tempChar = new CharBuffer();
			synchronized (sb) {
				sb.clear(0, sb.getChars().length);
				isCompleted = false;
			}
			// A failed write is tried once more; a second failure reaches the outer catch and
			// yields the error text.
			try {
				session.getOutputStream().write((command + "\n").getBytes());
			} catch (IOException e) {
				session.getOutputStream().write((command + "\n").getBytes());
			}
			String output = null;
			synchronized (sb) {
				// The remaining time is recomputed after each wake-up, so early wake-ups keep the
				// total wait at 60 s; on timeout, whatever output has arrived is returned.
				long deadline = System.currentTimeMillis() + 60 * 1000;
				long remaining = 60 * 1000;
				while (!isCompleted && remaining > 0) {
					sb.wait(remaining);
					remaining = deadline - System.currentTimeMillis();
				}
				// Text saved at answered prompts comes first, then the output since the last one.
				output = new String(tempChar.getChars()) + new String(sb.getChars());
				output = output.replace(expect, "");
			}

			return output;
		} catch (Exception e) {
			Activator.log(IStatus.ERROR, IStatus.OK, "Error while executing command"
					+ " on the device", e);
			return command + "\nError while executing command on the device."
					+ "Check the network connectivity before you retry";

		}

	}

	/**
	 * Does nothing until init has created a client. Otherwise it disconnects, restores the prompt
	 * settings and runs init again, logging instead of throwing when that fails.
	 */
	public void reconnect() {

		if (ssh != null) {
			disconnect();
			terminal = "PS1=COMMAND#";
			expect = "COMMAND#";
			try {
				init();

			} catch (Exception e) {
				Activator.log(IStatus.ERROR, IStatus.OK, "Error during reconnect", e);
			}
		}
	}

	/**
	 * Writes the command without waiting. Its output reaches only the attached operation through
	 * the reader thread, and the return value is always empty.
	 */
	public synchronized String executeAsync(String command) {
		try {
			session.getOutputStream().write((command + "\n").getBytes());
		} catch (IOException e) {
			Activator.log(IStatus.ERROR, IStatus.OK, "Error in async execution", e);
		}

		return "";
	}

	/**
	 * The same client as ssh, cast to the SSH-2 type that SftpClient takes.
	 */
	private Ssh2Client ssh2 = null;

	private SshClient ssh = null;
	private boolean isConnected;

	private SftpClient sftp = null;

	/**
	 * Receives each output character and console messages while attached by startUpdating.
	 */
	private CEOperation operationObj;

	/**
	 * @return the isConnected
	 */
	public boolean isConnected() {
		// The flag is tested first, so ssh and session are read only after init has set it. A
		// dropped client or closed session then reads as disconnected even if the flag is still
		// set.
		return isConnected && ssh.isConnected() && !getSession().isClosed();
	}

	/**
	 * @param isConnected
	 *            the isConnected to set
	 */
	public void setConnected(boolean isConnected) {
		this.isConnected = isConnected;
	}

	@SuppressWarnings("deprecation")
	private void init() throws IOException, SshException, ChannelOpenException {
		Activator.log(IStatus.INFO, "init started");

		SshConnector sshConn = null;
		SocketTransport st = null;
		try {
			sshConn = SshConnector.createInstance();
			// the host key is checked against ~/.ssh/known_hosts, as ssh does
			HostKeyVerification hkv = new AbstractKnownHostsKeyVerification() {

				// a host not seen before is accepted and its key appended to the file (ssh's accept-new);
				// appended, since the library's own save rewrites the file without the lines it cannot read
				@Override
				public void onUnknownHost(String hostname, SshPublicKey key) throws SshException {
					allowHost(hostname, key, false);
					try {
						Files.write(getKnownHostsFile().toPath(), ("\n" + hostname + " " + key.getAlgorithm() + " "
								+ Base64.getEncoder().encodeToString(key.getEncoded()) + "\n").getBytes(), StandardOpenOption.APPEND);
					} catch (IOException e) {
						Activator.log(IStatus.ERROR, IStatus.OK, "Error adding the host key to " + getKnownHostsFile(), e);
					}
				}

				// a host whose key differs from the recorded one is refused
				@Override
				public void onHostKeyMismatch(String hostname, SshPublicKey allowedHostKey, SshPublicKey actualHostKey) {
				}
			};
			sshConn.getContext().setHostKeyVerification(hkv);
			st = new SocketTransport(ei.getIp(), ei.getPort());
			ssh = sshConn.connect(st, ei.getUserName());
			ssh2 = (Ssh2Client) ssh;
		} catch (Exception e) {
			Activator.log(IStatus.ERROR, IStatus.OK, "Error in HostKeyVerification", e);
			if (st != null) {
				try {
					st.close();
				} catch (IOException ex) {
					Activator.log(IStatus.ERROR, IStatus.OK, "Error closing socket transport", ex);
				}
			}
			if (!PluginUtilities.getInstance().isDemoMode()) {
				CEOperation.openDialog(
						"HostKeyVerification Failure",
						"An error occurred while trying to perform the operation. Please check the 'System Manager/Jaltatia Breeze®' IP address, SSH Port, reachability and credentials configured for servers.");
			}
			throw new RuntimeException("HostKeyVerification Failure");
		}
		KBIAuthentication kbi = new KBIAuthentication();

		String username = ei.getUserName();
		kbi.setUsername(username);

		// Answers every keyboard-interactive prompt with the element's password. With no prompts,
		// an expired-account message aborts with a dialog and a RuntimeException, and anything
		// else returns false.
		kbi.setKBIRequestHandler(new KBIRequestHandler() {
			@Override
			public boolean showPrompts(String name, String instructions, KBIPrompt[] prompts) {
				Activator.log(IStatus.INFO, name);
				Activator.log(IStatus.INFO, instructions);

				if (prompts != null) {

					for (int i = 0; i < prompts.length; i++) {

						try {
							String response = ei.getPassword();

							prompts[i].setResponse(response);
						} catch (Exception ex) {
							prompts[i].setResponse("");
							Activator.log(IStatus.ERROR, IStatus.OK, "Error in KBI request handler", ex);

							return false;

						}
					}
					return true;
				}

				else {
					if (instructions != null && instructions.contains("Your account has expired; please contact your system administrator")) {
						if (!PluginUtilities.getInstance().isDemoMode()) {
							CEOperation.openDialog("Authentication Failure",
									"Host IP : " + ei.getIp() + " -  Your account has expired. Please contact your system administrator.");
						}
						throw new RuntimeException("Authentication Failure");
					}
				}
				return false;
			}

		});

		int result = ssh.authenticate(kbi);
		if (result == SshAuthentication.FAILED) {
			Activator.log(IStatus.ERROR, "Connection attempt failed with host IP : " + ei.getIp()
					+ ". "
					 + "Please check the '{}' IP address, SSH Port, reachability and credential configured for the server.");
			if (operationObj != null) {
				operationObj.logConsole("Connection attempt failed with host IP : " + ei.getIp()
						+ ". "
						 + "Please check the '{}' IP address, SSH Port, reachability and credential configured for the server.");

			}

		}

		if (result == SshAuthentication.COMPLETE) {
			session = ssh.openSessionChannel();

			if (!session.requestPseudoTerminal("vt100", COLUMNS, ROWS, WIDTH, HEIGHT)) {

				Activator.log(IStatus.ERROR, "Failed to allocate a pseudo terminal");
			}

			if (session.startShell()) {

				// The reader runs until the stream ends or fails. It must start before the first
				// execute, which blocks until the reader signals completion.
				new Thread() {
					public void run() {
						SSHConnection.context.set(ei.getIp());
						try {

							InputStream ins = session.getInputStream();

							int i = -1;
							while ((i = ins.read()) != -1) {
								addAndCheckCommand((char) i);

							}

						} catch (IOException e) {
							Activator.log(IStatus.ERROR, IStatus.OK, "Error in connection", e);
							SSHConnection.context.remove();
						}
					}

				}.start();

				if (terminal != null) {

					// Sets the prompt to the expect marker so that later commands can detect
					// completion.
					execute("PS1=COMMAND#");
				}

				// termOut was already set when the prompt command completed; getTermEnd waits only
				// if it was not.
				String termEnd = getTermEnd();

				Activator.log(IStatus.INFO, "Received Terminal Response.........." + termEnd);
				// Turning echo off keeps later commands from being repeated in their output.
				execute("stty -echo");
				setConnected(true);

			} else {

				Activator.log(IStatus.ERROR, "Failed to start the users shell");
			}
		}
	}

	/**
	 * Waits up to 60 s once, without a loop, and may return null if no completion was seen.
	 */
	private String getTermEnd() {
		if (termOut == null) {
			synchronized (sb) {
				try {
					sb.wait(60 * 1000);
				} catch (InterruptedException e) {
					Activator.log(IStatus.ERROR, IStatus.OK, "Error getting term end", e);
				}
			}
		}
		return termOut;
	}

	/**
	 * Closes the client, the SFTP client and the session, and clears the flag; reconnect can
	 * reopen the object because ssh is kept.
	 */
	public void disconnect() {
		SSHConnection.context.remove();
		if (ssh != null) {
			ssh.disconnect();
		}
		if (sftp != null) {
			try {
				sftp.quit();
			} catch (Exception e) {
				Activator.log(IStatus.ERROR, IStatus.OK, "Error closing SFTP connection", e);
			}
			sftp = null;
		}
		if (session != null) {

			session.close();
		}

		setConnected(false);

	}

	/**
	 * Reuses the open SFTP client; a closed one is quit and replaced by a new one on ssh2.
	 */
	public final SftpClient getSftpClient() throws IOException, SftpStatusException,
			ChannelOpenException, SshException {
		if (sftp != null && !sftp.isClosed()) {
			return sftp;
		}
		if (sftp != null) {
			try {
				sftp.quit();
			} catch (Exception e) {
				Activator.log(IStatus.ERROR, IStatus.OK, "Error in SFTP client", e);
			}
		}
		sftp = new SftpClient(ssh2);

		return sftp;

	}

	/**
	 * Changes to targetPath and uploads the file with up to two attempts. A cancelled transfer on
	 * the first attempt discards the SFTP client and opens a new one; on the second attempt it is
	 * rethrown. Other exceptions propagate at once.
	 */
	public final synchronized void put(String absolutePathToFile, String targetPath)
			throws IOException, SftpStatusException, ChannelOpenException, SshException,
			TransferCancelledException {
		for (int i = 0; i < 2; i++)

		{
			try {
				SftpClient sftpp = getSftpClient();

				sftpp.cd(targetPath);

				sftpp.put(absolutePathToFile);
				if(operationObj!=null){
				operationObj.logConsole(absolutePathToFile + " Copied Successfully on to server");
				}

				break;

			} catch (TransferCancelledException e) {
				Activator.log(IStatus.ERROR, IStatus.OK, "Error while transferring file to server", e);

				if (operationObj != null) {
					operationObj.logConsole("Error while transferring "+ absolutePathToFile + " on to server : Error Message : "+e.getMessage());
				}

				if (i > 0) {
					throw e;
				}
				if (sftp != null) {
					try {
						sftp.quit();
					} catch (Exception ex) {
						Activator.log(IStatus.ERROR, IStatus.OK, "Error in SFTP client", ex);
					}
				}
				sftp = null;
				getSftpClient();

			}
		}

	}

	/**
	 * Attaching replaces any earlier operation.
	 */
	public void startUpdating(CEOperation operationObj) {

		this.operationObj = operationObj;

	}

}
