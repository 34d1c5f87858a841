/*
 * Undeploys a project's service from the clusters under each associated SMGR and then deletes it
 * from those SMGRs, using sudo scripts run over SSH. startOperation first queries the whole group
 * with service_util.sh -p and skips every SMGR that answers "Failure". For each cluster that has
 * nodes, it lists services with eclipse_helper.sh -s; where the service is found, it runs a forced
 * undeploy and polls every node through isUndeployed. The --delete pass runs only if no polled
 * node still reports the service. Progress goes to a console named after the project, and every
 * script argument is single-quoted by shellQuote.
 */
package com.jaltatia.eclipse.plugin.operation;

import com.jaltatia.eclipse.plugin.Activator;
import com.jaltatia.eclipse.plugin.CEProjectModel;
import com.jaltatia.eclipse.plugin.CEProjectUtils;
import com.jaltatia.eclipse.plugin.PluginUtilities;
import com.jaltatia.eclipse.plugin.model.ElementInfo;
import com.jaltatia.eclipse.plugin.util.SelectedProjectFinder;
import com.jaltatia.ssh.SSHConnection;
import com.jaltatia.ssh.SSHConnectionGroup;
import com.jaltatia.ssh.SSHConnector;

import java.io.PrintWriter;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.console.MessageConsole;

public class CEDeleteServiceOperation extends CEOperation {
	/**
	 * Kept from execute so that startOperation can report its one unit of work; it is null when
	 * startOperation is called directly.
	 */
	private IProgressMonitor monitor;

	/**
	 * Sets the project whose service is deleted.
	 * 
	 * @param project
	 *            the project
	 */

	public CEDeleteServiceOperation(IProject project) {

		this.project = project;
	}

	/**
	 * Default constructor.
	 */
	public CEDeleteServiceOperation() {

	}

	/**
	 * Undeploys and deletes the project's service.
	 * 
	 * @param monitor
	 *            is an instance of IProgressMonitor.
	 * @return the IStatus
	 */

	@Override
	public IStatus execute(IProgressMonitor monitor) {

		setMessageConsoleStream();
		this.monitor = monitor;
		IStatus status = Status.OK_STATUS;
		CEProjectModel ceModelP = CEProjectUtils
				.evaluateAsCEProject(project.getLocation().toFile());
		monitor.beginTask("Undeploy " + ceModelP.getFullServiceName(),
				3);
		startOperation(ceModelP);

		return status;

	}

