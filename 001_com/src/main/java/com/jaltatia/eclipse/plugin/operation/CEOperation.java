/*
 * Base for remote plugin operations: getOperation turns an action string into a configured
 * subclass, execute runs it, and the shared writer and out fields route output to an Eclipse
 * console. Subclasses call one of the setMessageConsoleStream methods before logging, since writer
 * stays null until then or until setWriter. Character output arriving through update is assembled
 * into prefixed lines per thread by logConsole(char). openDialog and openErrorDialog show errors
 * on the UI thread; only openDialog also throws.
 */
package com.jaltatia.eclipse.plugin.operation;

import com.jaltatia.eclipse.plugin.PluginUtilities;
import com.jaltatia.ssh.SSHConnection;

import java.io.PrintWriter;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

public abstract class CEOperation {
	protected IProject project;

	protected MessageConsoleStream out = null;

	protected PrintWriter writer;

	public static final String CE_SVAR_COPY_PATH = "/tmp/";

	/**
	 * Returns null for any unrecognised actionType, and matching is exact and case-sensitive.
	 * serviceName is read only by the two snapin cases.
	 */
	public static CEOperation getOperation(String actionType, String serviceName) {

		if ("CLEAN_BUILD_DEPLOY_SMGR".equals(actionType)) {
			CEBuildAndDeployOperation co = new CEBuildAndDeployOperation();
			// The SMGR variant differs from CLEAN_BUILD_DEPLOY only by this flag.
			co.setThroughSMGR(true);
			return co;
		} else if ("CLEAN_BUILD_DEPLOY".equals(actionType)) {
			return new CEBuildAndDeployOperation();
		} else if ("delete service".equals(actionType)) {
			return new CEDeleteServiceOperation();
		} else if ("info logging".equals(actionType)) {
			return new CECommandExecOperation(null, "ce dlogoff INFO");
		} else if ("full logging".equals(actionType)) {
			return new CECommandExecOperation(null, "ce dlogon");
		} else if ("list services verbose".equals(actionType)) {
			return new CEListServicesVerboseOperation();
		} else if ("watch log".equals(actionType)) {
			return new CEWatchServiceLogOperation(false);
		} else if ("watch service log".equals(actionType)) {
			return new CEWatchServiceLogOperation(true);
		} else if ("DEPLOY".equals(actionType)) {
			CEDeploymentOperation ceDeploymentOperation = new CEDeploymentOperation();
			ceDeploymentOperation.setReDeployOperation(true);
			return ceDeploymentOperation;
		} else if ("disable watch log".equals(actionType)) {
			return new CEDisableWatchServiceLogOperation(false);
		} else if ("disable watch service log".equals(actionType)) {
			return new CEDisableWatchServiceLogOperation(true);
		} else if ("info snapin logging".equals(actionType)) {
			// Cuts at the last '-', so "alpha-beta-2" gives "ce dlogoff alpha-beta". A name with
			// no '-' makes lastIndexOf return -1, and substring then throws.
			return new CECommandExecOperation(null, "ce dlogoff "
					+ serviceName.substring(0, serviceName.lastIndexOf('-')));
		} else if ("full snapin logging".equals(actionType)) {
			return new CECommandExecOperation(null, "ce dlogon "
					+ serviceName.substring(0, serviceName.lastIndexOf('-')));
		}
		return null;
	}

	public abstract IStatus execute(IProgressMonitor monitor) throws Exception;

	/**
	 * Reuses the first console whose name matches and activates it, otherwise creates one. The
	 * cast assumes any matching console is a MessageConsole.
	 */
	public MessageConsole findConsole(String name) {
		ConsolePlugin plugin = ConsolePlugin.getDefault();
		IConsoleManager conMan = null;
		if (plugin != null) {
			conMan = plugin.getConsoleManager();
			IConsole[] existing = conMan.getConsoles();
			for (int i = 0; i < existing.length; i++) {
				if (name.equals(existing[i].getName())) {
					((MessageConsole) existing[i]).activate();
					return (MessageConsole) existing[i];
				}
			}
		}
		// When ConsolePlugin is unavailable, conMan stays null, so the new console is created and
		// activated but never registered with a manager.
		MessageConsole myConsole = new MessageConsole(name, null);
		if (conMan != null) {
			conMan.addConsoles(new IConsole[] { myConsole });
		}
		myConsole.activate();
		return myConsole;
	}

	public IProject getProject() {
		return this.project;
	}

	public void setProject(IProject project) {
		this.project = project;
	}

