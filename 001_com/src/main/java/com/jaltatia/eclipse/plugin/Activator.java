/*
 * Holds the started plug-in in a static field between start and stop, and sends log calls to the
 * platform log under PLUGIN_ID while it runs, otherwise to the console.
 */
package com.jaltatia.eclipse.plugin;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Bundle activator. Outside OSGi getDefault() is null and log() writes to the standard streams.
 */
public class Activator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.jaltatia.eclipse.plugin";

	private static Activator plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Set only after super.start, so getDefault never hands out a plug-in that is not started.
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop, so logging during shutdown falls back to the console.
		plugin = null;
		super.stop(context);
	}

	public static Activator getDefault() {
		return plugin;
	}

	public static void log(int severity, String message) {
		log(severity, IStatus.OK, message, null);
	}

	public static void log(int severity, int code, String message, Throwable t) {
		if (plugin != null) {
			plugin.getLog().log(new Status(severity, PLUGIN_ID, code, message, t));
		} else {
			(severity == IStatus.ERROR ? System.err : System.out).println(message);
			if (t != null)
				t.printStackTrace();
		}
	}
}
