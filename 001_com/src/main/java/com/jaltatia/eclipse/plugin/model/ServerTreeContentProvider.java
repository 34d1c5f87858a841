/*
 * Holds the server tree (system-manager TreeNodes with cluster and CE children) in a static list
 * shared by all instances. Feeds it to a JFace checkbox tree viewer as content, check state and
 * check-change handling. The tree is read from history.xml in the working directory at
 * construction and written back after each add, removal or check change. A new SMGR gets its
 * clusters and CEs by running a helper script over SSH (fetchAssociations), and toTreeNode turns
 * the result into nodes. Check flags live on each node's ElementInfo, and the viewer's checked and
 * grayed states are derived from the subtree.
 */
package com.jaltatia.eclipse.plugin.model;

import com.jaltatia.eclipse.plugin.Activator;
import com.jaltatia.ssh.SSHConnection;
import com.jaltatia.ssh.SSHConnector;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeNode;
import org.eclipse.jface.viewers.Viewer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class provides content for server tree
 */
public class ServerTreeContentProvider implements ITreeContentProvider, ICheckStateProvider, ICheckStateListener {
	/**
	 * Static, so every provider and every static helper sees the same list; load replaces its
	 * contents.
	 */
	private static final List<TreeNode> SystemManagers = new ArrayList<TreeNode>();

	public ServerTreeContentProvider() {
		// Each new provider re-reads history.xml into the shared list.
		load();
	}

