/*
 * Keeps one shared, static set of server settings that is loaded from ceconf.properties in the
 * workspace root, edited through SWT forms, saved back to the same file, and used to build
 * connection descriptors and Eclipse RSE SSH hosts. The settings object, the map of input widgets
 * and the status label are static fields that every method and every form share. The data path
 * runs readProperties (defaults overlaid by the file) into serverPropes, then into form Text
 * widgets registered in controls, then on Save through updateUIProperties into updateProperties,
 * which writes the file and reads it back. Most getters load the settings lazily if serverPropes
 * is still null. The SMGR and CE element builders and createRSESystem turn the stored IPs, user
 * names, passwords and ports into ElementInfo objects and registry hosts, and validateConnections
 * checks them over SSH.
 */
package com.jaltatia.eclipse.plugin;

import com.jaltatia.eclipse.plugin.model.ElementInfo;
import com.jaltatia.eclipse.plugin.model.TreeLoader;
import com.jaltatia.eclipse.plugin.util.AESEncrypt;
import com.jaltatia.ssh.SSHConnector;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.rse.core.IRSESystemType;
import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.core.model.ISubSystemConfigurator;
import org.eclipse.rse.core.model.ISystemProfile;
import org.eclipse.rse.core.model.ISystemRegistry;
import org.eclipse.rse.core.model.SystemSignonInformation;
import org.eclipse.rse.core.subsystems.ISubSystem;
import org.eclipse.rse.core.subsystems.ISubSystemConfiguration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Properties handling class for the plugin UI.
 */
public class PropertyWindowEditor {
    
    /** Storage for Controls entered by user */
	private static Map<String, Control> controls = new HashMap<String, Control>();
	
	/** The Shell. */
	private static Shell shell;
	
	/** Server Properties */
	private static Properties serverPropes;
	
	/**
	 * Assigned only by the Composite overload of createPropertyContent, so it stays null until
	 * that form is built; updateStatusLabel checks for that.
	 */
	private static Label statusLabel;
	
	/**
	 * Default field list, used whenever a caller passes no explicit list of property keys; it
	 * holds one key.
	 */
	private static String[] properties = {"Maven Home Directory" };
	
	static{
        // Loads the settings once when the class is first used; a failure is logged rather than
        // thrown, so the class still loads and later getters retry the load while the field is
        // null.
        if (serverPropes == null) {
            try {
                readProperties();
            } catch (Exception e) {
                Activator.log(IStatus.ERROR, IStatus.OK, "Error reading properties file", e);
            }
        }
	}
    
    /**
     * Gets the status label.
     *
     * @return the status label
     */
    public static Label getStatusLabel() {
        return statusLabel;
    }
    
    /**
     * Sets the shell.
     *
     * @param shell the new shell
     */
    public static void setShell(Shell shell){
        PropertyWindowEditor.shell = shell;
    }

    /**
     * Creates the property content.
     * 
     * @param folder the folder
     * @return the control
     */
    public static Control createPropertyContent(CTabFolder folder) {      

        // Builds the default form with no callback and no explicit defaults, so the fields show
        // the stored server values and Save takes the non-callback path in updateUIProperties.
        return createPropertyContent(folder, properties, null, null);
    }
    
