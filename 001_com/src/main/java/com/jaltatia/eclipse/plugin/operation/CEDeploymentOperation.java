/*
 * Deploys the project's service package to the clusters chosen under each SMGR, then reports
 * per-node results on the console. execute builds the project model and stores the progress
 * monitor, then hands off to startOperation. In normal mode, startOperation asks each SMGR to
 * prepare, skips unreachable ones, and may first remove an existing deployment. It then either
 * uploads the package through the SMGR and polls the nodes, or deploys straight on the nodes. In
 * redeploy mode it skips the SMGR entirely and runs deploy_service on each checked cluster's
 * nodes.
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

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Main class to perform deployment operation in background
 */
public class CEDeploymentOperation extends CEOperation {


	/**
	 * Constructor of CEDeploymentOperation
	 * @param project
	 */
	public CEDeploymentOperation(final IProject project) {
		super();
		this.project = project;
	}

	/**
	 * Default Constructor
	 */
	public CEDeploymentOperation() {
		this(null);
	}

	/**
	 * Set only by followSMGR() and false by default; it forces the SMGR upload path and allows the
	 * removal step before deploying.
	 */
	private boolean followSMGR;
	/**
	 * Assigned only in execute; startOperation reports progress through it, so it depends on
	 * execute having run first.
	 */
	private IProgressMonitor monitor;
	/**
	 * Chooses between the SMGR-driven flow and the direct redeploy flow in startOperation.
	 */
	private boolean isReDeployOperation = false;

	public boolean isReDeployOperation() {
		return isReDeployOperation;
	}

	public void setReDeployOperation(final boolean isReDeployOperation) {
		this.isReDeployOperation = isReDeployOperation;
	}

	/**
	 * start execution of deployment per project
	 */
	@Override
	public IStatus execute(final IProgressMonitor monitor  ) {
		setMessageConsoleStream();
		this.monitor = monitor;
		final IStatus  status = Status.OK_STATUS;
		// Needs a non-null project, because the model is read from the project's location on disk.
		final CEProjectModel ceModelP = CEProjectUtils.evaluateAsCEProject(this.project.getLocation().toFile());
		// Three units of work are declared, and each cluster deployed through the SMGR path
		// reports one unit.
		monitor.beginTask("Deploying "+ceModelP.getFullServiceName(), 3);
		startOperation(ceModelP);
		return status ;
	}
	
