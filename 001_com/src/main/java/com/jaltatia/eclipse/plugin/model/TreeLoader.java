/*
 * Keeps an in-memory tree of System Manager, cluster and CE server entries and persists it to
 * history.xml in the state location. The singleton loads the file when first built, and editing
 * methods set the updated and connection-check flags before changing the tree. They then call save
 * and load, so the tree in memory is rebuilt from the file just written. Saving records checked
 * and grayed selection and can test CE servers over SSH. For a System Manager, discovery runs a
 * remote helper script to list its clusters and their CE servers.
 */
package com.jaltatia.eclipse.plugin.model;

import com.jaltatia.eclipse.plugin.Activator;
import com.jaltatia.eclipse.plugin.PropertyWindowEditor;
import com.jaltatia.eclipse.plugin.ServerTreeView.Node;
import com.jaltatia.eclipse.plugin.model.ElementInfo.ServerType;
import com.jaltatia.eclipse.plugin.operation.CEOperation;
import com.jaltatia.ssh.SSHConnection;
import com.jaltatia.ssh.SSHConnector;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.IStatus;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TreeLoader {

	private static TreeLoader instance;
	private Node rootNode;
	/**
	 * Directory holding history.xml; the constructor replaces it with the plug-in state location
	 * when the plug-in is running.
	 */
	private static String stateLocation = ".";

	public static String getStateLocation() {
		return stateLocation;
	}

	public static void setStateLocation(String stateLocation) {
		TreeLoader.stateLocation = stateLocation;
	}

	/**
	 * Remote directory where the helper script run by discoverAssociations is expected.
	 */
	private String scriptPath = "/opt/Jaltatia/AUS/install/";
	/**
	 * Gate for save: while false, save writes nothing; a successful load clears it.
	 */
	private boolean isUpdated = false;
	/**
	 * When true, saveNode tests each CE over SSH and discoverAssociations connects to the System
	 * Manager; when false, both just mark the element validated.
	 */
	private boolean isConnectionCheckRequired = false;

	/**
	 * IP to element for every non-cluster entry read by loadElement; this class only adds to it,
	 * so entries from earlier loads stay until an element with the same IP replaces them.
	 */
	private Map<String, ElementInfo> elementGlobalMap = new HashMap<String, ElementInfo>();

	public Map<String, ElementInfo> getElementGlobalMap() {
		return elementGlobalMap;
	}

	public static TreeLoader getInstance() {
		if (instance == null)
			instance = new TreeLoader();
		return instance;
	}

	/**
	 * The state location must be set before load runs, because load resolves history.xml against
	 * it.
	 */
	private TreeLoader() {

		if (Activator.getDefault() != null)
			stateLocation = Activator.getDefault().getStateLocation().toFile().getAbsolutePath();
		load();
	}

	public boolean isUpdated() {
		return isUpdated;
	}

	public boolean isConnectionCheckRequired() {
		return isConnectionCheckRequired;
	}

	public void setConnectionCheckRequired() {
		this.isConnectionCheckRequired = true;
	}

	public void resetConnectionCheckRequired() {
		this.isConnectionCheckRequired = false;
	}

	private void resetUpdates() {
		this.isUpdated = false;
	}

	public void setUpdated() {
		this.isUpdated = true;
	}

	/**
	 * Returns a flat pre-order list of nodes below the root that are grayed or checked.
	 */
	public List<Node> getSelectedNodes() {
		List<Node> nList = new ArrayList<Node>();
		fillSelectedChidren(rootNode, nList, true);
		return nList;
	}

	/**
	 * Returns a flat pre-order list of only the grayed nodes.
	 */
	public List<Node> getGrayedNodes() {
		List<Node> nList = new ArrayList<Node>();
		fillSelectedChidren(rootNode, nList, false);
		return nList;
	}

	public List<ElementInfo> getSelectedElements() {
		List<ElementInfo> nList = new ArrayList<ElementInfo>();
		fillSelectedElements(rootNode, nList);
		return nList;
	}

	public List<ElementInfo> getAllElements() {
		List<ElementInfo> nList = new ArrayList<ElementInfo>();
		fillElements(rootNode, nList);
		return nList;
	}

	public List<ElementInfo> getSelectedNodesAsElement() {
		List<ElementInfo> nList = new ArrayList<ElementInfo>();
		fillSelectedChidrenAsElements(rootNode, nList, null, true);
		return nList;
	}

	/**
	 * Direct children of the root go into nList, while deeper matches are attached to their
	 * parent's element instead. For example, root to checked SMGR to grayed cluster to checked CE
	 * gives a list holding the SMGR, with the cluster associated to the SMGR and the CE associated
	 * to the cluster. A match is attached even when its parent itself did not match.
	 */
	private void fillSelectedChidrenAsElements(Node n, List<ElementInfo> nList, ElementInfo elem, boolean isSelected) {

		for (Node n1 : n.getChildren()) {
			if (isSelected) {
				if (n1.getElementInfo().isGrayed() || (n1.getElementInfo().isChecked())) {
					if (elem == null)
						nList.add(n1.getElementInfo());
					else
						elem.addAssociatedElement(n1.getElementInfo());
				}
			} else {
				if (n1.getElementInfo().isGrayed()) {
					if (elem == null)
						nList.add(n1.getElementInfo());
					else
						elem.addAssociatedElement(n1.getElementInfo());
				}
			}
			if (n1.hasChildren())
				fillSelectedChidrenAsElements(n1, nList, n1.getElementInfo(), isSelected);
		}
	}

	/**
	 * Depth-first and pre-order: a node is added before its descendants, whether or not its parent
	 * matched.
	 */
	private void fillSelectedChidren(Node n, List<Node> nList, boolean isSelected) {

		for (Node n1 : n.getChildren()) {
			if (isSelected) {
				if (n1.getElementInfo().isGrayed() || (n1.getElementInfo().isChecked()))
					nList.add(n1);
			} else {
				if (n1.getElementInfo().isGrayed())
					nList.add(n1);
			}
			if (n1.hasChildren())
				fillSelectedChidren(n1, nList, isSelected);
		}
	}

	private void fillSelectedElements(Node n, List<ElementInfo> nList) {

		for (Node n1 : n.getChildren()) {
			if (n1.getElementInfo().isChecked()) {
				nList.add(n1.getElementInfo());
			}
			if (n1.hasChildren())
				fillSelectedElements(n1, nList);
		}
	}

	private void fillElements(Node n, List<ElementInfo> nList) {

		for (Node n1 : n.getChildren()) {
			nList.add(n1.getElementInfo());
			if (n1.hasChildren())
				fillSelectedElements(n1, nList);
		}
	}

	public Node getRootNode() {
		return rootNode;
	}

	public void setRootNode(Node rootNode) {
		this.rootNode = rootNode;
	}

	/**
	 * The old tree is dropped first, so a missing file leaves an empty root and an exception
	 * leaves only the children read before it.
	 */
	public void load() {
		try {
			rootNode = new Node("root");
			Activator.log(IStatus.INFO, "rootNode in load() " + rootNode);

			File history = new File(stateLocation, "history.xml");
			Activator.log(IStatus.INFO, "history path in load() " + history.getAbsolutePath());
			if (!history.exists())
				return;

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// history.xml never carries a DOCTYPE, so reject any to block external entities
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(history);
			Element root = doc.getDocumentElement();
			// Each child of the document element is cast to Element, which relies on the file
			// having no whitespace text nodes between elements.
			if (root.hasChildNodes()) {
				NodeList smgrs = root.getChildNodes();
				for (int i = 0; i < smgrs.getLength(); i++) {
					rootNode.addChild(loadElement((Element) smgrs.item(i)));
				}
			}
			// Flags are cleared only after a complete parse, so the freshly read tree counts as
			// unchanged.
			resetUpdates();
			resetConnectionCheckRequired();
			PropertyWindowEditor.createRSESystem(getAllElements());

		} catch (Exception e) {

			Activator.log(IStatus.ERROR, IStatus.OK, "Error during load", e);
		}

	}

	/**
	 * Each list may be null, which leaves that flag untouched on every element. Entries are
	 * matched to tree nodes by hashCode alone, so they need the same hashCode as the Node they
	 * mark.
	 */
	public void save(List<Object> checkedElements, List<Object> grayedElements) {

		if (!isUpdated()) {
			Activator.log(IStatus.INFO, "Nothing to Save..");
			return;
		}
		// disconnect all connections to reset
		try {
			// Cached connections are dropped so that any CE check in saveNode opens a new
			// connection with the current credentials.
			SSHConnector.getInstance().disconnectAll();
		} catch (Exception e) {
			// ignore, just a precautionary step
		}

		File history = new File(stateLocation, "history.xml");
		Activator.log(IStatus.INFO, "history path in save() " + history.getAbsolutePath());

		HashMap<Integer, Object> nodeMap = null;
		HashMap<Integer, Object> grayedMap = null;
		if (checkedElements != null) {
			nodeMap = new HashMap<Integer, Object>();
			for (Object ob : checkedElements)
				nodeMap.put(ob.hashCode(), ob);

		}
		if (grayedElements != null) {
			grayedMap = new HashMap<Integer, Object>();
			for (Object ob : grayedElements)
				grayedMap.put(ob.hashCode(), ob);

		}

		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = builder.newDocument();
			Element root = doc.createElement("history");
			doc.appendChild(root);
			// The root Node has no element, so saveNode appends its children directly under the
			// history element.
			saveNode(rootNode, doc, root, nodeMap, grayedMap);
			Activator.log(IStatus.INFO, "history rootNode in save() " + rootNode);

			// Use a Transformer for output
			TransformerFactory tFactory = TransformerFactory.newInstance();
			Transformer transformer = tFactory.newTransformer();

			DOMSource source = new DOMSource(doc);
			// The whole file is overwritten with the current tree.
			StreamResult target = new StreamResult(history);
			transformer.transform(source, target);
			Activator.log(IStatus.INFO, "Updated ...");
		} catch (Exception e) {
			Activator.log(IStatus.ERROR, IStatus.OK, "Error during save", e);
		}

	}

	public void discoverNodes() {

	}

	/**
	 * Walks the tree recursively. Each node with an element becomes a child of nodeToAppend, and
	 * its own children are appended under the new element rather than under nodeToAppend.
	 */
	private void saveNode(Node node, Document doc, org.w3c.dom.Node nodeToAppend, Map<Integer, Object> nodeMap,
			Map<Integer, Object> grayMap) {

		if (node != null) {
			ElementInfo ei = node.getElementInfo();
			org.w3c.dom.Node cnodeToAppend = nodeToAppend;
			if (ei != null) {
				Element element = null;
				if (ei.getServerType().equals(ServerType.SMGR)) {
					element = doc.createElement("smgr");
				} else if (ei.getServerType().equals(ServerType.CLUSTER)) {
					element = doc.createElement("cluster");
				} else if (ei.getServerType().equals(ServerType.CE)) {
					element = doc.createElement("ce");
				}
				// With a non-null map, a node missing from it is unchecked, so the map holds the
				// complete selection.
				if (nodeMap != null) {
					if (nodeMap.containsKey(node.hashCode())) {
						ei.setChecked(true);

					} else {
						ei.setChecked(false);
					}
				}
				if (grayMap != null) {
					if (grayMap.containsKey(node.hashCode()))
						ei.setGrayed(true);
					else
						ei.setGrayed(false);
				}
				// A CE stays unvalidated if the connection attempt throws or does not connect; an
				// open connection is closed straight away, since it serves only as a test.
				if (ei.getServerType().equals(ServerType.CE)) {
					if (isConnectionCheckRequired()) {

						ei.setValidated(false);
						SSHConnection sshc;
						try {
							sshc = SSHConnector.getInstance().getSSHConnection(ei);

							if (sshc.isConnected()) {
								sshc.disconnect();
								ei.setValidated(true);

							}

						} catch (Exception e) {
							Activator.log(IStatus.ERROR, IStatus.OK, "Error saving node", e);
						}
					} else {
						Activator.log(IStatus.INFO, "No SSH connection check required");
						ei.setValidated(true);
					}
				}
				if (element != null)
					ei.save(element);
				nodeToAppend.appendChild(element);

				cnodeToAppend = element;
			}
			if (node.getChildren() == null || node.getChildren().isEmpty())
				return;
			else
				for (Node chN : node.getChildren())
					saveNode(chN, doc, cnodeToAppend, nodeMap, grayMap);
		}
	}

	/**
	 * Rebuilds one node and, recursively, its subtree from an XML element. Clusters are named by
	 * cluster name and the other types by IP, matching what saveNode wrote.
	 */
	private Node loadElement(Element element) throws Exception {
		ElementInfo ei = ElementInfo.load(element);
		if (!ei.getServerType().equals(ServerType.CLUSTER))
			elementGlobalMap.put(ei.getIp(), ei);
		Node treeNode = null;
		if (ei.getServerType().equals(ServerType.CLUSTER)) {
			treeNode = new Node(ei.getName());
		} else {
			treeNode = new Node(ei.getIp());

		}
		treeNode.setElementInfo(ei);
		if (element.hasChildNodes()) {
			NodeList children = element.getChildNodes();
			List<Node> childTreeNodes = new ArrayList<Node>();
			for (int i = 0; i < children.getLength(); i++) {
				// Every child is cast to Element, so the same no-whitespace rule as in load
				// applies here.
				Element child = (Element) children.item(i);
				Node childNode = loadElement(child);
				childNode.setParent(treeNode);
				childTreeNodes.add(childNode);
			}
			treeNode.getChildren().addAll(childTreeNodes);
		}
		return treeNode;
	}

	public void save() {
		save(null, null);
	}

	/**
	 * The node is added under the root and the tree is then saved and reloaded; for a System
	 * Manager its clusters and CEs are discovered over SSH first.
	 */
	public void addNewNode(ElementInfo element) {
		setUpdated();
		setConnectionCheckRequired();
		Node n = new Node(element.getServerType().name());
		n.setElementInfo(element);
		refreshNode(n);
	}

	public void editNode(ElementInfo ei) {
		setUpdated();
		setConnectionCheckRequired();
		editNode(ei, rootNode);
	}

	/**
	 * Checks the direct children of start by server type and current IP, then searches each
	 * child's subtree through getNodeByOldIP. The two methods alternate by depth, so from the
	 * root, level one matches the current IP only, level two also accepts the old IP, and level
	 * three the current IP only.
	 */
	private Node getNode(ElementInfo ei, Node start) {
		Node retNode = null;

		// First check children of given node
		for (Node n : start.getChildren()) {
			if ((n.getElementInfo().getServerType().equals(ei.getServerType()))
					&& (n.getElementInfo().getIp().equals(ei.getIp()))) {
				retNode = n;
				return retNode;
			}
		}

		// Then search below each child
		for (Node n : start.getChildren()) {
			retNode = getNodeByOldIP(ei, n);
			if (retNode != null)
				break;
		}

		return retNode;
	}

	// Matches on the current or the previous IP of the element
	private Node getNodeByOldIP(ElementInfo ei, Node start) {
		// Same search as getNode, except that direct children may also match on getOldIp, and it
		// descends through getNode.
		Node retNode = null;

		// First check children of given node
		for (Node n : start.getChildren()) {
			if ((n.getElementInfo().getServerType().equals(ei.getServerType()))
					&& (n.getElementInfo().getIp().equals(ei.getIp()) || n.getElementInfo().getIp().equals(ei.getOldIp()))) {
				retNode = n;
				return retNode;
			}
		}

		// Then search below each child
		for (Node n : start.getChildren()) {
			retNode = getNode(ei, n);
			if (retNode != null)
				break;
		}

		return retNode;
	}

	/**
	 * The fallback lets a direct child of startNode match on its previous IP after the address was
	 * changed.
	 */
	public void editNode(ElementInfo ei, Node startNode) {

		Node nodeToEdit = getNode(ei, startNode);

		if (nodeToEdit == null) {

			nodeToEdit = getNodeByOldIP(ei, startNode);
		}

		if (nodeToEdit != null) {
			nodeToEdit.getElementInfo().setIp(ei.getIp());
			nodeToEdit.getElementInfo().setUserName(ei.getUserName());
			nodeToEdit.getElementInfo().setPassword(ei.getPassword());
			nodeToEdit.getElementInfo().setPort(ei.getPort());
			// A CE is re-inserted under its own cluster, while any other type is removed from and
			// re-added to the root. This reruns discovery for a System Manager and ends with save
			// and load.
			if (ServerType.CE.equals(nodeToEdit.getElementInfo().getServerType())) {
				nodeToEdit.getParent().getChildren().remove(nodeToEdit);

				refreshNode(nodeToEdit, nodeToEdit.getParent());
			} else {
				rootNode.getChildren().remove(nodeToEdit);
				refreshNode(nodeToEdit, rootNode);
			}

		}

	}

	private void refreshNode(Node n) {
		refreshNode(n, rootNode);
	}

	/**
	 * discoverAssociations returns the node it was given, so smgrNode is null only for non-SMGR
	 * types. Save then load rebuild rootNode from the file, so Node objects held from before this
	 * call are no longer part of the tree.
	 */
	private void refreshNode(Node n, Node startNode) {

		Node smgrNode = null;
		if (n != null) {
			if (ServerType.SMGR.equals(n.getElementInfo().getServerType()))
				smgrNode = discoverAssociations(n);
			if (smgrNode != null)
				startNode.addChild(smgrNode);
			else
				startNode.addChild(n);
		}
		save();
		load();
	}

	/**
	 * Differs from refreshNode only in clearing the connection-check flag after discovery. As a
	 * result, save marks every CE validated without opening SSH connections.
	 */
	private void refreshSelectedNode(Node n, Node startNode) {
		Node smgrNode = null;
		if (n != null) {

			if (ServerType.SMGR.equals(n.getElementInfo().getServerType()))
				smgrNode = discoverAssociations(n);
			if (smgrNode != null)
				startNode.addChild(smgrNode);
			else
				startNode.addChild(n);
		}
		resetConnectionCheckRequired();
		save();
		load();
	}

	/**
	 * Removes every direct child of the root whose IP equals ei's, whatever its type. The index is
	 * stepped back after a removal so the entry that shifted into place is checked: with [A, B]
	 * both matching, i=0 removes A, then i returns to 0 and removes B.
	 */
	public void reomveFromRoot(ElementInfo ei) {

		setUpdated();

		for (int i = 0; i < rootNode.getChildren().size(); i++) {
			Node n = rootNode.getChildren().get(i);
			if (n.getElementInfo().getIp().equals(ei.getIp())) {
				rootNode.getChildren().remove(n);
				i--;
			}
		}
		save();
		load();
	}

	private Node discoverAssociations(Node smgrNode) {

		// Without a pending check the existing children are kept and the System Manager is trusted
		// as validated.
		if (!isConnectionCheckRequired()) {
			Activator.log(IStatus.INFO, "No SSH connection check required");
			ElementInfo smgr = smgrNode.getElementInfo();
			smgr.setValidated(true);
			return smgrNode;
		}
		try {
			ElementInfo smgr = smgrNode.getElementInfo();
			SSHConnection conn = SSHConnector.getInstance().getSSHConnection(smgr);
			// When the connection fails, the existing cluster and CE children are left in place
			// and only the validated flag drops.
			if (!conn.isConnected()) {
				// connection with SMGR is not in place
				smgr.setValidated(false);
				CEOperation
						.openErrorDialog(
								"Operation Failure",
								"Unable to connect with System Manager.Please verify that credentials configured  for System Manager is correct. ");

				return smgrNode;
			} else
				smgr.setValidated(true);

			// Each non-blank output line names one cluster; lines reporting a failed directory
			// change are skipped.
			String clusters = conn.execute("sudo " + scriptPath + "eclipse_helper.sh -l");
			// Old children are cleared only once the listing has returned, so an SSH failure
			// before this point keeps the previous tree.
			smgrNode.getChildren().clear();

			for (String line : clusters.split("\n")) {
				if (line.trim().length() == 0)
					continue;
				if (line.contains("could not change directory"))
					continue;
				ElementInfo clusterElement = ElementInfo.createCluster(line.trim(), smgr.getIp());
				smgr.addAssociatedElement(clusterElement);
				Node clusterNode = new Node("cluster");
				clusterNode.setElementInfo(clusterElement);
				smgrNode.addChild(clusterNode);

				// cluster name is single-quoted for the remote shell
				String instances = conn.execute("sudo " + scriptPath + "eclipse_helper.sh -c '"
						+ clusterElement.getName().replace("'", "'\\''") + "'");
				// The cluster name is wrapped in single quotes, with each embedded quote closed,
				// escaped and reopened: a'b becomes 'a'\''b'.
				for (String line1 : instances.split("\n")) {
					try {
						if (line1.trim().length() == 0)
							continue;
						if (line1.contains("could not change directory"))
							continue;
						// Each CE line is split on '|' and its first two fields go to createCE. A
						// line with fewer fields throws inside the inner try and is skipped
						// without affecting the other lines.
						String[] details = line1.trim().split("\\|");
						ElementInfo ceInfo = ElementInfo.createCE(details[0].trim(), details[1].trim());
						Node ceNode = new Node("ce");
						ceNode.setElementInfo(ceInfo);

						// A discovered CE reuses the password of a previously loaded element with
						// the same IP, so credentials survive rediscovery.
						if (TreeLoader.getInstance().getElementGlobalMap().containsKey(ceInfo.getIp())) {
							ceInfo.setPassword(TreeLoader.getInstance().getElementGlobalMap().get(ceInfo.getIp())
									.getPassword());
						}

						clusterNode.addChild(ceNode);
					} catch (Exception e) {
						// ignore
					}
				}
			}

		} catch (Exception e) {
			// A failure part-way keeps the clusters and CEs added so far under the System Manager.
			Activator.log(IStatus.ERROR, IStatus.OK, "Error discovering associations", e);
		}
		return smgrNode;
	}

	public boolean isConnected(ElementInfo ei) {
		return false;
	}

	/**
	 * Replaces the instance returned by getInstance; callable only from this package.
	 */
	static void setInstance(TreeLoader treeLoader) {
		instance = treeLoader;

	}

	/**
	 * Unlike editNode, this finds the node by current IP through getNode only and copies user,
	 * password and port but not the IP. Its reload has already cleared both flags, so the closing
	 * resets only repeat that.
	 */
	public void refreshNode(ElementInfo ei) {

		Node nodeToReferesh = getNode(ei, rootNode);
		if (nodeToReferesh != null) {
			nodeToReferesh.getElementInfo().setUserName(ei.getUserName());
			nodeToReferesh.getElementInfo().setPassword(ei.getPassword());
			nodeToReferesh.getElementInfo().setPort(ei.getPort());
			setUpdated();
			setConnectionCheckRequired();

			if (ServerType.CE.equals(nodeToReferesh.getElementInfo().getServerType())) {
				nodeToReferesh.getParent().getChildren().remove(nodeToReferesh);

				refreshSelectedNode(nodeToReferesh, nodeToReferesh.getParent());
			} else {
				rootNode.getChildren().remove(nodeToReferesh);
				refreshSelectedNode(nodeToReferesh, rootNode);
			}
			resetUpdates();
			resetConnectionCheckRequired();
		}
	}

}