    /**
     * Creates the property content.
     * 
     * @param folder the folder
     * @param props the props
     * @param update the update
     * @param defaults the default values, or null to use the server properties
     * @return the control
     */
    public static Control createPropertyContent(CTabFolder folder, String[] props, UpdateCallBack update, Properties defaults) {
        
        Composite composite = new Composite(folder, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        
        /** Left Label Width */
        int widthL = (folder.getSize().x * 1 / 2) - 20 ;
        
        /** Right Text Width */
        int widthR = (folder.getSize().x * 1 / 2) - 20 ;        
        
        try
        {
            composite.setLayout(layout);
        }
        catch(Exception e)
        {
            composite.setLayout(layout);
        }
        
        // The settings group spans both grid columns and lays out label/text pairs with a
        // horizontal RowLayout, so each pair sits side by side and wraps to the next row.
        Group group = new Group(composite, SWT.NONE);
        group.setText("Jaltatia Breeze® Configuration Properties");
        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
        gridData.horizontalSpan = 2;
        group.setLayoutData(gridData);
        try {
			group.setLayout(new RowLayout(SWT.HORIZONTAL));
		} catch (Exception e) {
			group.setLayout(new RowLayout(SWT.HORIZONTAL));
		}
        
        // Loads the settings here if the static load failed or has not run, because the loop below
        // reads from serverPropes when no defaults are given.
        if(serverPropes == null){
        	serverPropes = readProperties();
        }
        
        // A null list falls back to the single default key, matching what updateUIProperties does
        // for a null list.
        if(props == null){
            props = properties;
        }
        
		for (String property : props) {
			Label label = new Label(group, SWT.NONE);
			label.setText(property);			
			// Label and text each get half the folder width minus 20; for a folder 600 pixels wide
			// that is 600 * 1 / 2 - 20 = 280 each, so one pair fills about one row.
			label.setLayoutData(new RowData(widthL, 20));
			
			Text value = null;
			
			// Only these two keys get a masked input; every other value, including root Password,
			// is shown in clear text.
			if("Jaltatia Breeze® Password".equals(property) || "Password (CLI User)".equals(property)){
			    value = new Text(group, SWT.BORDER | SWT.PASSWORD);
			}else{
	            value = new Text(group, SWT.BORDER);
			}
            
            /** Default Constructor not passing the defaults properties. */
            String text = "";
            // When defaults are given they are the only source, so a key missing from them shows
            // an empty field even if serverPropes holds a value for it.
            if(defaults != null){
                text = defaults.getProperty(property);
            }else{
                text = serverPropes.getProperty(property);   
            }
			
			// SWT Text.setText rejects null, so a missing key is shown as an empty string.
			if(text == null){
				text = "";
			}
			value.setText(text);
			
			if(property.equals("SSH Port")) {
				label.setToolTipText("SSH port number if SSH service is not running on default port 22.");
				value.setToolTipText("SSH port number if SSH service is not running on default port 22.");
			}			
			
			value.setLayoutData(new RowData(widthR, 20));

			// Widgets are keyed by their label text in one static map shared by all forms;
			// building another form with the same key replaces the entry, and Save reads whichever
			// widget was registered last.
			controls.put(property, value);
		}
        	
		/** Actions Group */
		group = new Group(composite, SWT.NONE);
		group.setText("Actions");
        gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
        gridData.horizontalSpan = 4;
		group.setLayoutData(gridData);
		group.setLayout(new RowLayout(SWT.HORIZONTAL));
		
		Button confirm = new Button(group, SWT.PUSH);
		confirm.setText("Save");
		confirm.setLayoutData(new RowData(110, 30));
		// The Save listener captures this form's key list, so it saves exactly the fields drawn
		// here.
		setPropertiesSaveAction(confirm, update, props);
		
		Button cancel = new Button(group, SWT.PUSH);
		cancel.setText("Cancel");
		cancel.setLayoutData(new RowData(110, 30));
		setPropertiesCancelOrCloseAction(cancel, update);
	     

        return composite;
    }
    
    /**
     * Sets the properties cancel or close action.
     *
     * @param cancel the cancel
     * @param update the update
     */
    private static void setPropertiesCancelOrCloseAction(Button cancel, final UpdateCallBack update){        
        
        // Cancel or Close only notifies the callback; with no callback the button does nothing.
        cancel.addSelectionListener(new SelectionAdapter(){            
            
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (update != null) {
                    update.onCancelOrClose();
                }
            }});
    }

