/*
 * Runs one operation across a set of elements in parallel, over connections cached by
 * SSHConnector. The constructor flattens clusters into their associated elements. put, execute and
 * executeAsync each start one task per element on a fixed pool sized to the element count, wait
 * for each task in turn with a timeout, and collect per-IP results in a synchronized map.
 * startUpdating and stopUpdating attach or detach a CEOperation on every element's connection, and
 * the recorded operation is also handed to the continuous connections that executeAsync uses.
 */
package com.jaltatia.ssh;

import com.jaltatia.eclipse.plugin.Activator;
import com.jaltatia.eclipse.plugin.model.ElementInfo;
import com.jaltatia.eclipse.plugin.operation.CEOperation;
import com.jaltatia.eclipse.plugin.operation.CETask;
import com.jaltatia.eclipse.plugin.operation.CETaskExecutor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IStatus;

public class SSHConnectionGroup

{

	private List<ElementInfo> elements;
	/**
	 * Set by startUpdating and cleared by stopUpdating; LocalContinuousTask attaches it to
	 * continuous connections.
	 */
	private CEOperation ceOp = null;

	/**
	 * Creates a group of the given elements; clusters are replaced by their
	 * associated elements.
	 */
	public SSHConnectionGroup(final Collection<ElementInfo> elements)
	{

		// Clusters are expanded one level only; a cluster found among the associated elements is
		// kept as is.
		List<ElementInfo> elementTempList = new ArrayList<ElementInfo>();
		for (ElementInfo element : elements)

		{
			if (element.getServerType() == ElementInfo.ServerType.CLUSTER)
			{
				for (ElementInfo elementC : element.getAssociatedElements())
				{

					elementTempList.add(elementC);
				}
			} else {
				elementTempList.add(element);
			}
		}

		this.elements = elementTempList;
	}

	public void startUpdating(CEOperation ceop) {
		this.startUpdating(ceop, false);
	}

	public void stopUpdating(CEOperation ceop) {
		this.stopUpdating(ceop, false);
	}

	/**
	 * With isContinuous true, only ceOp is recorded and no connection is touched, because
	 * LocalContinuousTask attaches it later. Otherwise each call may open a connection through
	 * SSHConnector if none is cached, and a failing element is logged while the loop goes on.
	 */
	public void startUpdating(CEOperation ceop, boolean isContinuous) {
		ceOp = ceop;
		for (ElementInfo ce : elements) {
			try {
				if (!isContinuous) {
					SSHConnector.getInstance().getSSHConnection(ce).startUpdating(ceop);
				}

			} catch (Exception e) {
				Activator.log(IStatus.ERROR, IStatus.OK, "Error starting update", e);
			}
		}
	}

	public void stopUpdating(CEOperation ceop, boolean isContinuous) {
		// Cleared even when isContinuous is true, so later continuous tasks run without an
		// operation.
		ceOp = null;
		for (ElementInfo ce : elements) {

			try {
				if (!isContinuous) {
					SSHConnector.getInstance().getSSHConnection(ce).stopUpdating(ceop);
				}

			} catch (Exception e) {
				Activator.log(IStatus.ERROR, IStatus.OK, "Error stopping update", e);
			}
		}
	}

	public synchronized Map<String, String> put(final String absolutePathToFile,
			final String targetPath) throws Exception {

		Map<String, String> returnMap = Collections.synchronizedMap(new HashMap<String, String>());
		ExecutorService executor = Executors.newFixedThreadPool(elements.size());

		List<FutureTask<String>> futureList = new ArrayList<FutureTask<String>>();
		for (final ElementInfo ce : elements) {
			if (ce.getServerType().equals(ElementInfo.ServerType.CE)) {

				CETaskExecutor ceTastExec = new CETaskExecutor(new LocalCopyTask(ce, returnMap,
						absolutePathToFile, targetPath));
				FutureTask<String> futureTask = new FutureTask<String>(ceTastExec);
				futureList.add(futureTask);
				executor.execute(futureTask);
			}
		}

		try {
			for (FutureTask<String> ft : futureList) {
				ft.get(1, TimeUnit.MINUTES);
			}
		} finally {
			executor.shutdown();
		}

		executor.awaitTermination(10, TimeUnit.MINUTES);

		return returnMap;
	}

	/**
	 * Runs the command on every element and maps each IP to its output or to 'Failure'. Each task
	 * is waited on for up to three minutes, in order, and a TimeoutException propagates after
	 * shutdown. An empty element list makes newFixedThreadPool throw IllegalArgumentException.
	 */
	public synchronized Map<String, String> execute(String command) throws Exception {

		Map<String, String> returnMap = Collections.synchronizedMap(new HashMap<String, String>());
		
		ExecutorService executor = Executors.newFixedThreadPool(elements.size());

		List<FutureTask<String>> futureList = new ArrayList<FutureTask<String>>();
		for (final ElementInfo ce : elements) {

			CETaskExecutor ceTastExec = new CETaskExecutor(new LocalTask(ce, returnMap, command));
			FutureTask<String> futureTask = new FutureTask<String>(ceTastExec);
			futureList.add(futureTask);
			executor.execute(futureTask);
		}
		
		try {
			for (FutureTask<String> ft : futureList) {
				ft.get(3, TimeUnit.MINUTES);
			}
		} finally {
			executor.shutdown();
		}
		
		executor.awaitTermination(10, TimeUnit.MINUTES);
		
		return returnMap;
	}

