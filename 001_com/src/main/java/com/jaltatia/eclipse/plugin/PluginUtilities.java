/*
 * Provides one lazily created shared object that sends Eclipse workspace, RSE registry, terminal,
 * selection and dialog calls either to the real platform or, when demo mode is on, to values
 * injected earlier through the setters or to fixed results such as null, "" or "c:/". Most UI
 * actions, such as dialogs, opening the deployment window and setting viewer input, are skipped in
 * demo mode. In demo mode the injected fields start as null, so the matching setters must run
 * before the getters. getShellServiceSubSystem goes through getTheSystemRegistry, so in demo mode
 * it searches the injected registry.
 */
package com.jaltatia.eclipse.plugin;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.rse.core.IRSECoreRegistry;
import org.eclipse.rse.core.PasswordPersistenceManager;
import org.eclipse.rse.core.RSECorePlugin;
import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.core.model.ISystemRegistry;
import org.eclipse.rse.core.model.SystemSignonInformation;
import org.eclipse.rse.core.subsystems.ISubSystem;
import org.eclipse.rse.internal.terminals.ui.TerminalServiceHelper;
import org.eclipse.rse.internal.terminals.ui.views.TerminalViewer;
import org.eclipse.rse.internal.terminals.ui.views.TerminalsUI;
import org.eclipse.rse.subsystems.shells.core.subsystems.servicesubsystem.IShellServiceSubSystem;
import org.eclipse.rse.subsystems.shells.core.subsystems.servicesubsystem.ShellServiceSubSystem;
import org.eclipse.rse.subsystems.terminals.core.ITerminalServiceSubSystem;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.internal.Workbench;

/**
 * PluginUtilities : hides the Eclipse calls behind one place, so that they can be
 * bypassed when demo mode is enabled.
 ***/

public final class PluginUtilities
{

    /**
     * Most methods below check this flag to choose between the injected value and the platform
     * call. It defaults to false, so the real platform is used until setDemoMode(true) is called.
     */
    private boolean isDemoMode = false;

    /**
     * The getters return these fields only in demo mode. Each stays null until its setter is
     * called.
     */
    private IWorkspace workspace = null;
    private ISystemRegistry registry = null;
    private IRSECoreRegistry coreRegistry = null;
    private IProject project = null;
    private ITerminalServiceSubSystem itSub;


    public boolean isDemoMode() {
		return isDemoMode;
	}

	public void setDemoMode(boolean isDemoMode) {
		this.isDemoMode = isDemoMode;
	}

	public void setRegistry(ISystemRegistry registry) {
		this.registry = registry;
	}

	public void setCoreRegistry(IRSECoreRegistry coreRegistry) {
		this.coreRegistry = coreRegistry;
	}

	public void setProject(IProject project) {
		this.project = project;
	}


	public void setItSub(ITerminalServiceSubSystem itSub) {
		this.itSub = itSub;
	}

	public void setWorkspace(IWorkspace workspace) {
		this.workspace = workspace;
	}

    /**
     * The constructor is private, so getInstance is the only way to obtain the object, and every
     * caller shares its flag and fields.
     */
    private PluginUtilities(){};

    private static PluginUtilities instance;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static PluginUtilities getInstance() {

        if(instance == null){

            instance = new PluginUtilities(); 
        }

        return instance;
    }

