/*
 * Builds and drives the right-click menu of the server tree. The menu is rebuilt on every show
 * with Add, Edit, Refresh and Expand All actions, plus Remove for SMGR nodes. The actions read the
 * viewer selection or the checked-node lists held by the TreeLoader singleton. Add, Edit, Remove
 * and Refresh change that shared model, some through CEDeploymentWindow dialogs, then re-set the
 * viewer input and restore checked (and mostly grayed) states from the model. On each SWT Show of
 * the menu, "Edit System" is enabled only when exactly one SMGR is checked and the selection is
 * among the checked nodes.
 */
package com.jaltatia.eclipse.plugin;

import com.jaltatia.eclipse.plugin.ServerTreeView.Node;
import com.jaltatia.eclipse.plugin.model.ElementInfo;
import com.jaltatia.eclipse.plugin.model.ElementInfo.ServerType;
import com.jaltatia.eclipse.plugin.model.TreeLoader;

import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

/**
 * This class provides implementation for all UI capabilities in the tree view
 * section.
 */
public class ServerTreeViewUiManager implements IMenuListener, Listener {

	/**
	 * Tree shared by every action; its selection decides which menu items appear and which node is
	 * edited.
	 */
	private CheckboxTreeViewer viewer;
	private Shell shell;
	/**
	 * Created by hookContextMenu, so it is null until the constructor has finished.
	 */
	private MenuManager menuMgr;

	private static final String IPADDRESS_PATTERN = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";

	public MenuManager getMenuMgr() {
		return menuMgr;
	}

	/**
	 * Constructor for ServerTreeViewUiManager. 
	 */
	public ServerTreeViewUiManager(Shell shell, CheckboxTreeViewer viewer) {
		this.viewer = viewer;
		this.shell = shell;
		// The menu is built here, so the viewer's control must already exist when the manager is
		// constructed.
		hookContextMenu();
	}

	/**
	 * Sets the right click context menu
	 *
	 */
	public void hookContextMenu() {
		menuMgr = new MenuManager("#PopupMenu");
		// Items are cleared each time the menu shows, so menuAboutToShow must add them again on
		// every opening.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(this);
		Menu menu = PluginUtilities.getInstance().hookContextMenu(menuMgr,
				viewer);
		// The SWT menu returned by PluginUtilities is attached to the tree's control so
		// right-clicks on the tree open it.
		viewer.getControl().setMenu(menu);
	}

	/**
	 * Class defining the action performed when remove SMGR option is selected
	 *
	 */
	class RemoveSystemManagerAction extends Action {

		/**
		 * Constructor for RemoveSystemManagerAction
		 * @param parent The tree viewer
		 */
		public RemoveSystemManagerAction(TreeViewer parent) {
			setText("Remove SMGR");
			setToolTipText("Remove this System Manager");
		}

		/**
		 * Override the run method to remove the selected SMGR
		 */
		public void run() {
			List<ElementInfo> smgrElements = PropertyWindowEditor.getSMGREmements();
			StringBuffer removeSMGRIPList = new StringBuffer();
			for (ElementInfo elementInfo : smgrElements) {
				if (elementInfo != null) {
					if(removeSMGRIPList.length() != 0){
					removeSMGRIPList.append(",").append(elementInfo.getIp());}
					else{
						removeSMGRIPList.append(elementInfo.getIp());
					}
				}
			}
			// A dialog result of 0 is taken as confirmation; any other result removes nothing, but
			// the view is still reloaded below.
			if(PluginUtilities.getInstance().openMessageDialog(removeSMGRIPList.toString()) == 0){
				for (ElementInfo elementInfo : smgrElements) {
				TreeLoader.getInstance().reomveFromRoot(elementInfo);
				
				}
			}
			shell.redraw();
			viewer.refresh();
			// After the root changes, the input is set again and the checked and grayed states are
			// reapplied from TreeLoader so the check boxes match the model.
			PluginUtilities.getInstance().setInput(viewer, TreeLoader.getInstance().getRootNode());
			viewer.setCheckedElements(TreeLoader.getInstance().getSelectedNodes().toArray());
			viewer.setGrayedElements(TreeLoader.getInstance().getGrayedNodes().toArray());
		}
	}

	/**
	 * Class for defining the action when edit SMGR option is selected
	 *
	 */
	class EditSystemManagerAction extends Action {
		
		/**
		 * Constructor for EditSystemManagerAction 
		 * @param parent The tree viewer 
		 */
		public EditSystemManagerAction(TreeViewer parent) {
			setText("Edit System");
			setToolTipText("Edit System");
		}

