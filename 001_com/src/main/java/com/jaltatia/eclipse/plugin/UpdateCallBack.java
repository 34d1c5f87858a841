package com.jaltatia.eclipse.plugin;

import java.util.Properties;

/**
 * 
 * This is the callback interface for the properties page
 *
 */
public interface UpdateCallBack {
	
	/**
	 * Receives the entered field values keyed by their label text.
	 */
	void onUpdate(Properties props);
	void onCancelOrClose();
	void onAddSMGR();
}
