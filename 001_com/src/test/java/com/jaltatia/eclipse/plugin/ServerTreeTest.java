/*
 * Tests the server tree model and its persistence against the local simulated hosts. Adding the
 * System Manager should discover cluster1 with two nodes, record the tick state in the workspace
 * history.xml and create RSE connections. A checkbox click in the view should be written back to
 * history.xml, and an unreachable address should stay unvalidated with no children. ElementInfo's
 * save and load are checked for password round trips, including encryption tied to the key under
 * TreeLoader's state location. Most tests begin with Host.addSystemManagerAndCheckCluster so that
 * they start from the same checked tree.
 */
package com.jaltatia.eclipse.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.eclipse.plugin.ServerTreeView.Node;
import com.jaltatia.eclipse.plugin.model.ElementInfo;
import com.jaltatia.eclipse.plugin.model.TreeLoader;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.rse.core.RSECorePlugin;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.rse.core.model.ISystemRegistry;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/** A System Manager added to the server tree; clusters and nodes discovered over SSH. */
class ServerTreeTest {

	@Test
	void addSystemManagerDiscoversClustersAndNodes() throws Exception {
		Host.addSystemManagerAndCheckCluster();

		Node smgr = Host.smgrNode();
		// A node's data is its address, which is why it is compared with Host.SMGR.
		assertEquals(Host.SMGR, smgr.getData());
		assertTrue(smgr.getElementInfo().isValidated());
		Node cluster = smgr.getChildren().get(0);
		assertEquals("cluster1", cluster.getElementInfo().getName());
		assertEquals(2, cluster.getChildren().size());
		String history = Files.readString(new File(Host.WORKSPACE, "history.xml").toPath());
		// history.xml must name the second node and carry at least one ticked entry; the file
		// contents are shown on failure.
		assertTrue(history.contains("ce-2") && history.contains("checked=\"true\""), history);
		// the checked nodes are what the actions work on
		List<ElementInfo> ces = PropertyWindowEditor.getCEElements(PropertyWindowEditor.getSMGREmements());
		assertEquals(2, ces.size());
		// RSE connections for the terminals
		ISystemRegistry rse = RSECorePlugin.getTheSystemRegistry();
		// The RSE host alias is "SMGR-" followed by the address, in the default private profile.
		assertNotNull(rse.getHost(rse.getSystemProfileManager().getDefaultPrivateSystemProfile(), "SMGR-" + Host.SMGR));
	}

	@Test
	void checkBoxInTheViewIsSavedToHistory() throws Exception {
		Host.addSystemManagerAndCheckCluster();
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		try {
			ServerTreeView view = new ServerTreeView();
			view.createPartControl(shell);
			view.getViewer().expandAll();
			// Item 0 of the tree is the System Manager, and its item 0 is cluster1.
			TreeItem cluster = view.getViewer().getTree().getItem(0).getItem(0);
			// setChecked alone fires no SWT event, so the test follows it with a Selection event
			// whose detail is CHECK, as a real click would produce.
			cluster.setChecked(false);
			Event click = new Event();
			click.detail = SWT.CHECK;
			click.item = cluster;
			view.getViewer().getTree().notifyListeners(SWT.Selection, click);
		} finally {
			shell.dispose();
		}
		String history = Files.readString(new File(Host.WORKSPACE, "history.xml").toPath());
		// After the cluster is unticked, no entry in history.xml is checked.
		assertTrue(!history.contains("checked=\"true\""), history);
		// Ticks the cluster again so that tests running afterwards find the usual state.
		Host.addSystemManagerAndCheckCluster();
	}

	@Test
	void unreachableSystemManagerIsKeptUnvalidated() {
		Host.addSystemManagerAndCheckCluster();
		ElementInfo smgr = new ElementInfo();
		// No sshd answers at this address, so discovery fails for it.
		smgr.setIp("127.0.0.9");
		TreeLoader.getInstance().addNewNode(smgr);
		Node added = null;
		for (Node n : TreeLoader.getInstance().getRootNode().getChildren())
			if ("127.0.0.9".equals(n.getData()))
				added = n;
		assertNotNull(added);
		// A failed System Manager is still added to the root, but it is neither validated nor
		// given clusters.
		assertTrue(!added.getElementInfo().isValidated() && added.getChildren().isEmpty());
		// Removed again so that the extra root node does not show up in other tests.
		TreeLoader.getInstance().reomveFromRoot(smgr);
	}

	@Test
	void removeTakesEveryRootNodeOfTheAddress() {
		Host.addSystemManagerAndCheckCluster();
		ElementInfo smgr = new ElementInfo();
		smgr.setIp("127.0.0.9");
		TreeLoader.getInstance().addNewNode(smgr);
		// Adding the same address twice gives two root nodes; the loop below checks that one
		// remove call drops both.
		TreeLoader.getInstance().addNewNode(smgr);
		TreeLoader.getInstance().reomveFromRoot(smgr);
		for (Node n : TreeLoader.getInstance().getRootNode().getChildren())
			assertNotEquals("127.0.0.9", n.getData());
	}

	@Test
	void passwordWithoutUserNameIsReadBackFromHistory() throws Exception {
		// A node that has a password but no user name; the password must still survive save and
		// load.
		ElementInfo ce = ElementInfo.createCE("ce-9", "127.0.0.9");
		ce.setPassword("secret");
		Element saved = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("ce");
		ce.save(saved);
		assertEquals("secret", ElementInfo.load(saved).getPassword());
	}

	@Test
	void rootPasswordIsSavedEncryptedAndReadBackFromHistory() throws Exception {
		ElementInfo smgr = ElementInfo.createSMGR("smgr-9", "127.0.0.9");
		smgr.setRootPassword("rootsecret");
		Element saved = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("smgr");
		smgr.save(saved);
		// The stored attribute must not hold the plain text, yet load has to return it unchanged.
		assertTrue(!saved.getAttribute("rootpassword").contains("rootsecret"), saved.getAttribute("rootpassword"));
		assertEquals("rootsecret", ElementInfo.load(saved).getRootPassword());
	}

	@Test
	void savedPasswordIsNotReadBackWithAnotherKeyFile() throws Exception {
		ElementInfo smgr = ElementInfo.createSMGR("smgr-9", "127.0.0.9");
		smgr.setUserName("admin");
		smgr.setPassword("secret");
		Element saved = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("smgr");
		// The key file lives under the state location: saving with one fresh directory and loading
		// with another means a different key, so the password must not come back, and the finally
		// block restores the real location.
		String state = TreeLoader.getStateLocation();
		try {
			TreeLoader.setStateLocation(Files.createTempDirectory("state").toString());
			smgr.save(saved);
			TreeLoader.setStateLocation(Files.createTempDirectory("state").toString());
			assertNotEquals("secret", ElementInfo.load(saved).getPassword());
		} finally {
			TreeLoader.setStateLocation(state);
		}
	}
}