    /**
     * Creates the property content.
     * 
     * @param folder the folder
     * @param update the update
     * @return the control
     */
    public static Control createPropertyContent(Composite folder, UpdateCallBack update) {
        
        // Builds the smaller Maven form: one Maven Options field, then Add SMGR, Save and Close
        // buttons, then a status line.
        Composite composite = new Composite(folder, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        layout.horizontalSpacing = 5;
        layout.numColumns = 2;
        
        try
        {
            composite.setLayout(layout);
        }
        catch(Exception e)
        {
            composite.setLayout(layout);
        }       
        
        /** Left Label Width */
        int widthL = 100;
        
        /** Right Text Width */
        int widthR = 200 ;
              
        Group group = new Group(composite, SWT.NONE);
        group.setText("Maven Configuration");
        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
        gridData.horizontalSpan = 2;
        group.setLayoutData(gridData);
        try {
			group.setLayout(new RowLayout(SWT.HORIZONTAL));
		} catch (Exception e) {
			group.setLayout(new RowLayout(SWT.HORIZONTAL));
		}
        
        if(serverPropes == null){
            serverPropes = readProperties();
        }          
        
        Label label = null;
        Text value = null;
        
        /** Maven Options */        
        label = new Label(group, SWT.NONE);
        label.setText("Maven Options");           
        label.setLayoutData(new RowData(widthL + 10, 20));        
        
        value = new Text(group, SWT.BORDER);
        // Shows the stored Maven Options value; loadDefaults seeds this key with an empty string,
        // so a freshly defaulted set has a value here.
        value.setText(serverPropes.getProperty("Maven Options"));
        value.setToolTipText("Enter Maven build options here. Separte multiple options by comma(,). Example: -D Prop=value,-V, -l path/to/log/file");
        value.setLayoutData(new RowData(widthR, 20));
        // Registered under the same key that the Save button's list names, so updateUIProperties
        // finds this widget.
        controls.put("Maven Options", value);
        
        group = new Group(composite, SWT.NONE);
        group.setText("Actions");
        gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
        gridData.horizontalSpan = 4;
        group.setLayoutData(gridData);
        group.setLayout(new RowLayout(SWT.HORIZONTAL));
        
        Button addSMGR = new Button(group, SWT.PUSH);
        addSMGR.setText("Add SMGR");
        addSMGR.setLayoutData(new RowData(110, 30));
        setAddSMGRAction(addSMGR, update);
        
        Button confirm = new Button(group, SWT.PUSH);
        confirm.setText("Save");
        confirm.setLayoutData(new RowData(110, 30));
        // Passing an explicit one-key list makes updateUIProperties collect the value into a
        // separate Properties object instead of writing the shared settings directly.
        setPropertiesSaveAction(confirm, update, new String[]{"Maven Options"});     
        
        Button cancel = new Button(group, SWT.PUSH);
        cancel.setText("Close");
        cancel.setLayoutData(new RowData(110, 30));
        setPropertiesCancelOrCloseAction(cancel, update);
        
        /** Status */
        group = new Group(composite, SWT.NONE);
        group.setText("Status");
        gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
        gridData.horizontalSpan = 5;
        group.setLayoutData(gridData);
        group.setLayout(new RowLayout(SWT.HORIZONTAL));
        // From here on updateStatusLabel writes into this label.
        statusLabel = new Label(group, SWT.NONE);
        statusLabel.setLayoutData(new RowData(350, 30));
        statusLabel.setText("Please right click for more options");
        
        return composite;
    }
    
    /**
     * Sets the adds the SMGR action.
     *
     * @param addSMGR the add SMGR button
     * @param update the update
     */
    private static void setAddSMGRAction(Button addSMGR, final UpdateCallBack update){        
        
        addSMGR.addSelectionListener(new SelectionAdapter(){            
            
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The callback is used without a null check, so this form needs a non-null
                // callback; with null a click throws NullPointerException inside the listener.
                update.onAddSMGR();
            }});
    }
	
	/**
	 * Gets the server conf properties.
	 *
	 * @return the server conf properties
	 */
	public static Properties getServerConfProperties() {
	      // readProperties assigns serverPropes itself, so its return value is not needed here.
	      if(serverPropes == null){
	    	  readProperties();
	      }
	      
	      return serverPropes;
	}
	