    /**
     * @param iHost eclipse host 
     **/
    public IShellServiceSubSystem getShellServiceSubSystem(IHost iHost){

        // Takes the subsystems for the host from whichever registry the current mode selects. It
        // returns the first one whose configuration id is "ssh.shells", or null when the array is
        // empty or nothing matches.
        ISubSystem ss[] = getTheSystemRegistry().getSubSystems(iHost);
        ShellServiceSubSystem sssRet = null;
        for (int i = 0; i < ss.length; i++) {
            
        	// Both branches compare against the same id. Demo mode reads it directly from the
        	// subsystem, while normal mode reads it from the subsystem's configuration object.
        	if(isDemoMode){
        		
        		if("ssh.shells".equals(ss[i].getConfigurationId())){
        			
                    // The cast assumes that a subsystem with this id is a ShellServiceSubSystem;
                    // any other class throws ClassCastException here.
                    sssRet = (ShellServiceSubSystem) ss[i];
                    break;
        		}

        	} else {

	            if("ssh.shells".equals(ss[i].getSubSystemConfiguration().getId())){
	
	            	sssRet = (ShellServiceSubSystem) ss[i];
	            	break;
	            }
        	}
        }
        return sssRet;
    }

    public IWorkspace getWorkspace(){
    	 
    	if(isDemoMode){
    		
    		return workspace;
    		
    	}else
    		return ResourcesPlugin.getWorkspace();
    }

    public ISystemRegistry getTheSystemRegistry(){

    	if(isDemoMode){
    		
    		return registry;
    		
    	}else
    		return RSECorePlugin.getTheSystemRegistry();
    }


    public IRSECoreRegistry getRSECoreRegistry(){

    	if(isDemoMode){
    		
    		return coreRegistry;
    		
    	}else
    		return RSECorePlugin.getTheCoreRegistry();
    }


    public void addToPasswordPersistenceManager(SystemSignonInformation sysSignInfo, boolean save, boolean clearPassword){
    	
    	 if(!isDemoMode)
    	     PasswordPersistenceManager.getInstance().add(sysSignInfo, save, clearPassword);
    }

    public void openInformation(Shell shell, String headingUpdate, String status) {

    	 if(!isDemoMode)
    	     MessageDialog.openInformation(shell, headingUpdate, status);
    	
    }

    /**
     * Returns null in demo mode, so callers must handle a missing viewer.
     */
    public TerminalViewer getTerminalViewer(){
    	
    	if(isDemoMode)
    		return null;
    	
    	else
    		return TerminalsUI.getInstance().activateTerminalsView();
    }

    /**
     * No dialog is shown in demo mode.
     */
    public void openError(Shell shell, String title, Exception e) {

        if(isDemoMode)
        	e.getMessage();
        else
           MessageDialog.openError(shell, "Error", e.getMessage());
    }


    /**
     * This overload does not check the demo flag. It posts the dialog to the UI thread through
     * asyncExec, so it can be called from any thread and returns before the dialog appears. The
     * parameters are final because the anonymous Runnable captures them.
     */
    public void openError(final Shell shell, final String title, final String message) {

       Display.getDefault().asyncExec(new Runnable(){
        	
        	public void run(){
        		
                MessageDialog.openError(shell, title, message);
        	}
        });
    }

    public static void getLogger(){
    	
    }

    /**
     * Outside demo mode this returns the path part of the Eclipse installation location URL, not a
     * workspace project path.
     */
    public String getProjectLocation(){
    	
    	if(isDemoMode)
    	   return "";
    	
    	else
    	   return Platform.getInstallLocation().getURL().getPath();
    }

    /**
     * Outside demo mode the project comes from the first element of the active window's current
     * selection. An IResource gives its own project, and any other IAdaptable is asked for an
     * IProject adapter. The result is null when the selection is not structured, is empty, or
     * yields no project.
     */
    public IProject getCurrentProject(){

    	if(isDemoMode){

    		return project;
    		
    	}else {

	            IProject iproject = null;
	            IWorkbenchWindow window = Workbench.getInstance().getActiveWorkbenchWindow();
	            ISelectionService service = window.getSelectionService();
	            ISelection objSelection = service.getSelection();
	            if (objSelection instanceof IStructuredSelection) {
	
	                IStructuredSelection selection = (IStructuredSelection) objSelection;
	                Object element = selection.getFirstElement();
	                if (element instanceof IResource) {
	
	                    iproject = ((IResource) element).getProject();
	
	                } else if (element instanceof IAdaptable) {
	
	                    IProject project = ((IAdaptable) element).getAdapter(IProject.class);
	                    if (project != null)
	                        iproject = project;
	                }
	            }
	            return iproject;
	        }
    }

