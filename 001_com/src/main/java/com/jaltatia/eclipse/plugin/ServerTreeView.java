/*
 * Shows TreeLoader's node tree in a check-box tree, with the options form below it. The initial
 * checked and grayed states come from TreeLoader, so the view reopens with the saved selection.
 * Each check change spreads down the subtree and recomputes the gray state of the ancestors. It
 * then saves through TreeLoader and rebuilds the RSE connections. The form's Add SMGR button runs
 * the UI manager's action on this viewer.
 */
package com.jaltatia.eclipse.plugin;

import com.jaltatia.eclipse.plugin.model.ElementInfo;
import com.jaltatia.eclipse.plugin.model.ServerLabelProvider;
import com.jaltatia.eclipse.plugin.model.TreeLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

/**
 * The server tree: System Managers, their clusters and nodes, with check boxes choosing the
 * targets of the actions, and the Maven options form below.
 */
public class ServerTreeView extends ViewPart {

	private CheckboxTreeViewer viewer;
	private ServerTreeViewUiManager uiManager;

	/** A tree node; data is the label it was made with (an IP, a cluster name or a type). */
	public static class Node {
		private final Object data;
		private final List<Node> children = new ArrayList<Node>();
		private Node parent;
		private ElementInfo elementInfo;

		public Node(String data) {
			this.data = data;
		}

		public Object getData() {
			return data;
		}

		public List<Node> getChildren() {
			return children;
		}

		public boolean hasChildren() {
			return !children.isEmpty();
		}

		public void addChild(Node child) {
			// The parent is set first so that the content provider's getParent and the ancestor
			// walk in the check listener can climb the tree.
			child.setParent(this);
			children.add(child);
		}

		public Node getParent() {
			return parent;
		}

		public void setParent(Node parent) {
			this.parent = parent;
		}

		public ElementInfo getElementInfo() {
			return elementInfo;
		}

		public void setElementInfo(ElementInfo elementInfo) {
			this.elementInfo = elementInfo;
		}
	}

	public CheckboxTreeViewer getViewer() {
		return viewer;
	}

	public ServerTreeViewUiManager getUiManager() {
		return uiManager;
	}

	@Override
	public void createPartControl(Composite parent) {
		parent.setLayout(new GridLayout(1, false));
		viewer = new CheckboxTreeViewer(parent, SWT.BORDER);
		viewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		viewer.setContentProvider(new ITreeContentProvider() {
			// The input is the hidden root, and its children become the top-level items.
			public Object[] getElements(Object input) {
				return getChildren(input);
			}

			public Object[] getChildren(Object node) {
				return ((Node) node).getChildren().toArray();
			}

			public Object getParent(Object node) {
				return ((Node) node).getParent();
			}

			public boolean hasChildren(Object node) {
				return ((Node) node).hasChildren();
			}
		});
		viewer.setLabelProvider(new ServerLabelProvider());
		viewer.addCheckStateListener(new ICheckStateListener() {
			public void checkStateChanged(CheckStateChangedEvent event) {
				// a checked node takes its subtree along and grays its ancestors
				viewer.setSubtreeChecked(event.getElement(), event.getChecked());
				Node p = ((Node) event.getElement()).getParent();
				// The walk stops at the root or at the first ancestor that has no ElementInfo.
				for (; p != null && p.getElementInfo() != null; p = p.getParent()) {
					boolean any = false;
					for (Node c : p.getChildren())
						any |= viewer.getChecked(c) || viewer.getGrayed(c);
					// Cleared first, so a parent with no marked child ends unchecked; a parent
					// with marked children ends gray-checked even when all its children are fully
					// checked.
					viewer.setGrayChecked(p, false);
					if (any)
						viewer.setGrayChecked(p, true);
				}
				// Saved after every single change, not on close.
				saveCheckState();
			}
		});
		// Created before the form, so the onAddSMGR callback has a manager to use.
		uiManager = new ServerTreeViewUiManager(parent.getShell(), viewer);
		viewer.setInput(TreeLoader.getInstance().getRootNode());
		// Check states can only be applied once the input is set and the items exist.
		viewer.setCheckedElements(TreeLoader.getInstance().getSelectedNodes().toArray());
		viewer.setGrayedElements(TreeLoader.getInstance().getGrayedNodes().toArray());

		PropertyWindowEditor.setShell(parent.getShell());
		PropertyWindowEditor.createPropertyContent(parent, new ButtonCallbackAdapter(parent.getShell()) {
			public void onAddSMGR() {
				// The action is an inner class, so it is made from the manager instance.
				uiManager.new AddSystemManagerAction(viewer).run();
			}

			public void onUpdate(Properties props) {
				PluginUtilities.getInstance().openInformation(shell, "Save", "Properties Updated Successfully");
			}
		});
	}

	/** Writes the check marks to history.xml and makes the RSE connections of the checked nodes, as load() does. */
	public void saveCheckState() {
		// Marked as updated before the save, in the same order
		// Host.addSystemManagerAndCheckCluster uses.
		TreeLoader.getInstance().setUpdated();
		TreeLoader.getInstance().save(new ArrayList<Object>(Arrays.asList(viewer.getCheckedElements())),
				new ArrayList<Object>(Arrays.asList(viewer.getGrayedElements())));
		// Connections are rebuilt for all elements, not only the checked ones.
		PropertyWindowEditor.createRSESystem(TreeLoader.getInstance().getAllElements());
	}

	@Override
	public void setFocus() {
		viewer.getControl().setFocus();
	}
}