	/**
	 * Sends the command on each element's continuous connection without waiting for its output;
	 * the waits only cover opening the connection and writing.
	 */
	public synchronized void executeAsync(String command) throws Exception {
		
		ExecutorService executor = Executors.newFixedThreadPool(elements.size());

		List<FutureTask<String>> futureList = new ArrayList<FutureTask<String>>();
		for (final ElementInfo ce : elements) {
		
			CETaskExecutor ceTastExec = new CETaskExecutor(new LocalContinuousTask(ce, command));
			FutureTask<String> futureTask = new FutureTask<String>(ceTastExec);
			futureList.add(futureTask);
			executor.execute(futureTask);
		}
		for (FutureTask<String> ft : futureList) {
			ft.get(3, TimeUnit.MINUTES);
		}
		executor.shutdown();
		executor.awaitTermination(10, TimeUnit.MINUTES);
	}

	/**
	 * Never throws: a failure is logged and recorded as 'Failure' under the element's IP. Elements
	 * that share an IP share one map entry and one cached connection, so the later result wins.
	 */
	private static class LocalTask implements CETask {
		private final ElementInfo ce;
		private final String command;
		private Map<String, String> returnMap;

		public LocalTask(final ElementInfo ce, Map<String, String> returnMap, final String command) {
			this.ce = ce;
			this.command = command;
			this.returnMap = returnMap;
		}

		@Override
		public String execute() {
			try {
				String outData = SSHConnector.getInstance().getSSHConnection(ce).execute(command);
				returnMap.put(ce.getIp(), outData);
				return outData;
			} catch (Exception e) {
				Activator.log(IStatus.ERROR, IStatus.OK, "Error in execute", e);
				returnMap.put(ce.getIp(), "Failure");
				return "Failure";
			}
		}

	}

	/**
	 * Not static, because it reads the group's ceOp. Without caching, getContinuousSSHConnection
	 * replaces any existing continuous connection for the IP with a fresh one. Always returns
	 * 'Failure'; output arrives only through the attached operation.
	 */
	private class LocalContinuousTask implements CETask {
		private ElementInfo ce;
		private String command;

		public LocalContinuousTask(final ElementInfo ce, final String command) {
			this.ce = ce;
			this.command = command;
		}

		@Override
		public String execute() {
			try {
				SSHConnection sshc = SSHConnector.getInstance().getContinuousSSHConnection(ce);

				if (ceOp != null) {
					sshc.startUpdating(ceOp);
				}

				sshc.executeAsync(command);
			} catch (Exception e) {
				Activator.log(IStatus.ERROR, IStatus.OK, "Error connecting to " + ce.getIp(), e);

			}
			return "Failure";
		}

	}

	/**
	 * Uploads through SSHConnection.put, which retries a cancelled transfer once, and records
	 * 'Success' or 'Failure' per IP.
	 */
	private static class LocalCopyTask implements CETask {

		private final ElementInfo ce;
		private final String targetPath;

		private final Map<String, String> returnMap;
		private final String absolutePathToFile;

		public LocalCopyTask(final ElementInfo ce, Map<String, String> returnMap,
				final String absolutePathToFile, final String targetPath) {
			this.ce = ce;

			this.targetPath = targetPath;
			this.absolutePathToFile = absolutePathToFile;
			this.returnMap = returnMap;
		}

		@Override
		public String execute() {

			try {
				SSHConnector.getInstance().getSSHConnection(ce).put(absolutePathToFile, targetPath);

				returnMap.put(ce.getIp(), "Success");
				return "Success";
			} catch (Exception e) {
				Activator.log(IStatus.ERROR, IStatus.OK, "Error connecting to " + ce.getIp(), e);
				returnMap.put(ce.getIp(), "Failure");
				return "Failure";
			}
		}

	}

	/**
	 * Disconnects and removes both the continuous and the regular connection of each element.
	 * Either getter opens a new connection when none is cached, only for it to be disconnected. A
	 * failure is logged and the next element is tried; if the continuous step fails, that
	 * element's regular connection stays.
	 */
	public void disConnectAll() {

		for (ElementInfo ce : elements) {

			try {

				SSHConnector.getInstance().getContinuousSSHConnection(ce, true).disconnect();
				SSHConnector.continuousSSHConnectionMap.remove(ce.getIp());

				SSHConnector.getInstance().getSSHConnection(ce).disconnect();
				SSHConnector.sshConnectionMap.remove(ce.getIp());
			} catch (Exception e) {
				Activator.log(IStatus.ERROR, IStatus.OK, "Error disconnecing all", e);

			}
		}

	}

}
