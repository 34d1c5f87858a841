/*
 * Gives anonymous subclasses the shell they need, for example to show a message in onUpdate.
 */
package com.jaltatia.eclipse.plugin;

import java.util.Properties;

import org.eclipse.swt.widgets.Shell;

/**
 * UpdateCallBack doing nothing; callers override what they need.
 */
public class ButtonCallbackAdapter implements UpdateCallBack {

	/**
	 * Protected so that overriding callbacks can use it as the parent of their dialogs.
	 */
	protected Shell shell;

	public ButtonCallbackAdapter(Shell shell) {
		this.shell = shell;
	}

	public void onUpdate(Properties props) {
	}

	public void onCancelOrClose() {
	}

	public void onAddSMGR() {
	}
}
