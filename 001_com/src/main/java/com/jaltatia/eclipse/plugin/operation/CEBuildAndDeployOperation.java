/*
 * Runs a Maven clean-install on the project's selected pom and, when that build succeeds, hands
 * the project to a CEDeploymentOperation. execute evaluates the project model and starts a
 * three-unit task; startOperation then picks the in-process Maven CLI or an external runtime from
 * workspace preferences, asks Maven for its version, and runs the helper on the display thread
 * when the version is below the minimum. The build and the deployment run only while the shared
 * helper's confirm flag is set, and the isThroughSMGR flag is passed on to the deployment.
 * Failures are reported through dialogs and the console writer, and execute returns OK unless an
 * exception escapes.
 */
package com.jaltatia.eclipse.plugin.operation;

import com.jaltatia.eclipse.plugin.Activator;
import com.jaltatia.eclipse.plugin.CEProjectModel;
import com.jaltatia.eclipse.plugin.CEProjectUtils;
import com.jaltatia.eclipse.plugin.PropertyWindowEditor;
import com.jaltatia.eclipse.plugin.util.CEMavenOperations;
import com.jaltatia.eclipse.plugin.util.CEPluginHelper;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IPreferencesService;
import org.eclipse.swt.widgets.Display;
import org.osgi.service.prefs.Preferences;

public class CEBuildAndDeployOperation extends CEOperation {

	/**
	 * Sets the project to build and deploy.
	 * 
	 * @param project
	 *            the project
	 */

	public CEBuildAndDeployOperation(IProject project) {

		// The project field comes from CEOperation; execute and startOperation read its location,
		// so it must be non-null by then.
		this.project = project;
	}

	/**
	 * Creates the operation without a project.
	 */

	public CEBuildAndDeployOperation() {

		// This leaves the project null, so one must be assigned before execute is called.
		this(null);
	}

	/**
	 * When true, the deployment started after a successful build is switched to its SMGR path
	 * through followSMGR.
	 */
	private boolean isThroughSMGR = false;

	public boolean isThroughSMGR() {
		return isThroughSMGR;
	}

	public void setThroughSMGR(boolean isThroughSMGR) {
		this.isThroughSMGR = isThroughSMGR;
	}

	/**
	 * Cleans, builds and (re)deploys the project.
	 * 
	 * @param monitor
	 *            is an instance of IProgressMonitor.
	 * @return the IStatus
	 */

	@Override
	public IStatus execute(IProgressMonitor monitor) {

		setMessageConsoleStream();
		// This status is never reassigned; build and deploy outcomes go to dialogs and the console
		// instead.
		IStatus status = Status.OK_STATUS;

		CEProjectModel ceModelP = CEProjectUtils.evaluateAsCEProject(project
				.getLocation().toFile());
		monitor.beginTask("Clean,Build,(Re)Deploy " + ceModelP.getFullServiceName(), 3);

		startOperation(ceModelP, monitor);

		return status;

	}