	@Override
	public void dispose() {
		// Closes every connection the SSHConnector singleton holds, not only those opened for this
		// tree.
		SSHConnector.getInstance().disconnectAll();
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	@Override
	public Object[] getElements(Object inputElement) {
		// The viewer input must be a TreeNode[], such as the one from getSystemManagers; any other
		// input throws ClassCastException.
		return (TreeNode[]) inputElement;
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		ElementInfo server = (ElementInfo) ((TreeNode) parentElement).getValue();
		// CE nodes are leaves; other nodes return their stored array, which may be null.
		if (server.getServerType() == ElementInfo.ServerType.CE) {
			return null;
		} else {
			if (((TreeNode) parentElement).getChildren() != null) {
				return ((TreeNode) parentElement).getChildren();
			}
			return ((TreeNode) parentElement).getChildren();
		}
	}

	private static ElementInfo[] selectedServers = null;

	public static void setSelectedServers(ElementInfo[] selectedServers) {
		// Both accessors copy the array, so callers cannot replace the stored entries; the
		// ElementInfo objects themselves are shared.
		ServerTreeContentProvider.selectedServers = Arrays.copyOf(selectedServers, selectedServers.length);
	}

	public static ElementInfo[] getSelectedServers() {
		return Arrays.copyOf(selectedServers, selectedServers.length);
	}

	@Override
	public Object getParent(Object element) {
		// Nodes built by toTreeNode and loadElement carry parent links. The search handles nodes
		// without a link by matching ElementInfo.equals, which compares ip only.
		if (((TreeNode) element).getParent() != null) {
			return ((TreeNode) element).getParent();
		} else {
			ElementInfo server = (ElementInfo) ((TreeNode) element).getValue();
			if (server.getServerType() == ElementInfo.ServerType.SMGR) {
				return null;
			}
			/* Search in SMGRs of clusters */
			for (TreeNode smgr : SystemManagers) {
				for (TreeNode cluster : smgr.getChildren()) {
					if (((ElementInfo) cluster.getValue()).equals(server)) {
						return smgr;
					}
					/* Search in clusters of CEs */
					for (TreeNode ce : cluster.getChildren()) {
						if (((ElementInfo) ce.getValue()).equals(server)) {
							return cluster;
						}
					}
				}
			}
			return null;
		}

	}

	@Override
	public boolean hasChildren(Object element) {
		ElementInfo server = (ElementInfo) ((TreeNode) element).getValue();
		if (server.getServerType() == ElementInfo.ServerType.CE) {
			// Non-CE nodes always report children, even with an empty array, so the viewer shows
			// an expander for them.
			return false;
		}
		return true;
	}

	public static TreeNode[] getSystemManagers() {
		return SystemManagers.toArray(new TreeNode[0]);
	}

	/**
	 * Returns SMGR nodes whose own flag is set, whatever their descendants' flags.
	 */
	public static TreeNode[] getSelectedSystemManagers() {
		List<TreeNode> systemManagersT = new ArrayList<TreeNode>();
		for (TreeNode tn : SystemManagers) {
			if (((ElementInfo) tn.getValue()).isChecked()) {
				systemManagersT.add(tn);
			}
		}
		return systemManagersT.toArray(new TreeNode[0]);
	}

	/**
	 * Walks depth-first with each parent before its children, including a node only if it and all
	 * its ancestors are checked. For example, a checked SMGR with an unchecked cluster holding a
	 * checked CE yields just the SMGR.
	 */
	public static TreeNode[] getSelectedNodes() {
		List<TreeNode> systemManagersT = new ArrayList<TreeNode>();
		for (TreeNode tn : SystemManagers) {
			if (((ElementInfo) tn.getValue()).isChecked()) {
				addSelectedNodes(tn, systemManagersT);
			}
		}
		return systemManagersT.toArray(new TreeNode[0]);
	}

	public static void addSelectedNodes(TreeNode tn, List<TreeNode> nodes) {
		nodes.add(tn);
		if (tn.getChildren() != null) {
			for (TreeNode tn1 : tn.getChildren()) {
				if (((ElementInfo) tn1.getValue()).isChecked()) {
					addSelectedNodes(tn1, nodes);
				}
			}
		}

	}

	public static void addSystemManager(ElementInfo smgrElement) {
		// If the SSH fetch fails and an SMGR with the same ip is already listed, nothing changes.
		// Otherwise toTreeNode merges or appends the node, and the call below saves.
		if (fetchAssociations(smgrElement) == null) {
			for (TreeNode tn : SystemManagers) {
				if (smgrElement.getIp().equals(((ElementInfo) tn.getValue()).getIp())) {
					return;
				}
			}
		}
		// toTreeNode already updates the shared list; the TreeNode overload only persists it.
		addSystemManager(toTreeNode(smgrElement));
	}

	private static ElementInfo fetchAssociations(ElementInfo smgr) {
		// The -l run lists one cluster name per non-blank line, skipping lines that carry the
		// shell's directory message. Each cluster is then queried with -c for its CEs. Returns the
		// same smgr with associations added, or null on any connection or command failure;
		// associations added before the failure stay on smgr.
		try {
			SSHConnection conn = SSHConnector.getInstance().getSSHConnection(smgr);
			String clusters = conn.execute("sudo /opt/Jaltatia/AUS/install/eclipse_helper.sh -l");
			for (String line : clusters.split("\n")) {
				if (line.trim().length() == 0 || line.contains("could not change directory")) {
					continue;
				}
				// The cluster takes the SMGR's ip; compareTo keys clusters by name, so they stay
				// distinct in the set.
				ElementInfo clusterElement = ElementInfo.createCluster(line.trim(), smgr.getIp());
				smgr.addAssociatedElement(clusterElement);

				String instances = conn.execute("sudo /opt/Jaltatia/AUS/install/eclipse_helper.sh -c " + shellQuote(clusterElement.getName()));
				for (String line1 : instances.split("\n")) {
					try {
						if (line1.trim().length() == 0 || line1.contains("could not change directory")) {
							continue;
						}
						String[] details = line1.trim().split("\\|");
						ElementInfo ceInfo = ElementInfo.createCE(details[0].trim(), details[1].trim());
						clusterElement.addAssociatedElement(ceInfo);
					} catch (Exception e) {
						// Ignored
					}
				}
			}
		} catch (Exception e) {
			Activator.log(IStatus.ERROR, IStatus.OK, "Error getting element associations from SMGR", e);
			return null;
		}
		return smgr;
	}

	private static String shellQuote(String value) {
		// Wraps the value in single quotes and turns each quote into '\'' so the shell reads it
		// literally; O'Neil becomes 'O'\''Neil'.
		return "'" + value.replace("'", "'\\''") + "'";
	}

	public static TreeNode toTreeNode(ElementInfo smgrElement) {
		// Matches an existing SMGR by ip; a match keeps its own ElementInfo, including name and
		// check flags.
		Iterator<TreeNode> tnI = SystemManagers.iterator();
		TreeNode smgrTreeNode = null;
		while (tnI.hasNext()) {
			TreeNode existingParent = tnI.next();
			ElementInfo el = (ElementInfo) existingParent.getValue();
			if (smgrElement.getIp().equals(el.getIp())) {
				smgrTreeNode = existingParent;
				break;
			}
		}
		if (smgrTreeNode == null) {
			// A new SMGR is appended to the shared list here, so callers need not add it.
			smgrTreeNode = new TreeNode(smgrElement);
			SystemManagers.add(smgrTreeNode);
		} else {
			((ElementInfo) smgrTreeNode.getValue()).setUserName((smgrElement.getUserName()));
			((ElementInfo) smgrTreeNode.getValue()).setPassword((smgrElement.getPassword()));
			((ElementInfo) smgrTreeNode.getValue()).setPort((smgrElement.getPort()));
		}

		// Children are rebuilt from smgrElement's associations on every call and replace the
		// node's previous child nodes. The new children wrap the fetched ElementInfo objects,
		// which carry their own check flags.
		ArrayList<TreeNode> children = new ArrayList<TreeNode>();
		for (ElementInfo element : smgrElement.getAssociatedElements()) {
			TreeNode clusterNode = new TreeNode(element);
			clusterNode.setParent(smgrTreeNode);
			children.add(clusterNode);
			ArrayList<TreeNode> ceChildren = new ArrayList<TreeNode>();
			for (ElementInfo ce : element.getAssociatedElements()) {
				TreeNode ceElement = new TreeNode(ce);
				ceElement.setParent(clusterNode);
				ceChildren.add(ceElement);
			}
			clusterNode.setChildren(ceChildren.toArray(new TreeNode[0]));
		}
		smgrTreeNode.setChildren(children.toArray(new TreeNode[0]));

		return smgrTreeNode;
	}

	public static void addSystemManager(TreeNode smgrTreeNode) {
		// Writes the whole shared list; the node is already in it because toTreeNode put it there.
		save();
	}

	public void removeSystemManager(ElementInfo ei) {
		// Removes every SMGR with the same ip, not just the first, then persists.
		Iterator<TreeNode> tnI = SystemManagers.iterator();
		while (tnI.hasNext()) {
			ElementInfo el = (ElementInfo) tnI.next().getValue();
			if (ei.getIp().equals(el.getIp())) {
				tnI.remove();
			}
		}
		save();
	}

	public static void save() {
		// The path is relative to the process working directory, and the file is overwritten
		// whole. Nesting is history, then smgr, then cluster, then ce, with attributes from
		// ElementInfo.save. Failures are logged, and the file may be left unwritten.
		File stateLocation = new File(".");
		File history = new File(stateLocation, "history.xml");

		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = builder.newDocument();

			/* Create DOM tree */
			Element root = doc.createElement("history");
			doc.appendChild(root);

			for (TreeNode smgr : SystemManagers) {
				Element smgrElement = doc.createElement("smgr");
				((ElementInfo) smgr.getValue()).save(smgrElement);
				root.appendChild(smgrElement);

				if (smgr.getChildren() != null) {
					for (TreeNode cluster : smgr.getChildren()) {
						Element clusterElement = doc.createElement("cluster");
						((ElementInfo) cluster.getValue()).save(clusterElement);
						smgrElement.appendChild(clusterElement);

						if (cluster.getChildren() != null) {
							for (TreeNode ce : cluster.getChildren()) {
								Element ceElement = doc.createElement("ce");
								((ElementInfo) ce.getValue()).save(ceElement);
								clusterElement.appendChild(ceElement);
							}
						}
					}
				}
			}

			/* Save DOM */
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			DOMSource source = new DOMSource(doc);
			StreamResult target = new StreamResult(history);
			transformer.transform(source, target);

		} catch (Exception e) {
			Activator.log(IStatus.ERROR, IStatus.OK, "Error saving tree data", e);
		}
	}