		/**
		 * Override method to handle the edit SMGR action
		 */
		@SuppressWarnings("unchecked")
		public void run() {
			Node treeNode = (Node) ((IStructuredSelection) viewer
					.getSelection()).getFirstElement();
			// Cluster nodes cannot be edited; the action returns without opening a dialog.
			if(treeNode.getElementInfo().getServerType().equals(ServerType.CLUSTER)){
				return;
			}
			final CEDeploymentWindow cedd = new CEDeploymentWindow(shell, null, 340, 290);
			String[] properties = {"System Manager IP", "User Name (CLI User)", "Password (CLI User)", "SSH Port"};
			cedd.setBlockOnOpen(true);
			Properties pDefault = new Properties();
			String ipKey;
			// CE nodes show their IP under a different label, and ipKey remembers which label the
			// callback must read the IP back from.
			if(treeNode.getElementInfo().getServerType().equals(ServerType.CE)){
				pDefault.setProperty("Jaltatia Breeze\u00ae Server IP(Management)", treeNode.getElementInfo().getIp());
				properties = new String[]{"Jaltatia Breeze\u00ae Server IP(Management)", "User Name (CLI User)", "Password (CLI User)", "SSH Port"};
				ipKey = "Jaltatia Breeze\u00ae Server IP(Management)";
			}
			else{
			pDefault.setProperty("System Manager IP", treeNode.getElementInfo().getIp());
			ipKey = "System Manager IP";
			}
			pDefault.setProperty("User Name (CLI User)", treeNode.getElementInfo().getUserName());
			pDefault.setProperty("Password (CLI User)", treeNode.getElementInfo().getPassword());
			pDefault.setProperty("SSH Port", String.valueOf(treeNode.getElementInfo().getPort()));
			cedd.setDfaultValues(pDefault);
			cedd.setProps(properties);
			cedd.setUpdateCallback(new ButtonCallbackAdapter(shell) {
				public void onUpdate(Properties props) {
					if (!validateIP(props.getProperty(ipKey))) {
						PluginUtilities.getInstance().openError(shell, "Validation Error", "Please select valid ip address");
						return;
					}
					// SSH Port must hold a decimal integer; parseInt throws NumberFormatException
					// otherwise, and the dialog then stays open for correction.
					int port;
					try {
						port = Integer.parseInt(props.getProperty("SSH Port"));
					} catch (NumberFormatException e) {
						PluginUtilities.getInstance().openError(shell, "Validation Error", "Please enter a valid SSH port");
						return;
					}
					// The dialog is closed only after both the IP and port checks pass; either
					// failure returns early and leaves it open for correction.
					cedd.close();
					ElementInfo element = new ElementInfo();
					element.setIp(props.getProperty(ipKey));
					// Both the new IP and the IP the node had before the edit are passed to
					// TreeLoader.editNode, along with the unchanged server type.
					element.setOldIp(treeNode.getElementInfo().getIp());
					element.setUserName(props
							.getProperty("User Name (CLI User)"));
					element.setPassword(props
							.getProperty("Password (CLI User)"));
					element.setPort(port);
					element.setServerType(treeNode.getElementInfo().getServerType());
					TreeLoader.getInstance().editNode(element);
					shell.redraw();
					viewer.refresh();
					viewer.setInput(TreeLoader.getInstance().getRootNode());
					viewer.setCheckedElements(TreeLoader.getInstance().getSelectedNodes().toArray());
					viewer.setGrayedElements(TreeLoader.getInstance().getGrayedNodes().toArray());
				}

			});
			cedd.run();
			cedd.setBlockOnOpen(false);
		}
	}

	/**
	 * Class for defining the action when add SMGR option is selected
	 *
	 */
	@SuppressWarnings("restriction")
	class AddSystemManagerAction extends Action {
		
		private TreeViewer parent;

		/**
		 * Constructor for AddSystemManagerAction 
		 * @param parent The tree viewer
		 */
		public AddSystemManagerAction(TreeViewer parent) {
			this.parent = parent;
			setText("Add SMGR");
			setToolTipText("Add a new System Manager");
		}