	/**
	 * Read the properties file.
	 *
	 * @return the properties
	 */	
	public static Properties readProperties() {
        FileInputStream fis = null;        
        try {        	
            // The stream is opened before the defaults are reset, so a missing file throws before
            // anything changes; load then puts file values over the defaults, meaning a key in the
            // file wins and a key absent from it keeps its default.
            fis = new FileInputStream(PluginUtilities.getInstance().getWorkspace().getRoot().getRawLocation().toString() + "/ceconf.properties");
            loadDefaults();
            serverPropes.load(fis);
        } catch(FileNotFoundException e) {
        	// A missing ceconf.properties leaves only the defaults. These are written out as a
        	// new file, and updateProperties then reads that file back.
        	loadDefaults();
        	updateProperties();
        } catch(Exception e) {
        	// Any other failure leaves only the defaults in memory; the existing file is kept.
        	loadDefaults();
        	Activator.log(IStatus.ERROR, IStatus.OK, "Error reading properties", e);
        } finally {
            // The stream is closed on every path; a close failure is only logged and the loaded
            // values are kept.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Activator.log(IStatus.ERROR, IStatus.OK, "Error reading properties", e);
                }
            }
        }
        
        // Every path runs loadDefaults at least once, so the returned field is not null when this
        // method returns normally.
        return serverPropes;
    }
	
	/**
	 * Decrypts both stored passwords in place, using each one's user name as the second argument
	 * to AESEncrypt.decrypt; both values are computed before either is set, so if either decrypt
	 * throws, both properties stay as they were and the error is only logged.
	 */
	public static void restoreEncryptedPasswords(){
	    try{
	        String ceUser = serverPropes.getProperty("Jaltatia Breeze® User Name");
	        String smgrUser = serverPropes.getProperty("User Name (CLI User)");
	        
	        String ceDecPassword = AESEncrypt.decrypt(serverPropes.getProperty("Jaltatia Breeze® Password"), ceUser);	           
	        String smgrDecPassword = AESEncrypt.decrypt(serverPropes.getProperty("Password (CLI User)"), smgrUser);
	        
	        serverPropes.setProperty("Password (CLI User)", smgrDecPassword);
	        serverPropes.setProperty("Jaltatia Breeze® Password", ceDecPassword);
	    }catch(Exception e){
	        Activator.log(IStatus.ERROR, IStatus.OK, "Error decrypting passwords", e);
	    }
	}
	
	/**
	 * Mirrors restoreEncryptedPasswords with AESEncrypt.encrypt and the same user names; nothing
	 * records whether the stored values are currently plain or encrypted, so each call transforms
	 * them again.
	 */
	public static void encryptPassword(){
	    try{
            String ceUser = serverPropes.getProperty("Jaltatia Breeze® User Name");
            String smgrUser = serverPropes.getProperty("User Name (CLI User)");
            
            String ceEncPassword = AESEncrypt.encrypt(serverPropes.getProperty("Jaltatia Breeze® Password"), ceUser);
            String smgrEncPassword = AESEncrypt.encrypt(serverPropes.getProperty("Password (CLI User)"), smgrUser);

            serverPropes.setProperty("Password (CLI User)", smgrEncPassword);
            serverPropes.setProperty("Jaltatia Breeze® Password", ceEncPassword);
	    }catch(Exception e){
	        Activator.log(IStatus.ERROR, IStatus.OK, "Error encrypting passwords", e);
	    }
	}
	
	/**
	 * Gets the maven home.
	 *
	 * @return the maven home
	 */
	public static String getMavenHome() {
	  // Loads lazily so the lookup below has a settings object to read from.
	  if(serverPropes == null){
          readProperties();
      }

	  return serverPropes.getProperty("Maven Home Directory");
	}
	
	/**
	 * Builds the SMGR connection descriptor from the stored settings; each getServerConfProperties
	 * call returns the same shared object once it is loaded.
	 */
	public static ElementInfo getSMGRElement(){
        ElementInfo element = new ElementInfo();
        
        String smgrIp = getServerConfProperties().getProperty("System Manager IP");
        String user = getServerConfProperties().getProperty("User Name (CLI User)");
        String password = getServerConfProperties().getProperty("Password (CLI User)");
        String rootUser = getServerConfProperties().getProperty("root User Name");
        String rootPassword = getServerConfProperties().getProperty("root Password");
        String port = getServerConfProperties().getProperty("SSH Port");
        
        element.setIp(smgrIp);
        element.setUserName(user);
        element.setPassword(password);
        
        // Boolean.valueOf gives true only for "true" in any letter case; a missing key or any
        // other text gives false.
        boolean isRootEnabled = Boolean.valueOf(getServerConfProperties().getProperty("Switch to root User"));
        
        element.setSwitchToSu(isRootEnabled);
        element.setRootUser(rootUser);
        element.setRootPassword(rootPassword);
        
        // Integer.parseInt throws NumberFormatException for null as well as for non-numeric text,
        // so "2222" gives port 2222 while a missing or empty SSH Port gives 22.
        try {
			element.setPort(Integer.parseInt(port));
		} catch (NumberFormatException e) {
			element.setPort(22);
		}
        
        element.setServerType(ElementInfo.ServerType.SMGR);
        
        return element;
	}
	
	/**
	 * Walks two levels below each given element: for a child of type CLUSTER it adds that child's
	 * checked children, and for any other child it adds the outer element, once per such child. A
	 * null list gives an empty list.
	 */
	public static List<ElementInfo> getCEElements(List<ElementInfo> elements){       
	    	    	    
	    List<ElementInfo> elementTempList = new ArrayList<ElementInfo>();
	    
        if (elements != null) {
            for (ElementInfo element : elements) {
                for (ElementInfo element1 : element.getAssociatedElements()) {
                    if (element1.getServerType() == ElementInfo.ServerType.CLUSTER) {
                        for (ElementInfo elementC : element1.getAssociatedElements()) {
                            if(elementC.isChecked()){
                                elementTempList.add(elementC);
                            }
                        }
                    } else {
                    	elementTempList.add(element);
                    }
                }
            }
        }
	    
	    return elementTempList;
	}
	
	public static List<ElementInfo> getSMGREmements(){
	    // Returns whatever the tree loader reports as the selected nodes.
	    return TreeLoader.getInstance().getSelectedNodesAsElement();
	}
	
	/**
	 * Builds the CE descriptor from the stored IP, user name and password; it never switches to su
	 * and shares the SSH Port key with the SMGR descriptor.
	 */
	public static ElementInfo getCEElement(){
	    ElementInfo element = new ElementInfo();
	    
        String ceIp = getServerConfProperties().getProperty("Jaltatia Breeze® Server IP(Management)");
        String user = getServerConfProperties().getProperty("Jaltatia Breeze® User Name");
        String password = getServerConfProperties().getProperty("Jaltatia Breeze® Password");
        String port = getServerConfProperties().getProperty("SSH Port");
        
        element.setIp(ceIp);
        element.setUserName(user);
        element.setPassword(password);
        element.setSwitchToSu(false);
        
        // Same port fallback as getSMGRElement: a missing or non-numeric value gives 22.
        try {
            element.setPort(Integer.parseInt(port));
        } catch (NumberFormatException e) {
            element.setPort(22);
        }
        
	    return element;	    
	}
	
	/**
	 * Replaces the server properties with the default values.
	 */
	public static Properties loadDefaults(){
		// Replaces the field with a new object instead of clearing it, so a caller still holding
		// the old Properties no longer sees later changes.
		serverPropes = new Properties();              
        serverPropes.put("Maven Options",""); 
        serverPropes.put("Maven Home Directory",""); 
        serverPropes.put("Jaltatia Breeze® Service Log Name","/var/log/Jaltatia/sm/asm.log"); 
        String consoleLogPath = "console.log";
        try{
            // Puts console.log in the user's home directory, for example /home/u/console.log on
            // Linux; if reading the system properties throws, the relative name console.log is
            // kept.
            consoleLogPath = System.getProperty("user.home") + System.getProperty("file.separator") + "console.log";            
        }catch(Exception e){
            Activator.log(IStatus.ERROR, IStatus.OK, "Error getting system properties", e);
        }        
        serverPropes.put("Service Log File Path",consoleLogPath);
        
        return serverPropes;
	}
	
	/**
	 * Reads the server configurations if they are not loaded yet.
	 *
	 * @param isMessageNeeded the is message needed
	 */
	public static void validateConfigurations(boolean isMessageNeeded){
		
		// Only loads the settings when none are held yet; it never reloads existing ones.
		if(serverPropes == null){
			readProperties();
		}
	}
	
	/**
	 * Writes the server properties to the file system.
	 */
	public static void updateProperties(){
        FileOutputStream fos = null;
        try{
            // Overwrites the whole file with every key in memory, with "Initial Data" as the
            // header comment; on failure the error is only logged and memory stays as it was.
            fos = new FileOutputStream(PluginUtilities.getInstance().getWorkspace().getRoot().getRawLocation().toString() + "/ceconf.properties");                        
            serverPropes.store(fos, "Initial Data");
            fos.close();
            // Reading back replaces serverPropes with a new object of defaults overlaid by the
            // file just written, so memory matches the saved file.
            readProperties();
        }catch(Exception e){
            Activator.log(IStatus.ERROR, IStatus.OK, "Error updating properties", e);
        }
	}
	
	/**
	 * Creates the RSE system.
	 *
	 * @param elements the elements
	 */
	public static void createRSESystem(List<ElementInfo> elements){	        
		
        // Registers one RSE SSH host per SMGR or CE element in the default private profile, all
        // sharing the same list of subsystem configurators.
        ISystemRegistry systemRegistry = PluginUtilities.getInstance().getTheSystemRegistry();
        
        // first acquire the system profile object for your profile
        ISystemProfile profile = systemRegistry.getSystemProfileManager().getDefaultPrivateSystemProfile();
        
        // get the system type for which we are creating the connection
        IRSESystemType systemType = PluginUtilities.getInstance().getRSECoreRegistry().getSystemTypeById("org.eclipse.rse.systemtype.ssh");
        
        // Collects the subsystem configurations that the registry offers for the SSH system type.
        ISubSystemConfiguration[] configurations = systemRegistry.getSubSystemConfigurationsBySystemType(systemType, true);
        
        ArrayList<ISubSystemConfigurator> configList = new ArrayList<ISubSystemConfigurator>();
        
        for (int i=0 ; i< configurations.length ; i++) {
        	
           ISubSystemConfiguration configuration = configurations[i];
           Activator.log(IStatus.INFO, "System Conf :" + configuration.getId());
           
           /** 
            * Wrap the configuration object in a configurator that accepts
            * the configuration as it is. 
            */ 
           ISubSystemConfigurator configurator = new ISubSystemConfigurator(){
              // Each wrapper returns its configuration unchanged, and applyValues accepts every
              // subsystem without setting anything on it.
              ISubSystemConfiguration _configuration;
              public ISubSystemConfigurator init(ISubSystemConfiguration configuration) {
                 _configuration = configuration;
                 return this;         
              }
              public boolean applyValues(ISubSystem ss) { return true; }
              public ISubSystemConfiguration getSubSystemConfiguration() { return _configuration; }
           }.init(configuration);
           
           configList.add(configurator);
        }
        
        // The array passed to createHost holds the configurators in the reverse of the order the
        // registry returned them.
        Collections.reverse(configList);
        
        // convert the configList into an array so that it can be passed to createHost method
        ISubSystemConfigurator[] confs = configList.toArray(new ISubSystemConfigurator[configList.size()]);
        
        for(ElementInfo ei : elements){                                           
            
            // Host aliases are a type prefix plus the IP; elements of any other server type are
            // skipped, and one element's failure is logged without stopping the loop.
            if(ei.getServerType().equals(ElementInfo.ServerType.SMGR)){            
	            try {                
	            	createHost(ei, profile, "SMGR-"+ei.getIp(), confs, systemType);	                     
	            }catch(Exception e){
                    Activator.log(IStatus.ERROR, IStatus.OK, "Error creating IHost for SMGR " + ei.getIp(), e);
	            }                           
            }else if(ei.getServerType().equals(ElementInfo.ServerType.CE)){
                try {                	
                	createHost(ei, profile, "Jaltatia Breeze Server-"+ei.getIp(), confs, systemType);                   
                }catch(Exception e){
                    Activator.log(IStatus.ERROR, IStatus.OK, "Error creating IHost for Jaltatia Breeze " + ei.getIp(), e);
                }                           
            }
        }  
	}
	
	/**
	 * Creates the host, replacing an existing one with the same alias.
	 *
	 * @param ei the element
	 * @param profile the profile
	 * @param profileAlias the host alias
	 * @param confs the confs
	 * @param systemType the system type
	 */
	private static void createHost(ElementInfo ei,
								   ISystemProfile profile,
								   String profileAlias,
								   ISubSystemConfigurator[] confs,
								   IRSESystemType systemType){	
		
	    ISystemRegistry systemRegistry = PluginUtilities.getInstance().getTheSystemRegistry();
		
		try{
			// Deleting a host that already has this alias makes a repeated call replace the host
			// rather than fail or add a second one.
			IHost host = systemRegistry.getHost(profile, profileAlias);
			
			if(host != null) {
				systemRegistry.deleteHost(host);
			}
			
			host = systemRegistry.createHost(profile.getName(), systemType, profileAlias, ei.getIp(), null, ei.getUserName(), 2, confs);
		     
			// The element's IP, user name and password become sign-on information for the same
			// system type as the host.
			SystemSignonInformation info = new SystemSignonInformation(ei.getIp(), ei.getUserName(), ei.getPassword(), systemType);
				    
			// Stores the sign-on so the host can connect without prompting for the password.
			PluginUtilities.getInstance().addToPasswordPersistenceManager(info, true, false);			
			
		}catch(Exception e){
		    Activator.log(IStatus.ERROR, IStatus.OK, "Error creating IHost for " + ei.toString(), e);
		}                					
	}
	
    /**
     * Sets the properties save action.
     *
     * @param confirm the confirm
     * @param update the update
     * @param props the props
     */
    private static void setPropertiesSaveAction(Button confirm, final UpdateCallBack update, final String[] props){        
        
        confirm.addSelectionListener(new SelectionAdapter(){            
            
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The status texts appear only after the Maven form has created the label; errors
                // are handled inside updateUIProperties, so the completion text is set after it
                // returns either way.
                updateStatusLabel("Saving...");
                updateUIProperties(e, update, props);
                updateStatusLabel("Save complete");
            }});
    }
    
    /**
     * Update the properties from the UI to the file system.
     * 
     * @param event the event
     * @param update the update
     * @param props the properties
     */
    public static void updateUIProperties(SelectionEvent event, UpdateCallBack update, String[] props) {
        try {            

            // With no props the UI values go straight into the shared serverPropes. With an
            // explicit list they are collected in a separate Properties first.
            Properties serverProperties = serverPropes;
            
            // With no list the default keys are used and serverProperties is the shared object
            // itself, so each value below is written straight into the live settings.
            if(props == null){
                 props = properties;
            }else{
                serverProperties = new Properties();
            }            
            
            for (String property : props) {
                /** Switch to root User is not saved */
                if (!"Switch to root User".equals(property) && controls.containsKey(property)) {
                    serverProperties.setProperty(property, ((Text) controls.get(property)).getText());
                }
            }
            
            // With a callback only Maven Options is copied into the shared settings before the
            // file is written, and the callback gets the full collected set to apply on its own.
            if(update != null){
                if(serverProperties.containsKey("Maven Options")){
                    serverPropes.setProperty("Maven Options", serverProperties.getProperty("Maven Options"));
                }
                updateProperties();
                update.onUpdate(serverProperties);
            }else {                             
                validateConfigurations(false);
                // With a null list serverProperties is serverPropes itself, so putAll copies it
                // onto itself and the values written above are what get saved.
                serverPropes.putAll(serverProperties);
                updateProperties();
                // Closing every SSH session after the save means later connections are opened with
                // the new settings.
                SSHConnector.getInstance().disconnectAll();          
                
                PluginUtilities.getInstance().openInformation(shell, "Save", "Properties Updated Successfully");               
            }
        } catch (Exception e) {
            // Any failure, including one from the callback, is shown as an error dialog on the
            // stored shell.
            PluginUtilities.getInstance().openError(shell, "Configuration Error", e);
        }
    }
    
    /**
     * Validate connections.
     *
     * @param ceElement the ce element
     * @param deviceTarget the device target
     * @param isMessageNeeded the is message needed
     * @return true, if successful
     */
    public static boolean validateConnections(ElementInfo ceElement, String deviceTarget, boolean isMessageNeeded){
        
        
        boolean isDeviceConnected = false;
        
        try{
            // If getting the connection throws, the error is logged and the device counts as not
            // connected.
            isDeviceConnected = SSHConnector.getInstance().getSSHConnection(ceElement).isConnected();
        }catch(Exception e){
        	Activator.log(IStatus.ERROR, IStatus.OK, "Error getting connection status for " + ceElement.getIp(), e);
        }
        
        if(!isDeviceConnected){
            // Only "CE" selects the Jaltatia Breeze wording; any other target is reported as System
            // Manager.
            String prepend = "CE".equals(deviceTarget) ? "Jaltatia Breeze" : "System Manager";
            String connectionMessage = "Connection attempt failed with " + prepend + " host IP : " + ceElement.getIp() + ".";
            connectionMessage += "Please check the '{}' IP address, SSH Port, reachability and credential configured for the server.".replace("{}", prepend);
            
            // The dialog is shown only on request and with no parent shell; the result is returned
            // the same way in both cases.
            if(isMessageNeeded)
            	PluginUtilities.getInstance().openError(null, "Connection Error", connectionMessage);
        }
    
        return isDeviceConnected;
    }
    
    /**
     * Update status label.
     *
     * @param msg the msg
     */
    public static void updateStatusLabel(String msg){
        // Until the Maven form has been built the label is null, so status messages are dropped
        // without error.
        if (statusLabel != null ) {
            statusLabel.setText(msg);
        }
    }    
    
}