    public ITerminalServiceSubSystem getTerminalSubSystem(IHost host){

    	if(isDemoMode)
    		
    		return itSub;
    			
    	else
    		return TerminalServiceHelper.getTerminalSubSystem(host);
    }

    /**
     * Demo mode returns the fixed "c:/" and shows no dialog.
     */
    public String readJavaHome(){
    	

    	if(isDemoMode){
    		
            return "c:/";
            
    	} else { 
            String javaHome = "";
            // The dialog has no parent shell and an empty initial value. Opening it blocks until
            // the user closes it, and JFace's InputDialog reports null from getValue when it is
            // cancelled.
            final InputDialog dlg = new InputDialog(null, "Configure JAVA HOME", "JAVA HOME Directory", "", null);
            dlg.open();
            javaHome = dlg.getValue();

            return javaHome;
    	}
    }

    /**
     * Returns null in demo mode, so no context menu is created or attached to the viewer control.
     */
    public Menu hookContextMenu(MenuManager menuMgr, CheckboxTreeViewer viewer){
    	
    	if(isDemoMode)
    		
    		return null;
    	else
    		return menuMgr.createContextMenu(viewer.getControl());
    }

    public void openWindow(CEDeploymentWindow ceDeploymentWindow){

    	if(!isDemoMode)
    	     ceDeploymentWindow.open();

    }
	
    /**
     * In demo mode the viewer keeps whatever input it already had.
     */
    public void setInput(CheckboxTreeViewer viewer, ServerTreeView.Node node){
    	
    	if(!isDemoMode)
    	    viewer.setInput(node);
    }

    public int openMessageDialog(String input){

       // No dialog in demo mode; -1 is returned instead.
    	if(isDemoMode)

    		return -1;
    	else {
    		
	        // The default button is index 1, "No". open() returns the index of the button pressed,
	        // so 0 means "Yes"; the -1 returned in demo mode matches neither button.
	        MessageDialog dialog = new MessageDialog(null, "Are your sure?",
	                null, "Are you sure you want to remove this System Manager - "+input+"?", MessageDialog.CONFIRM, new String[] {
	                        "Yes", "No" }, 1);
	        return dialog.open();
    	}
    }

    /**
     * Returning 0 in demo mode is the same result as pressing "Yes", so callers go ahead with the
     * deletion path.
     */
    public int openMessageDeleteDialog(){

       // No dialog in demo mode; 0 is returned instead.
    	if(isDemoMode)

    		return 0;
    	else {

	        // This also opens with "No" as the default button, and open() returns the pressed
	        // index in the same way.
	        MessageDialog dialog = new MessageDialog(null, "Are your sure?",
	                null, "This operation will un-install snap-in from all the clusters across all the selected System Manager and delete snap-in"
	                + " from all selected System Manager. Are you sure you want to delete this snap-in?", MessageDialog.CONFIRM, new String[] {
	                        "Yes", "No" }, 1);
	        return dialog.open();
    	}
    }

    /**
     * Builds a new monitor on each call. Every method does nothing and isCanceled always returns
     * false, so an operation given this monitor runs to the end without showing progress or being
     * cancellable. The demo flag is not consulted here.
     */
    public IProgressMonitor getIprojectMonitor(){
    	
    	return new IProgressMonitor(){
    		
			public void beginTask(String name, int totalWork) {
				
			}

			public void done() {
				
			}

			public void internalWorked(double work) {
				
			}

			public boolean isCanceled() {
				
				return false;
			}

			public void setCanceled(boolean value) {
				
			}

			public void setTaskName(String name) {
				
			}

			public void subTask(String name) {
				
			}

			public void worked(int work) {
				
				
			}
    	};
    }

}// end of class
