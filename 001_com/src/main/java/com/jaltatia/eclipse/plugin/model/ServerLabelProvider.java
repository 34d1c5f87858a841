/*
 * Supplies text labels and icons for server tree nodes from each node's ElementInfo. The text
 * depends on the server type, and the icon is a 16×16 filled circle whose color shows validation.
 * Circle images are drawn lazily, cached by color for the provider's lifetime and released in
 * dispose, so the provider must be disposed when the viewer is done with it. Listener registration
 * is ignored, and no property change causes relabeling.
 */
package com.jaltatia.eclipse.plugin.model;

import com.jaltatia.eclipse.plugin.Activator;
import com.jaltatia.eclipse.plugin.ServerTreeView;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;

import java.util.HashMap;
import java.util.Map;

public class ServerLabelProvider implements ILabelProvider {

	/**
	 * One Image per color, shared by every node of that color; this map owns the images and
	 * dispose releases them.
	 */
	private final Map<RGB, Image> images = new HashMap<RGB, Image>();

	@Override
	public void addListener(ILabelProviderListener listener) {

	}

	@Override
	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	@Override
	public void removeListener(ILabelProviderListener listener) {

	}

	@Override
	public Image getImage(Object element) {
		return getImageFromAccess(element);
	}

	public Image getImageFromAccess(Object element) {
		ServerTreeView.Node treeNode = (ServerTreeView.Node) element;
		ElementInfo ei = treeNode.getElementInfo();
		// Starts red, so an exception from isValidated leaves the icon red.
		int r = 255, g = 0;

		try {
			// Validated gives (0,255,0) green; not validated gives (255,0,0) red.
			r = ei.isValidated() ? 0 : 255;
			if (r == 0)
				g = 255;
		} catch (Exception e) {
			Activator.log(IStatus.ERROR, IStatus.OK, "Error validating object", e);
		}

		Image image = null;
		switch (ei.getServerType()) {
		case SMGR:
		case CE:
			image = images.get(new RGB(r, g, 0));
			if (image == null) {
				image = new Image(null, 16, 16);
				GC gc = new GC(image);
				Color color = new Color(null, r, g, 0);
				gc.setBackground(color);
				gc.fillOval(0, 0, 16, 16);
				// The GC and Color are released right after drawing because only the Image is
				// kept.
				gc.dispose();
				color.dispose();
				images.put(new RGB(r, g, 0), image);
			}
			break;
		case CLUSTER:
			// Clusters are always green and use the same cache key as validated SMGR and CE nodes,
			// so all of them share one image.
			image = images.get(new RGB(0, 255, 0));
			if (image == null) {
				image = new Image(null, 16, 16);
				GC gc = new GC(image);
				Color color = new Color(null, 0, 255, 0);
				gc.setBackground(color);
				gc.fillOval(0, 0, 16, 16);
				gc.dispose();
				color.dispose();
				images.put(new RGB(0, 255, 0), image);
			}
			break;
		}
		return image;
	}

	@Override
	public String getText(Object element) {
		ServerTreeView.Node treeNode = (ServerTreeView.Node) element;
		ElementInfo ei = treeNode.getElementInfo();
		switch (ei.getServerType()) {
		case SMGR:
			return "SMGR (" + ei.getIp() + ")";
		case CE:
			return ei.getName() + " (" + ei.getIp() + ")";
		case CLUSTER:
			return ei.getName() != null ? ei.getName() : ei.getIp();
		}
		return ei.getIp();
	}

	@Override
	public void dispose() {
		// Clearing after disposal keeps a second dispose call from disposing the same images
		// again.
		for (Image image : images.values()) {
			image.dispose();
		}
		images.clear();
	}

}