	public void startOperation(CEProjectModel cep, IProgressMonitor monitor) {
		boolean isMavenCli = false;
		CEPluginHelper mvnHelper = CEPluginHelper.INSTANCE;
		// The helper is one shared instance whose version info and confirm flag are read later in
		// this run, so it is reset before anything fills it.
		mvnHelper.reset();
		
		/* Exit code of the maven build; stays zero when the build is not run */
		int exitCode = 0; 
		/* Check for maven default installation*/
		try{
			// If the Maven CLI class is on the classpath, the build can run in-process; if it is
			// missing, only a dialog is shown and the run goes on with isMavenCli false.
			Class.forName("org.apache.maven.cli.MavenCli");
			isMavenCli = true;
		}catch(ClassNotFoundException e){
			openDialog("Maven Error", "Maven home is not set");
		}
		
		// An external runtime configured in preferences wins over the embedded CLI even when the
		// CLI class was found.
		if(isMavenExternal(mvnHelper))
		{		
			isMavenCli = false;
				getWriter().println("External maven configured");
		}
		// The "-v" call gets the helper, so the version info checked just below is recorded there.
		CEMavenOperations.getInstance().version(
				CEProjectUtils.getSelectedPomFile(project.getLocation().toFile()),
				"-v", getWriter(),isMavenCli, mvnHelper);
		
		
		if(mvnHelper.isVersionInfoAvail())
			{
				String mvnVersion = mvnHelper.getMvnVersion();
				if(!this.checkMinMvnVersion(mvnVersion,mvnHelper))
				{
					// CEPluginHelper is a Runnable here; syncExec runs it on the display thread
					// and waits for it, so the confirm check that follows sees whatever it set.
					Display.getDefault().syncExec(mvnHelper);
				}
			}
		
		// If the helper is not confirmed, nothing further happens: no build, no deployment, no
		// error dialog.
		if(mvnHelper.isConfirm())
		{
			String mvnArgs="clean,install";
			String mavenOpts = PropertyWindowEditor.getServerConfProperties().getProperty("Maven Options");
			if(mavenOpts != null)
			{
				// The property is expected to be comma-separated; spaces are stripped before it is
				// joined, so "-DskipTests, -U" gives "clean,install,-DskipTests,-U".
				mavenOpts=mavenOpts.replace(" ", "");
				mvnArgs = mvnArgs+","+mavenOpts;
			}
			exitCode = CEMavenOperations.getInstance().mavenAction(
					CEProjectUtils.getSelectedPomFile(project.getLocation().toFile()),
					mvnArgs, getWriter(),isMavenCli);
		}

		if (mvnHelper.isConfirm() && exitCode == 0) {
			// The model is evaluated again after the build, so the svar check sees the project as
			// the build left it.
			CEProjectModel ceproject = CEProjectUtils
					.evaluateAsCEProject(project.getLocation().toFile());

			// Deployment needs a non-empty svar path; without one, a dialog is shown instead.
			if (ceproject.getAbsolutePathToSvar() != null && !ceproject.getAbsolutePathToSvar().isEmpty()) {

				CEDeploymentOperation cedep = new CEDeploymentOperation();
				if(this.isThroughSMGR){
					cedep.followSMGR();
				}
				
				cedep.setProject(project);
				try {
					cedep.execute(monitor);
				} catch (Exception e) {
					// Deployment errors are logged with severity 4 (IStatus.ERROR) and reported in a
					// dialog.
					com.jaltatia.eclipse.plugin.Activator.log(IStatus.ERROR, IStatus.OK, "Error in build/deploy acion", e);
					openDialog("Deployment Error", "Deployment failed: " + e.getMessage());
				}

			} else {
				openDialog("Deployment Error", "Deployment failed due to missing svar file");
			}
		} else if (mvnHelper.isConfirm()) {
			// This branch means the build ran but returned a non-zero exit code.
			openDialog("Maven Error", "Maven Operation failed");

		}
		
		
	}
	
	private boolean checkMinMvnVersion(String version, CEPluginHelper helper)
	{
		return helper.checkMinMvnVersion(version, getWriter());
	}

	/**
	 * Looks up eclipse.m2.defaultRuntime in instance scope, then configuration scope, with
	 * "MavenPathNotFound" as the not-found marker. EMBEDDED, a missing key or a null service gives
	 * false. Any other name is resolved to its "location" and stored as the "Maven Home Directory"
	 * server property, and true is returned.
	 */
	public final boolean isMavenExternal(CEPluginHelper helper)
	{
		/* Check for maven configured from workspace.*/
		IPreferencesService service = helper.getPreferencesService();
		Preferences configurationNode = helper.getConfigurationScope();
		Preferences instanceNode = helper.getInstanceScope();
		Preferences[] nodes = { instanceNode, configurationNode};
		if(service != null){
			String mavenHomeDir = service.get("eclipse.m2.defaultRuntime", "MavenPathNotFound", nodes);
			/* checking for embedded configuration*/
            if("EMBEDDED".equals(mavenHomeDir))
            {
            	return false;
            } /*check for whether Maven Home directory is configured or not*/
            else if(!"MavenPathNotFound".equals(mavenHomeDir))
            {
            	// The runtime name is a child node under eclipse.m2.runtimesNodes of the instance
            	// scope; if it has no location, the name itself is stored as the home directory.
            	String mavenLocation = instanceNode.node("eclipse.m2.runtimesNodes").node(mavenHomeDir).get("location", "MavenPathNotFound");
				if(!"MavenPathNotFound".equals(mavenLocation))
					PropertyWindowEditor.getServerConfProperties().setProperty("Maven Home Directory", mavenLocation);
				else
					PropertyWindowEditor.getServerConfProperties().setProperty("Maven Home Directory", mavenHomeDir);
            	return true;
            }
		}
		return false;
	}
}
