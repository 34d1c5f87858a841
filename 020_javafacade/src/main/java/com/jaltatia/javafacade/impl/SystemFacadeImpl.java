/*
 * Implements SystemFacade by passing each call straight to java.lang.System.
 */
package com.jaltatia.javafacade.impl;

import com.jaltatia.javafacade.SystemFacade;

import java.io.PrintStream;

public class SystemFacadeImpl implements SystemFacade {
    protected SystemFacadeImpl() {}

    @Override
    public void exit(int reasonCode) {
        // System.exit ends the JVM and does not return normally.
        System.exit(reasonCode);
    }

    @Override
    public PrintStream getStandardOut() {
        return System.out;
    }

    @Override
    public PrintStream getStandardErr() {
        return System.err;
    }

    @Override
    public String getProperty(String key) {
        // Returns null when no property is set for the key.
        return System.getProperty(key);
    }
}