	static void load() {
		try {
			File stateLocation = new File(".");
			File history = new File(stateLocation, "history.xml");
			// A missing file leaves the list as it is. Otherwise the list is cleared first, so a
			// parse failure afterwards leaves it empty or partly filled.
			if (!history.exists()) {
				return;
			}

			SystemManagers.clear();
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// The history file never needs a DTD; refusing one blocks external entities
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(history);

			Element root = doc.getDocumentElement();
			if (root.hasChildNodes()) {
				NodeList smgrs = root.getChildNodes();

				// Each root child is read as one SMGR subtree; a non-element child throws
				// ClassCastException, which is caught below and logged.
				for (int i = 0; i < smgrs.getLength(); i++) {
					TreeNode smgr = loadElement((Element) smgrs.item(i));
					SystemManagers.add(smgr);
				}
			}

		} catch (Exception e) {
			Activator.log(IStatus.ERROR, IStatus.OK, "Error loading tree data", e);
		}
	}

	private static TreeNode loadElement(Element element) throws Exception {
		// Recurses with the type taken from each tag. Each child is also added to the parent's
		// associatedElements, so the associations follow the file's nesting, though the TreeSet
		// may drop children that compare equal while the nodes keep them.
		ElementInfo ei = ElementInfo.load(element);
		TreeNode treeNode = new TreeNode(ei);
		if (element.hasChildNodes()) {
			NodeList children = element.getChildNodes();
			ArrayList<TreeNode> childTreeNodes = new ArrayList<TreeNode>();
			for (int i = 0; i < children.getLength(); i++) {
				Element child = (Element) children.item(i);
				TreeNode childNode = loadElement(child);
				childNode.setParent(treeNode);
				childTreeNodes.add(childNode);
				ei.addAssociatedElement((ElementInfo) childNode.getValue());
			}
			treeNode.setChildren(childTreeNodes.toArray(new TreeNode[0]));
		}
		return treeNode;
	}