	/**
	 * The console is named after the project, or a shared fixed name when no project is set. Any
	 * failure leaves out unchanged and points writer at System.out instead.
	 */
	protected void setMessageConsoleStream() {
		try {
			MessageConsole myConsole = null;
			if (project != null) {
				myConsole = findConsole((project.getProject().getName()));
			} else {
				myConsole = findConsole("Jaltatia Breeze Console");
			}
			out = myConsole.newMessageStream();
			writer = new PrintWriter(out, true);
		} catch (Exception e) {
			writer = new PrintWriter(System.out, true);
		}
	}

	/**
	 * project must be set; a null project throws inside the try and falls back to System.out.
	 * Example: project "demo" with extraName "ServiceLogs" opens console "demo-ServiceLogs".
	 */
	protected void setMessageConsoleStream(String extraName) {
		try {
			MessageConsole myConsole = findConsole(project.getProject()
					.getName() + "-" + extraName);
			out = myConsole.newMessageStream();
			writer = new PrintWriter(out, true);
		} catch (Exception e) {
			writer = new PrintWriter(System.out, true);
		}
	}

	public PrintWriter getWriter() {
		return writer;
	}

	public void setWriter(PrintWriter writer) {
		this.writer = writer;
	}

	/** Partial line and last character of each SSH reader thread. */
	private final ThreadLocal<StringBuffer> tempLogBuffer = ThreadLocal.withInitial(StringBuffer::new);

	private final ThreadLocal<Character> lastChar = ThreadLocal.withInitial(() -> '\0');

	/**
	 * Builds characters into lines, per calling thread, and prints each complete line. The line
	 * gets the current SSHConnection.context value as a prefix, with the "COMMAND#" marker removed.
	 * Text after the last break stays buffered until the next break. Two LFs in a row print an
	 * empty-message line.
	 */
	public void logConsole(char c) {
		// Treat CRLF / LFCR pairs as a single line break
		if ((c == '\r' && lastChar.get() == '\n') || (c == '\n' && lastChar.get() == '\r')) {
			// This is the second half of a CRLF or LFCR pair, and the first half already printed
			// the line, so only lastChar is updated. For example, "ab\r\n" prints "ab" once.
			lastChar.set(c);
			return;
		}

		lastChar.set(c);
		if (c != '\n' && c != '\r') {
			tempLogBuffer.get().append(c);
		} else {
			// A null context is concatenated as the text "null".
			String message = SSHConnection.context.get() + " "
					+ tempLogBuffer.get().toString();
			if (message != null && message.contains("COMMAND#")) {
				message = message.replace("COMMAND#", "");
			}
			writer.println(message);
			// Replacing the buffer starts the next line empty, for this thread only.
			tempLogBuffer.set(new StringBuffer());
		}
	}

	/**
	 * Prefers the console stream when present, wrapping it in a fresh auto-flushing writer on each
	 * call; otherwise it uses writer, which must already be set.
	 */
	public void logConsole(String message) {
		if (out != null) {
			new PrintWriter(out, true).println(message);
		} else {
			writer.println(message);
		}
	}

	public void logConsole(String message, String tag) {
		logConsole(tag + " " + message);
	}

	/**
	 * Character callback that delegates to logConsole(char), so it goes through the same
	 * per-thread line building.
	 */
	public void update(char c) {
		logConsole(c);
	}

	/**
	 * The dialog is queued with asyncExec and appears later, while the RuntimeException is thrown
	 * at once in every case, demo mode included, so the caller's flow stops here.
	 */
	public static void openDialog(final String header, final String message) {
		if (!PluginUtilities.getInstance().isDemoMode()) {
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {

					if (message != null && !message.isEmpty()) {
						MessageDialog.openError(null, header, message);
					} else {
						MessageDialog
								.openError(
										null,
										header,
										"An error occurred while trying to perform the operation. Please check the node selection, reachability and credentials configured for servers.");
					}
				}
			});
		}

		throw new RuntimeException(message);
	}

	/**
	 * Shows the same dialog as openDialog, including the default text for a null or empty message,
	 * but returns normally and does nothing in demo mode.
	 */
	public static void openErrorDialog(final String header, final String message) {
		if (!PluginUtilities.getInstance().isDemoMode()) {
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {

					if (message != null && !message.isEmpty()) {
						MessageDialog.openError(null, header, message);
					} else {
						MessageDialog
								.openError(
										null,
										header,
										"An error occurred while trying to perform the operation. Please check the node selection, reachability and credentials configured for servers.");
					}
				}
			});
		}
	}
}