	/**
	 * start execution of deployment per project
	 * @param cep
	 */
	public void startOperation(final CEProjectModel cep) {

		try {
			// A model with no selected SMGR gets an error dialog; a null model falls through to
			// the next check and returns without a dialog.
			if(null!= cep && ( cep.getAssociatedElements() == null || cep.getAssociatedElements().size() ==0) ){
				openErrorDialog("Deployment Failure", "Please select at least one cluster to proceed with Jaltatia Breeze\u00ae Eclipse plug-in action.");
				return;
			}
			if((null==cep)|| ( cep.getAssociatedElements() == null)||(cep.getAssociatedElements().size() <=0)){
				return;
			}
			// Maps each SMGR name to its element, and the keys of the SMGR command results are
			// looked up in it.
			final Map<String, ElementInfo> smgrIPMap = CEProjectUtils.getElementsIPMap(cep.getAssociatedElements());

			if(!isReDeployOperation){
				final SSHConnectionGroup sshcg = new SSHConnectionGroup (cep.getAssociatedElements());
				logConsole("Start Deploying service .....",cep.getAssociatedElements().toString());
				// The returned map is keyed by SMGR name, and a value of exactly "Failure" marks
				// an SMGR that could not be reached.
				final Map<String,String> returnMap = sshcg.execute("sudo /opt/Jaltatia/AUS/install/service_util.sh -p");

				final FileChecksumStatus fileStatus = new FileChecksumStatus(project);
				// When the property or alarm checksums have changed, the stored values are updated
				// before any upload, and every cluster is then sent through the SMGR path.
				final boolean isChecksumUpdated = fileStatus.isChecksumChangedForPropertyOrAlarm();
				if (isChecksumUpdated){
					fileStatus.updatePropertyValue();
				}

				for(final Entry<String, String> retEntry : returnMap.entrySet()){
					// An SMGR that could not be reached is reported and left out; the others go on.
					if ("Failure".equals(retEntry.getValue())) {
						logConsole("Could not reach SMGR", "SMGR : " + retEntry.getKey());
						continue;
					}
					final SSHConnection smgrConnection = SSHConnector.getInstance().getSSHConnection(smgrIPMap.get(retEntry.getKey()));
					boolean  serviceRequiredDeletion = false;
					boolean atLeastOneClusterChecked = false;
					// This first pass queries every cluster, checked or not, for an existing
					// deployment of this project. The checked flag only counts for clusters that
					// have nodes.
					for(final ElementInfo cluster : smgrIPMap.get(retEntry.getKey()).getAssociatedElements()){
						if((cluster.getAssociatedElements()!=null)&&(cluster.getAssociatedElements().size() >0)){
							if (cluster.isChecked()){
								atLeastOneClusterChecked =true;	
							}
						}
						// The cluster name is wrapped in single quotes so that names with spaces
						// reach the script as one argument.
						final String  serviceList = smgrConnection.execute("sudo /opt/Jaltatia/AUS/install/eclipse_helper.sh -s  '"+cluster.getName()+"'");
						final String[] serviceLines = serviceList.split("\n");
						for(final String line : serviceLines){
							// Blank lines and "could not change directory" lines are not service
							// entries and are skipped before parsing.
							if (line.trim().length() == 0 || line.contains("could not change directory")) {
								continue;
							}
							final String[] servDetails = SelectedProjectFinder.getServiceStatus(line,cep);
							if(servDetails != null){
								serviceRequiredDeletion = true;

							} 
						}	
					}

					// The existing service is removed only when it was found on some cluster, a
					// checked cluster with nodes exists, and followSMGR was set. The delete
					// operation works on a freshly read model of the project.
					if(serviceRequiredDeletion && atLeastOneClusterChecked && followSMGR){
						final CEDeleteServiceOperation ced = new CEDeleteServiceOperation();
						final CEProjectModel ceModelP = CEProjectUtils.evaluateAsCEProject(this.project.getLocation().toFile());
						ced.setMessageConsoleStream(this.project.getProject().getName());

						ced.startOperation(ceModelP);
						serviceRequiredDeletion = false;
						atLeastOneClusterChecked = false;
					}
					for(final ElementInfo cluster : smgrIPMap.get(retEntry.getKey()).getAssociatedElements()){
						final String tag = "SMGR : "+retEntry.getKey() + " , Cluster : "
								+cluster.getName();


						// Clusters with no nodes are logged and skipped, and unchecked clusters
						// are silently skipped.
						if((cluster.getAssociatedElements()!=null) && (cluster.getAssociatedElements().size() !=0)){ 
							if (!cluster.isChecked()){
								continue;		
							}
							final SSHConnectionGroup sshcgCE = new SSHConnectionGroup (cluster.getAssociatedElements());
							boolean isOnCEWay = false;
							final String  serviceList = smgrConnection.execute("sudo /opt/Jaltatia/AUS/install/eclipse_helper.sh -s  '"+cluster.getName()+"'");
							final String[] serviceLines = serviceList.split("\n");
							for(final String line : serviceLines){
								if (line.trim().length() == 0 || line.contains("could not change directory")) {
									continue;
								}
								final String[] servDetails = SelectedProjectFinder.getServiceStatus(line,cep);
								if(servDetails != null){
									isOnCEWay = true;
								} 
							}
							// The SMGR path is used when the checksums changed, when the service
							// is not yet on this cluster, or when followSMGR is set. Otherwise the
							// package is redeployed directly on the cluster's nodes.
							if((isChecksumUpdated) ||(!isOnCEWay) ||(followSMGR)){

								logConsole("Start Copying svar file to SMGR : "+ retEntry.getKey(),retEntry.getKey());
								// The package is copied to /tmp on the SMGR, installed into the
								// named cluster, and then deleted, all between startUpdating and
								// stopUpdating.
								smgrConnection.startUpdating(this);
								try {
									smgrConnection.put(cep.getAbsolutePathToSvar(),"/tmp/");
									smgrConnection.execute("sudo /opt/Jaltatia/AUS/install/service_util.sh -n  /tmp/"+cep.getDeploySvarName()+" '"+cluster.getName()+"'");
									logConsole("Verify Deployment Status for SMGR "+retEntry.getKey(), tag);
									smgrConnection.execute("rm -rf /tmp/"+cep.getDeploySvarName());
								} finally {
									smgrConnection.stopUpdating(this);
								}

								// Polls the nodes up to 30 times with a 10-second pause between
								// failing polls, which is about 300 seconds at most. Demo mode
								// skips the pause.
								int i=0;

								// Holds the latest status for each node, so later polls overwrite
								// earlier ones.
								final HashMap<String,Boolean> ceStatusMap = new HashMap<String, Boolean>();
								while (i < 30){
									final Map<String,String> outMap = sshcgCE.execute("deploy_service -lv");
									boolean isCheckNeeded =false;
									// An empty reply counts as not deployed yet and uses up one
									// more poll.
									if(outMap.isEmpty()){
										isCheckNeeded =true;
									}
									for(final Entry<String, String> outEntry : outMap.entrySet()){

										logConsole(outEntry.getValue());
										final boolean isDeployed = SelectedProjectFinder.getServiceStatusOnCE(outEntry.getValue(), cep);
										ceStatusMap.put(outEntry.getKey(), isDeployed);

										if(!isDeployed){
											isCheckNeeded =true;
										}
										logConsole("Deployment Status of Snapin "+cep.getFullServiceName()+" on Jaltatia Breeze\u00ae "+ outEntry.getKey() + " is : "+ isDeployed, tag+ " , Jaltatia Breeze\u00ae : "+outEntry.getKey());

									}

									if(isCheckNeeded){
										i = i+1;

										if(!PluginUtilities.getInstance().isDemoMode()){
											Thread.sleep(10000);
										}
									
									} else {
										// Polling stops as soon as every node in one reply reports
										// deployed.
										break;
									}
								}
								// Success needs every node's last reported status to be true; if
								// no node ever reported, the map is empty and the result is
								// false.
								boolean isSuccess = !ceStatusMap.isEmpty();
								for(final Entry<String, Boolean> outEntry : ceStatusMap.entrySet()){
									isSuccess = isSuccess & outEntry.getValue();
									if(outEntry.getValue()){
										logConsole("Service Deployed Successfully  on Jaltatia Breeze\u00ae "+outEntry.getKey(), tag + " , Jaltatia Breeze\u00ae : "+outEntry.getKey());
									} else {
										logConsole("Service Deployment Failed on Jaltatia Breeze\u00ae "+outEntry.getKey(), tag + " , Jaltatia Breeze\u00ae : "+outEntry.getKey());
									}
								}
								if(isSuccess) {
									logConsole("Service Deployed Successfully", tag);
								} else {
									logConsole("Service Deployment Failed", tag);
								}
								monitor.worked(1);
								smgrConnection.stopUpdating(this);
								
							} else {
								logConsole("Re Deploying Service " + cep.getFullServiceName() + " for SMGR "
										+ retEntry.getKey() + " through Jaltatia Breeze\u00ae", retEntry.getKey());
								sshcgCE.startUpdating(this);
								sshcgCE.put(cep.getAbsolutePathToSvar(),"/tmp/");
								// Each node runs deploy_service on its own copy, and the package
								// is removed from /tmp whether or not that succeeds.
								final Map<String,String> outMap = sshcgCE.execute("deploy_service  /tmp/"+cep.getDeploySvarName());
								boolean isDeployed =false;
								for (final Entry<String, String> outEntry : outMap.entrySet()){
									sshcgCE.execute("rm -rf /tmp/"+cep.getDeploySvarName());
									// Output containing "Initialized successfully" or the ignored
									// message counts as success; any other output falls back to
									// polling the node status.
									if((outEntry.getValue()!=null) && ((outEntry.getValue().contains("Initialized successfully"))||(isIgnoreMsg(outEntry.getValue())))){
										sshcgCE.execute("rm -rf /tmp/"+cep.getDeploySvarName());
										sshcgCE.execute("rm -rf /tmp/deploy*");
										sshcgCE.execute("rm -rf /tmp/ver*");
										logConsole("Service Deployed Successfully for Jaltatia Breeze\u00ae ", outEntry.getKey());
									} else {
										sshcgCE.execute("rm -rf /tmp/"+cep.getDeploySvarName());
										sshcgCE.execute("rm -rf /tmp/deploy*");
										sshcgCE.execute("rm -rf /tmp/ver*");
										isDeployed =checkServiceDeploymentStatus(cep, sshcgCE);
										if(!isDeployed){
											logConsole("Service Deployment Failed for Jaltatia Breeze\u00ae ", outEntry.getKey());
										}
									}
								}
								sshcgCE.stopUpdating(this);
								
							}

						} else {
							logConsole("No Jaltatia Breeze\u00ae present on this Cluster ",tag);
						}
					}
				}
			} else {
				// This loop makes no reachability call and uses the SMGRs only to find the checked
				// clusters that have nodes.
				for(final Entry<String, ElementInfo> entry:smgrIPMap.entrySet()){
					final Set<ElementInfo> clusterList = entry.getValue().getAssociatedElements();
					for(final ElementInfo cluster : clusterList){
						if((cluster.getAssociatedElements()!=null) && (cluster.isChecked()) && (cluster.getAssociatedElements().size() >0)){        			

							final SSHConnectionGroup sshcgCE = new SSHConnectionGroup (cluster.getAssociatedElements());
							logConsole("Re Deploying Service "+cep.getFullServiceName()+" through Jaltatia Breeze\u00ae");
							sshcgCE.startUpdating(this);
							sshcgCE.put(cep.getAbsolutePathToSvar(),"/tmp/");
							final Map<String,String> outMap = sshcgCE.execute("deploy_service  /tmp/"+cep.getDeploySvarName());
							boolean isDeployed =false;
							for (final Entry<String, String> outEntry : outMap.entrySet()){
								if((outEntry.getValue() != null) && ((outEntry.getValue().contains("Initialized successfully"))||(isIgnoreMsg(outEntry.getValue())))){
									sshcgCE.execute("rm -rf /tmp/"+cep.getDeploySvarName());
									logConsole("Service Deployed Successfully for Jaltatia Breeze\u00ae ", outEntry.getKey());
								} else {
									sshcgCE.execute("rm -rf /tmp/"+cep.getDeploySvarName());
									isDeployed =checkServiceDeploymentStatus(cep, sshcgCE);
									if(!isDeployed){
										logConsole("Service Deployment Failed for Jaltatia Breeze\u00ae ", outEntry.getKey());
									}

								}
							}
							sshcgCE.stopUpdating(this);
						}
					}
				}
			}
			
		} catch (final InterruptedException e) {
			
			Activator.log(Status.ERROR,Status.OK, "Error", e);
		} catch (final Exception e) {
			Activator.log(Status.ERROR,Status.OK, "Error: deployment failure", e);
			openDialog("Deployment Failure",e.getMessage());
		}
	}

