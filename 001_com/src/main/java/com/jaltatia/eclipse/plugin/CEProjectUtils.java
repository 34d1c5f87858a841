/*
 * Scans a project folder for the first child directory whose name contains "-svar" and builds a
 * CEProjectModel from it. The model gets the name before "-svar", the version from that module's
 * pom, the first svar file in target, the first properties.xml and alarms.xml found by a
 * depth-first search that skips target folders, and the elements currently checked in the server
 * tree. getSelectedCEProject does the same for the IDE's current project.
 */
package com.jaltatia.eclipse.plugin;

import com.jaltatia.eclipse.plugin.model.ElementInfo;
import com.jaltatia.eclipse.plugin.model.TreeLoader;
import com.jaltatia.eclipse.plugin.operation.CEOperation;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.w3c.dom.Document;

/**
 * Reads a service project: a Maven project with a "<name>-svar" module whose build leaves
 * "target/*.svar"; the version is the svar module's (or its parent's) Maven version.
 */
public class CEProjectUtils {

	/** Null when the folder holds no "-svar" module. */
	public static CEProjectModel evaluateAsCEProject(File projectDir) {
		File[] children = projectDir.listFiles();
		// listFiles gives null when the path is not a directory or cannot be read.
		if (children == null)
			return null;
		for (File svarDir : children) {
			// The listing order is not specified, and "contains" also accepts names such as
			// "x-svar-old", so with several candidates the first one listed wins.
			if (!svarDir.isDirectory() || !svarDir.getName().contains("-svar"))
				continue;
			CEProjectModel cep = new CEProjectModel();
			// "billing-svar" gives "billing"; the name is cut at the first "-svar".
			cep.setServiceName(svarDir.getName().substring(0, svarDir.getName().indexOf("-svar")));
			cep.setServiceVersion(readVersion(new File(svarDir, "pom.xml")));
			File[] built = new File(svarDir, "target").listFiles((d, n) -> n.endsWith(".svar"));
			// "" rather than null when no svar has been built.
			cep.setAbsolutePathToSvar(built != null && built.length > 0 ? built[0].getAbsolutePath() : "");
			cep.setAbsolutePathToProperties(find(svarDir, "properties.xml"));
			cep.setAbsolutePathToAlarms(find(svarDir, "alarms.xml"));
			setAssociatedElements(cep);
			return cep;
		}
		return null;
	}

	private static String readVersion(File pom) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(pom);
			XPath xp = XPathFactory.newInstance().newXPath();
			String version = xp.evaluate("/project/version", doc);
			// Maven inherits the version from the parent when the module has none; evaluate
			// returns "" for an absent element.
			return version.isEmpty() ? xp.evaluate("/project/parent/version", doc) : version;
		} catch (Exception e) {
			Activator.log(IStatus.ERROR, IStatus.OK, "Error reading " + pom, e);
			// A null version makes getFullServiceName end in "-null".
			return null;
		}
	}

	private static String find(File dir, String suffix) {
		File[] files = dir.listFiles();
		if (files != null)
			for (File f : files) {
				// Build output under target is never searched; the first match found depth-first
				// wins, and a name only has to end with the suffix, so "my-alarms.xml" also
				// counts.
				if (f.isDirectory() && !f.getName().equals("target")) {
					String found = find(f, suffix);
					if (found != null)
						return found;
				} else if (f.getName().endsWith(suffix))
					return f.getAbsolutePath();
			}
		return null;
	}

	/** The System Managers checked in the server tree, with their checked clusters and nodes. */
	public static void setAssociatedElements(CEProjectModel cep) {
		// Reads the TreeLoader's current selection, so check changes must be saved before this
		// call.
		cep.setAssociatedElements(TreeLoader.getInstance().getSelectedNodesAsElement());
	}

	public static Map<String, ElementInfo> getElementsIPMap(Collection<ElementInfo> elements) {
		Map<String, ElementInfo> map = new HashMap<String, ElementInfo>();
		for (ElementInfo ei : elements)
			map.put(ei.getIp(), ei);
		return map;
	}

	public static String getSelectedPomFile(File projectDir) {
		// The path is returned whether or not the file exists.
		return new File(projectDir, "pom.xml").getAbsolutePath();
	}

	public static CEProjectModel getSelectedCEProject() {
		IProject project = PluginUtilities.getInstance().getCurrentProject();
		return project == null ? null : evaluateAsCEProject(project.getLocation().toFile());
	}

	public static void failOnInvalidProject() {
		CEOperation.openErrorDialog("Invalid Project",
				"Please select a Jaltatia Breeze\u00ae service project (one with a '-svar' module).");
	}
}
