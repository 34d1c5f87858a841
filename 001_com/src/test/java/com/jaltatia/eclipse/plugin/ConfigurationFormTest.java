/*
 * Drives the SWT forms with a real Display, clicking their buttons through notifyListeners and
 * reading ceconf.properties in the Host workspace afterwards. The tests share that file and
 * PropertyWindowEditor's static state, so each one restores what it changes. The last test opens
 * the Add SMGR window without blocking and checks that both buttons fit inside it.
 */
package com.jaltatia.eclipse.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/** The Maven options form of the server view saves to ceconf.properties; the Add/Edit SMGR window shows its whole form (needs an X display, e.g. Xvfb). */
class ConfigurationFormTest {

	@Test
	void saveWritesTheWorkspaceConfiguration() throws Exception {
		// A System Manager with a checked cluster is put in the tree before the form is built.
		Host.addSystemManagerAndCheckCluster();
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		// A one-element array, so the anonymous callback can store the value it receives.
		Properties[] saved = new Properties[1];
		try {
			Composite form = (Composite) PropertyWindowEditor.createPropertyContent(shell, new ButtonCallbackAdapter(shell) {
				public void onUpdate(Properties props) {
					saved[0] = props;
				}
			});
			((Text) find(form, Text.class, null)).setText("-o,-U");
			// This fires the Save button's selection listeners without a real click.
			find(form, Button.class, "Save").notifyListeners(SWT.Selection, null);
		} finally {
			shell.dispose();
		}
		assertEquals("-o,-U", saved[0].getProperty("Maven Options"));
		Properties file = new Properties();
		file.load(Files.newInputStream(new File(Host.WORKSPACE, "ceconf.properties").toPath()));
		assertEquals("-o,-U", file.getProperty("Maven Options"));
		// Save writes the whole configuration, so keys the test never touched, such as the log
		// path, are in the file too.
		assertTrue(file.getProperty("Service Log File Path").endsWith("console.log"));
	}

	@Test
	void saveOnTheDefaultFormWritesTheEdit() throws Exception {
		Shell shell = new Shell(Display.getDefault());
		String old = PropertyWindowEditor.getMavenHome();
		try {
			PropertyWindowEditor.createPropertyContent(shell, new ButtonCallbackAdapter(shell)); // the status label Save writes to
			// On this form, the first Text found is the Maven Home field.
			Composite form = (Composite) PropertyWindowEditor.createPropertyContent(new CTabFolder(shell, SWT.NONE));
			((Text) find(form, Text.class, null)).setText("/opt/maven-edited");
			find(form, Button.class, "Save").notifyListeners(SWT.Selection, null);
			Properties file = new Properties();
			file.load(Files.newInputStream(new File(Host.WORKSPACE, "ceconf.properties").toPath()));
			assertEquals("/opt/maven-edited", file.getProperty("Maven Home Directory"));
		} finally {
			shell.dispose();
			// The old value is written back, so later tests see the original Maven home.
			PropertyWindowEditor.getServerConfProperties().setProperty("Maven Home Directory", old);
			PropertyWindowEditor.updateProperties();
		}
	}

	@Test
	void malformedConfigurationFileIsKept() throws Exception {
		Path conf = new File(Host.WORKSPACE, "ceconf.properties").toPath();
		// Read once first; the bytes saved here are restored in finally.
		PropertyWindowEditor.readProperties();
		byte[] saved = Files.readAllBytes(conf);
		try {
			Files.writeString(conf, "Maven Options=-o\nbroken=\\u00zz\n");
			PropertyWindowEditor.readProperties();
			assertEquals("Maven Options=-o\nbroken=\\u00zz\n", Files.readString(conf));
		} finally {
			Files.write(conf, saved);
			PropertyWindowEditor.readProperties();
		}
	}

	@Test
	void addSystemManagerWindowShowsSaveAndCancel() {
		// A null parent makes a top-level shell; 340×290 is the smallest size the window may have.
		CEDeploymentWindow window = new CEDeploymentWindow(null, null, 340, 290);
		window.setProps(new String[] { "System Manager IP", "User Name (CLI User)", "Password (CLI User)", "SSH Port" });
		// Not blocking, so the test goes on while the window is open.
		window.setBlockOnOpen(false);
		window.open();
		try {
			Shell shell = window.getShell();
			// Pending events are processed until none remain, so layout has run before the bounds
			// are read.
			while (shell.getDisplay().readAndDispatch())
				;
			for (String text : new String[] { "Save", "Cancel" }) {
				Control button = find(shell, Button.class, text);
				Rectangle r = shell.getDisplay().map(button.getParent(), shell, button.getBounds());
				// Each button's bottom-right pixel, mapped into shell coordinates, must lie in the
				// client area, which means the window grew enough to show it.
				assertTrue(shell.getClientArea().contains(r.x + r.width - 1, r.y + r.height - 1), text + " " + r + " in " + shell.getClientArea());
			}
			assertTrue(shell.getSize().x >= 340 && shell.getSize().y >= 290);
		} finally {
			window.close();
		}
	}

	/**
	 * Depth-first search; when text is given the match is cast to Button, so a text is passed only
	 * when looking for buttons.
	 */
	private static Control find(Composite parent, Class<?> type, String text) {
		for (Control c : parent.getChildren()) {
			if (type.isInstance(c) && (text == null || text.equals(((Button) c).getText())))
				return c;
			if (c instanceof Composite) {
				Control found = find((Composite) c, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
