/*
 * Declares process-level operations: exiting, the standard output and error streams, and system
 * properties.
 */
package com.jaltatia.javafacade;

import java.io.PrintStream;

public interface SystemFacade {
    public void exit(int reasonCode);
    public PrintStream getStandardOut();
    public PrintStream getStandardErr();
    public String getProperty(String key);
}