		/**
		 * Override run method for handling add SMGR option
		 */
		@SuppressWarnings("unchecked")
		public void run() {
			final CEDeploymentWindow cedd = new CEDeploymentWindow(shell, null, 340, 290);
			String[] properties = {"System Manager IP", "User Name (CLI User)", "Password (CLI User)", "SSH Port"};
			cedd.setProps(properties);
			Properties pDefault = new Properties();
			// The IP starts empty, so pressing update without typing one fails the pattern check
			// and shows the validation error.
			pDefault.setProperty("System Manager IP", "");
			pDefault.setProperty("User Name (CLI User)", "admin");
			pDefault.setProperty("Password (CLI User)", "admin");
			pDefault.setProperty("SSH Port", "22");
			cedd.setDfaultValues(pDefault);
			cedd.setUpdateCallback(new ButtonCallbackAdapter(shell) {

				@SuppressWarnings("unchecked")
				public void onUpdate(Properties props) {
					
					if (!validateIP(props.getProperty("System Manager IP"))) {
						PluginUtilities.getInstance().openError(shell, "Validation Error", "Please select valid SMGR ip address");
						return;
					}
					int port;
					// Same port rule as in the edit dialog: "22" gives 22, while text such as
					// "ssh" shows an error and keeps the dialog open.
					try {
						port = Integer.parseInt(props.getProperty("SSH Port"));
					} catch (NumberFormatException e) {
						PluginUtilities.getInstance().openError(shell, "Validation Error", "Please enter a valid SSH port");
						return;
					}
					cedd.close();
					ElementInfo element = new ElementInfo();
					element.setIp(props.getProperty("System Manager IP"));
					element.setUserName(props
							.getProperty("User Name (CLI User)"));
					element.setPassword(props
							.getProperty("Password (CLI User)"));
					element.setPort(port);
					TreeLoader.getInstance().addNewNode(element);
					viewer.refresh();
					shell.redraw();
					PluginUtilities.getInstance().setInput(viewer, TreeLoader.getInstance().getRootNode());
					viewer.setCheckedElements(TreeLoader.getInstance().getSelectedNodes().toArray());
					viewer.setGrayedElements(TreeLoader.getInstance().getGrayedNodes().toArray());
				}
			});
			cedd.run();
			// Once the dialog returns, the first child of the root, if any, is selected and
			// focused, giving the following menu actions a node to work on.
			parent.refresh();
			List<Node> childlist = TreeLoader.getInstance().getRootNode().getChildren();
			if(childlist != null && !childlist.isEmpty()){
				final ISelection selection = new StructuredSelection(new Node[]{childlist.get(0)});
				parent.setSelection(selection);
				parent.getControl().setFocus();
			}
		}
	}
	
	protected boolean validateIP(String ipAddr) {
		// The pattern is compiled on each call, and matches() requires the whole string to fit, so
		// leading or trailing spaces fail.
		Pattern pattern = Pattern.compile(IPADDRESS_PATTERN);
		Matcher matcher = pattern.matcher(ipAddr);
		return matcher.matches();
	} 

	/**
	 * Class for defining the action when refresh option is selected
	 *
	 */
	@SuppressWarnings("restriction")
	class RefreshAction extends Action {

		private TreeViewer parent;

		/**
		 * Constructor for RefreshAction
		 * @param parent The tree viewer
		 */
		public RefreshAction(TreeViewer parent) {
			this.parent = parent;
			setText("Refresh");
			setToolTipText("Refresh the details of this server");
		}

