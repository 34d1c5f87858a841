/*
 * Adapts a CETask to Callable so an executor can run it and return its status string.
 */
package com.jaltatia.eclipse.plugin.operation;

import java.util.concurrent.Callable;

public class CETaskExecutor implements Callable<String> {
	private CETask ceTask;
	
	public CETaskExecutor(CETask ceTask){
		this.ceTask = ceTask;
	}
	@Override
	public String call() throws Exception {
		return ceTask.execute();
	}
	
}