	@Override
	public boolean isChecked(Object element) {
		// Shown as checked when the node or any descendant has its flag set.
		return anyChildChecked((TreeNode) element);
	}

	@Override
	public boolean isGrayed(Object element) {
		// Grayed when some but not all of the subtree is flagged. For example, a checked SMGR with
		// cluster A checked and cluster B unchecked is checked and grayed; with all flagged it is
		// not grayed.
		return anyChildChecked((TreeNode) element) && (!allChildrenChecked((TreeNode) element));
	}

	@Override
	public void checkStateChanged(CheckStateChangedEvent event) {
		TreeNode treeNode = (TreeNode) event.getElement();
		((ElementInfo) treeNode.getValue()).setChecked(event.getChecked());
		save();
	}

	private boolean anyChildChecked(TreeNode treeNode) {
		if (((ElementInfo) treeNode.getValue()).isChecked()) {
			return true;
		}
		if (treeNode.hasChildren()) {
			for (TreeNode child : treeNode.getChildren()) {
				if (anyChildChecked(child)) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean allChildrenChecked(TreeNode treeNode) {
		if (!((ElementInfo) treeNode.getValue()).isChecked()) {
			return false;
		}
		if (treeNode.hasChildren()) {
			for (TreeNode child : treeNode.getChildren()) {
				if (!allChildrenChecked(child)) {
					return false;
				}
			}
		}
		return true;
	}
}