		/**
		 * Override run method for handling Refresh operation
		 */
		public void run() {
			
			// The progress message is set before the demo-mode check, so in demo mode it stays
			// shown and no refresh is done.
			PropertyWindowEditor.updateStatusLabel("Refresh operation is in progress. Please wait for a while!");
			if((PluginUtilities.getInstance()).isDemoMode())
				return;
			// The refresh runs on the UI thread while a busy cursor is shown, so the tree updates
			// below happen directly without asyncExec.
			BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
				public void run() {
					MouseListener listener = new MouseListener(){

						public void mouseDoubleClick(MouseEvent e) {
						}

						public void mouseDown(MouseEvent e) {
						}

						public void mouseUp(MouseEvent e) {
						}};
					shell.addMouseListener(listener);
					List<ElementInfo> smgrElements = PropertyWindowEditor.getSMGREmements();
					// Each element returned by getSMGREmements is logged and refreshed through
					// TreeLoader one after another, before the viewer is reloaded.
					for (ElementInfo elementInfo : smgrElements) {
						Activator.log(IStatus.INFO, "Refreshing " + elementInfo);
						TreeLoader.getInstance().refreshNode(elementInfo);
					}	
					
					viewer.refresh();
					PluginUtilities.getInstance().setInput(viewer, TreeLoader.getInstance().getRootNode());
					viewer.setCheckedElements(TreeLoader.getInstance().getSelectedNodes().toArray());
					shell.redraw();
					parent.refresh();
					List<Node> nodes = TreeLoader.getInstance().getSelectedNodes();
					// Every checked node is expanded through all levels so the refreshed children
					// under it are visible.
					for (Node node : nodes) {
						parent.expandToLevel(node, TreeViewer.ALL_LEVELS);
					}
					parent.getControl().setFocus();
					shell.removeMouseListener(listener);
					PropertyWindowEditor.updateStatusLabel("Refresh operation completed!");
				}
			});
		}
	}

	/**
	 * Class for defining the action when expandAll option is selected
	 *
	 */
	@SuppressWarnings("restriction")
	class ExpandAllAction extends Action {

		private TreeViewer parent;

		/**
		 * Constructor for ExpandAllAction 
		 * @param parent The tree viewer
		 */
		public ExpandAllAction(TreeViewer parent) {
			this.parent = parent;
			setText("Expand All");
			setToolTipText("Show all clusters and Jaltatia Breeze servers");
		}

		/**
		 * Override run operation for handling expand all operation
		 */
		@SuppressWarnings("unchecked")
		public void run() {
			// Only the nodes TreeLoader lists as checked are expanded, each to all levels;
			// unchecked branches stay as they are.
			List<Node> nodes = TreeLoader.getInstance().getSelectedNodes();
			for (Node node : nodes) {
				parent.expandToLevel(node, TreeViewer.ALL_LEVELS);
			}
		}
	}

	/**
	 * Method to check if exactly one SMGR is checked and it is the selected node
	 * @return boolean, true if exactly one SMGR is checked and the selected node is among the checked nodes
	 */
	public boolean isMultiSMGRNodesSelected() {
		// Returns true only when the checked nodes contain exactly one SMGR and the selected
		// node's data equals the IP of some checked node. With no checked nodes it returns false.
		// E.g. two checked SMGRs give false even if one is selected.
		Node selectTreeNode = (Node) ((IStructuredSelection) viewer
				.getSelection()).getFirstElement();
		List<Node> selectedNodes = TreeLoader.getInstance().getSelectedNodes();
		if (selectedNodes == null || selectedNodes.isEmpty()) {
			return false;
		}
		int countSMGRSelected = countSMGRSelected(selectedNodes);
		return countSMGRSelected == 1 && isContains(selectedNodes, selectTreeNode);
	}

	private int countSMGRSelected(List<Node> selectedNodes) {
		int count = 0;
		for (Node node : selectedNodes) {
			// Counts only SMGR-type entries, so checked child nodes of other types do not affect
			// the single-SMGR rule.
			if (node.getElementInfo().getServerType() == ServerType.SMGR) {
				count++;
			}
		}
		return count;
	}

	private boolean isContains(List<Node> selectedNodes, Node selectTreeNode) {
		for (Node node : selectedNodes) {
			// Matches by comparing the selected node's data with each checked node's IP rather
			// than by object identity; a selection with null data never matches.
			if (selectTreeNode.getData() != null 
					&& selectTreeNode.getData().equals(node.getElementInfo().getIp())) {
					return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Disable the edit action unless a single SMGR is checked
	 * Override from Listener
	 */
	@SuppressWarnings("unchecked")
	public void handleEvent(Event event) {
		// Invoked on SWT.Show of the context menu; only the item whose text equals "Edit System"
		// is enabled or disabled, and the status label explains why it is disabled.
		MenuItem[] menuItems = ((Menu) event.widget).getItems();
		for (MenuItem item : menuItems) {
			if ("Edit System".equals(item.getText())) {
				if(isMultiSMGRNodesSelected()) {
					PropertyWindowEditor.updateStatusLabel("");
					item.setEnabled(true);
				}
				else {
					PropertyWindowEditor.updateStatusLabel("Please select single SMGR for enabling edit operation");
					item.setEnabled(false);
				}
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	public void menuAboutToShow(IMenuManager manager) {
		// Add is always offered, even when nothing is selected; the other actions need a selected
		// node.
		manager.add(new AddSystemManagerAction(viewer));
		Node treeNode = (Node) ((IStructuredSelection) viewer.getSelection()).getFirstElement();

		if (treeNode != null) {
			manager.add(new EditSystemManagerAction(viewer));
			manager.add(new RefreshAction(viewer));
			manager.add(new ExpandAllAction(viewer));
			// Remove SMGR is offered only for SMGR nodes
			ElementInfo ei = treeNode.getElementInfo();
			if (ei.getServerType() == ServerType.SMGR)
				manager.add(new RemoveSystemManagerAction(viewer));
		}
		if (menuMgr.getMenu() != null) {
			// Removing before adding keeps this manager registered once as a Show listener however
			// often the menu is rebuilt.
			menuMgr.getMenu().removeListener(SWT.Show, this);
			menuMgr.getMenu().addListener(SWT.Show, this);
		}
	}
	
	
}