	public void startOperation(CEProjectModel cep) {
		try {
			// A null model skips everything without a message; a null or empty element list shows
			// an error dialog.
			if (cep != null) {
				if (cep.getAssociatedElements() == null
						|| cep.getAssociatedElements().size() == 0) {
					openErrorDialog(
							"Delete Service Operation Failure",
							"Please select at least one cluster to proceed with Jaltatia Breeze\u00ae Eclipse plug-in action.");
					return;
				}
			}

			if (cep != null && cep.getAssociatedElements() != null
					&& cep.getAssociatedElements().size() > 0) {

				SSHConnectionGroup sshcg = new SSHConnectionGroup(
						cep.getAssociatedElements());
				// Maps SMGR keys to their elements; the group's result keys are looked up here to
				// reach each SMGR's clusters and connection.
				Map<String, ElementInfo> smgrIPMap = CEProjectUtils
						.getElementsIPMap(cep.getAssociatedElements());
				

				logConsole("Start Undeploying service .....", cep
						.getAssociatedElements().toString());

				// One entry per SMGR; a "Failure" value marks one that could not be reached, and
				// those are skipped in both passes.
				Map<String, String> returnMap = sshcg
						.execute("sudo /opt/Jaltatia/AUS/install/service_util.sh -p");

				sshcg.startUpdating(this);
				// Starts true and is ANDed with each node's result, so one failed node anywhere
				// blocks the delete pass; if no node is polled at all, it stays true.
				boolean undeploymentStatus =true;

				for (Map.Entry<String, String> retEntry : returnMap
						.entrySet()) {
					// An SMGR that could not be reached is reported and left out; the others go on.
					if ("Failure".equals(retEntry.getValue())) {
						logConsole("Could not reach SMGR", "SMGR : " + retEntry.getKey());
						continue;
					}
					for (ElementInfo cluster : smgrIPMap
							.get(retEntry.getKey()).getAssociatedElements()) {
						String tag = "SMGR : " + retEntry.getKey()
								+ " , Cluster : " + cluster.getName();
						// A cluster with no nodes is logged and skipped, and it does not affect
						// the overall status.
						if(cluster.getAssociatedElements()==null || cluster.getAssociatedElements().size() ==0 ){
							logConsole("No Jaltatia Breeze\u00ae present on this Cluster ",tag);
							continue;
							}
						
						 SSHConnection smgrConnection = SSHConnector
								 .getInstance().getSSHConnection(
										smgrIPMap
												.get(retEntry.getKey()));
						 String serviceList = smgrConnection
								.execute("sudo /opt/Jaltatia/AUS/install/eclipse_helper.sh -s  "+shellQuote(cluster.getName()));
						boolean isInstalled = false;
						// Each non-blank line without the "could not change directory" message
						// goes to getServiceStatus; any non-null result marks the service as
						// installed on this cluster.
						for (String line : serviceList.split("\n")) {
							if (line.trim().length() == 0
									|| line.contains("could not change directory")) {
								continue;
							}
							String[] servDetails = SelectedProjectFinder.getServiceStatus(
									line,cep);
							if(servDetails !=null){
								isInstalled = true;
							}
							
						}
						if(isInstalled){
							SSHConnection sshSMGR = SSHConnector
								 .getInstance().getSSHConnection(
										smgrIPMap
												.get(retEntry.getKey()));
							sshSMGR.startUpdating(this);
							// The forced undeploy (-fu) takes service name, version and cluster
							// name as three quoted arguments.
							sshSMGR.execute("sudo /opt/Jaltatia/AUS/install/service_util.sh -fu  "+shellQuote(cep.getServiceName()) + " " + shellQuote(cep.getServiceVersion())+" " + shellQuote(cluster.getName()));
						
						Map<String, ElementInfo> ceIPMap = CEProjectUtils
						.getElementsIPMap(cluster
								.getAssociatedElements());
						
						// This per-cluster flag is updated but not read; only undeploymentStatus
						// decides whether the delete pass runs.
						boolean isUnDeploymentSuccess = true;
						for (Map.Entry<String, ElementInfo> ceIPMapEntry : ceIPMap
								.entrySet()) {
							// Each node may take up to six listings with waits between them, so
							// this loop can take around a minute per node.
							boolean isUndeployed = isUndeployed(cep,
									ceIPMapEntry.getValue());
							if (!isUndeployed) {

								logConsole(
										"Service Undeployment Failed",
										"Cluster : "
												+ cluster.getName()
												+ " , Jaltatia Breeze\u00ae " + ceIPMapEntry.getValue().getIp());
								isUnDeploymentSuccess = isUnDeploymentSuccess
										& false;
								undeploymentStatus = undeploymentStatus & false;
							} else {
								logConsole(
										"Service Undeployed Successfully",
										"Cluster : "
												+ cluster.getName()
												+ " , Jaltatia Breeze\u00ae " + ceIPMapEntry.getValue().getIp());
								isUnDeploymentSuccess = isUnDeploymentSuccess
										& true;
								undeploymentStatus = undeploymentStatus & true;

							}
						}
						
						}else{
							logConsole("Service is not installed on this Cluster","SMGR : "
									+ retEntry.getKey()
									+ " , Jaltatia Breeze\u00ae : "
									+ cluster.getName());
							// Clusters without the service do not change undeploymentStatus.
							continue;
						}
					}
					
				}
				
				if (undeploymentStatus) {
					logConsole("Operation finished Successfully", "");
				

					for (Map.Entry<String, String> retEntry : returnMap
							.entrySet()) {
						if ("Failure".equals(retEntry.getValue())) {
							continue;
						}
						logConsole(
								"Service is getting deleted.",
								"SMGR : " + retEntry.getKey()
										+ " , Service : "
										+ cep.getServiceName()
										+ " Version: "
										+ cep.getServiceVersion());
						
						SSHConnection sshSMGR = SSHConnector
								 .getInstance().getSSHConnection(
										smgrIPMap
												.get(retEntry.getKey()));
						sshSMGR.startUpdating(this);
						
						try {
						// Deletion counts as successful only if the output contains the service
						// name, the version and "true".
						String out = sshSMGR
						.execute("sudo /opt/Jaltatia/AUS/install/service_util.sh --delete  "
								+ shellQuote(cep.getServiceName()) + " " + shellQuote(cep
								.getServiceVersion()));
					
						if (out != null) {
							if (out.contains(cep.getServiceName())
									&& out.contains(cep.getServiceVersion())
									&& out.contains("true")) {
								logConsole(
										"Service deleted successfully.",
										"SMGR : " + retEntry.getKey()
												+ " , Service : "
												+ cep.getServiceName()
												+ " Version: "
												+ cep.getServiceVersion());
							} else {
								logConsole("Service can not be deleted.Please verify that service is loaded.");
							}
						}
						} catch (Exception e) {
							logConsole("Messgae:: "
									+ e.getMessage());
						}
					}
					
				}else{
					logConsole("Operation failed", "");
				}
				

				if (monitor != null) {
					monitor.worked(1);
				}
				// If an exception escapes above, this call is skipped; the outer catch logs it and
				// shows a dialog.
				sshcg.stopUpdating(this);
			}

		} catch (Exception e) {
			Activator.log(IStatus.ERROR, IStatus.OK, "Error in delete service operation", e);
			openDialog("UnDeployment Failure",e.getMessage());
			
		}
	}
	

