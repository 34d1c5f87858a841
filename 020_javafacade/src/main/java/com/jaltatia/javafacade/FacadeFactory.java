/*
 * Single entry point for the four facades; INSTANCE is filled from FacadeFactoryImpl.instance()
 * when this interface is initialized.
 */
package com.jaltatia.javafacade;

import com.jaltatia.javafacade.impl.FacadeFactoryImpl;

public interface FacadeFactory {
    public static final FacadeFactory INSTANCE = FacadeFactoryImpl.instance();

    public DateFacade getDateFacade();
    public FileFacade getFileFacade();
    public SystemFacade getSystemFacade();
    public ThreadFacade getThreadFacade();
}