	/**
	 * Deployment output containing this text is treated as success.
	 */
	private boolean isIgnoreMsg(final String msg){
		return msg.contains("SipSessionsUtilImpl");
	}
	/**
	 * follow SMGR auto. deploy service to the same cluster 
	 */
	public void followSMGR(){
		this.followSMGR = true;
	}

	/**
	 * Check deployment status of a service, retrying once after a pause
	 * 
	 * @param cep
	 * @param sshcgCE
	 * @return
	 */
	public boolean checkServiceDeploymentStatus (final CEProjectModel cep, final SSHConnectionGroup sshcgCE){
		boolean serviceDeployed = false;
		final HashMap<String,Boolean> ceStatusMap = new HashMap<String, Boolean>();
		// Polls at most twice, pausing 10 seconds after each poll in which some node is still not
		// deployed.
		int i=0;
		try{
			while (i < 2){
				final Map<String,String> outMap = sshcgCE.execute("deploy_service -lv");
				boolean isCheckNeeded =false;
				if(outMap.isEmpty()){
					isCheckNeeded =true;
				}
				for(final Entry<String, String> outEntry : outMap.entrySet()){

					logConsole(outEntry.getValue());
					final boolean isDeployed = SelectedProjectFinder.getServiceStatusOnCE(outEntry.getValue(), cep);
					ceStatusMap.put(outEntry.getKey(), isDeployed);

					if(!isDeployed){
						isCheckNeeded =true;
					}
					logConsole("Deployment Status of Snapin "+cep.getFullServiceName()+" on Jaltatia Breeze\u00ae "+ outEntry.getKey() + " is : "+ isDeployed + " , Jaltatia Breeze\u00ae : "+outEntry.getKey());

				}
				// An empty first reply leaves the status map without a false entry, so polling
				// stops and the result is false.
				if(isCheckNeeded && ceStatusMap.containsValue(false)){
					i = i+1;
					Thread.sleep(10000);
				} else {
					break;
				}

			}
		}catch(final Exception e){
			Activator.log(Status.ERROR,Status.OK, "Error: re-deployment failure", e);
		}

		// The result is true only when every node reported deployed, and false when no
		// node reported.
		serviceDeployed = !ceStatusMap.isEmpty();
		for(final Entry<String, Boolean> outEntry : ceStatusMap.entrySet()){
			if(outEntry.getValue()){
				logConsole("Service Deployed Successfully  on Jaltatia Breeze\u00ae "+outEntry.getKey() + " , Jaltatia Breeze\u00ae : "+outEntry.getKey());
			} else {
				serviceDeployed = false;
				logConsole("Service Deployment Failed on Jaltatia Breeze\u00ae "+outEntry.getKey()+ " , Jaltatia Breeze\u00ae : "+outEntry.getKey());
			}
		}
		return serviceDeployed;
	}
}