	public boolean deleteServiceFromCE(CEProjectModel cep, ElementInfo ceEi)
			throws Exception {
		
		// Runs deploy_service -u on the node itself, then returns the result of the same polling
		// used after the SMGR undeploy.
		logConsole("Try Directly On Jaltatia Breeze\u00ae to Undeploy "
				+ cep.getFullServiceName());
		SSHConnection sshce = SSHConnector.getInstance()
				.getSSHConnection(ceEi);
		sshce.startUpdating(this);
		
		sshce.execute("deploy_service -u  " + shellQuote(cep.getFullServiceName()));
		sshce.stopUpdating(this);
		return isUndeployed(cep, ceEi);

	}

	/* Wraps a value in single quotes so the remote shell passes it as one literal argument */
	private static String shellQuote(String value) {
		// Each single quote is closed, escaped and reopened, so a'b becomes 'a'\''b'; null becomes
		// 'null' through String.valueOf.
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}
	
	/* Polls the node up to six times, waiting between attempts, until the service is gone */
	private boolean isUndeployed(CEProjectModel cep, ElementInfo ceEi) {
		// Stays false if an exception occurs before any listing succeeds; the exception is logged,
		// not rethrown.
		boolean isUndeployed = false;
		
		try {
			int attempt = 0;
			SSHConnection sshce = SSHConnector.getInstance()
					.getSSHConnection(ceEi);
			sshce.startUpdating(this);
			// After each check that still finds the service, the loop waits 10 s (skipped in demo
			// mode), including after the sixth attempt, so up to 60 s of waiting.
			while (attempt < 6) {
				String out = sshce
				.execute("deploy_service -lv");

				// getServiceStatusOnCE reports whether the service still appears in the node's
				// listing, so its negation means undeployed.
				isUndeployed = !SelectedProjectFinder
						.getServiceStatusOnCE(
								out,
								cep);
				
				
				
				logConsole("Deployment Status of Project "
						+ cep.getFullServiceName() + " is :" + (!isUndeployed));
				if (isUndeployed) {
					break;
				}
				attempt++;
				if(!PluginUtilities.getInstance().isDemoMode()){
					Thread.sleep(10000);
				}

			}
			sshce.stopUpdating(this);
			

		} catch (Exception e) {
			Activator.log(IStatus.ERROR, IStatus.OK, "Error checking deployed status", e);

		}
		return isUndeployed;
	}
	@Override
	protected void setMessageConsoleStream(String projectName) {
		MessageConsole myConsole;
		try {
			myConsole = findConsole(projectName);

			out = myConsole.newMessageStream();
			writer = new PrintWriter(out, true);
		} catch (Exception e) {
			writer = new PrintWriter(System.err, true);
		}
	}	
	

}
