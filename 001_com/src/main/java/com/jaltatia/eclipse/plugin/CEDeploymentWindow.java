/*
 * Builds a window with one tab that holds PropertyWindowEditor's form for the given labels and
 * defaults. The setters must run before the window opens, because createContents reads those
 * fields. An inner callback passes Save on to the caller's callback; on Cancel it closes the
 * window first and then notifies the caller. The window is opened through PluginUtilities.
 */
package com.jaltatia.eclipse.plugin;

import java.util.Properties;

import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Modal form of labelled fields; Save hands the values, keyed by label, to the update callback,
 * Cancel closes the window.
 */
public class CEDeploymentWindow extends ApplicationWindow {

	private final int width, height;
	private Properties defaults;
	private String[] props;
	private UpdateCallBack updateCallback;

	public CEDeploymentWindow(Shell parent, Object unused, int width, int height) {
		super(parent);
		this.width = width;
		this.height = height;
		// Without RESIZE the user cannot change the size, so getInitialSize alone fixes it;
		// APPLICATION_MODAL blocks input to the other windows.
		setShellStyle(SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
	}

	public void setDfaultValues(Properties defaults) {
		this.defaults = defaults;
	}

	public void setProps(String[] props) {
		this.props = props;
	}

	public void setUpdateCallback(UpdateCallBack updateCallback) {
		this.updateCallback = updateCallback;
	}

	public void run() {
		PluginUtilities.getInstance().openWindow(this);
	}

	/** width x height, taller when the form, laid out at that size, needs more height. */
	@Override
	protected Point getInitialSize() {
		// The shell is sized and laid out first so that the form has its real width; its preferred
		// height at that width is then compared with its current height.
		getShell().setSize(width, height);
		getShell().layout(true, true);
		// getContents is the folder returned by createContents, and item 0 is its only tab.
		Control form = ((CTabFolder) getContents()).getItem(0).getControl();
		int more = form.computeSize(form.getSize().x, SWT.DEFAULT, true).y - form.getSize().y;
		// Example: at 340×290, a form that needs 230 pixels but has 200 gives a window 320 tall; a
		// form that needs less leaves it at 290.
		return new Point(width, height + Math.max(0, more));
	}

	@Override
	protected Control createContents(Composite parent) {
		CTabFolder folder = new CTabFolder(parent, SWT.NONE);
		folder.setSize(width, height);
		CTabItem item = new CTabItem(folder, SWT.NONE);
		item.setText("Properties");
		item.setControl(PropertyWindowEditor.createPropertyContent(folder, props, new UpdateCallBack() {
			public void onUpdate(Properties props) {
				if (updateCallback != null)
					updateCallback.onUpdate(props);
			}

			public void onCancelOrClose() {
				// The window is closed before the caller hears of it.
				close();
				if (updateCallback != null)
					updateCallback.onCancelOrClose();
			}

			// This window has no Add SMGR action.
			public void onAddSMGR() {
			}
		}, defaults));
		folder.setSelection(item);
		return folder;
	}
}
