/*
 * A unit of work returning a status string, with success and failure constants.
 */
package com.jaltatia.eclipse.plugin.operation;

public interface CETask {
	String STATUS_SUCCESS = "Success";
	String STATUS_FAILURE = "Failure";
	String execute();
}
