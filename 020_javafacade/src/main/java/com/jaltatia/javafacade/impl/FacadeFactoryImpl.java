/*
 * Holds one shared instance of each facade implementation and one factory instance, all created
 * when the class is initialized. Each getter returns the same shared object on every call, and
 * FacadeFactory.INSTANCE is obtained from instance().
 */
package com.jaltatia.javafacade.impl;

import com.jaltatia.javafacade.DateFacade;
import com.jaltatia.javafacade.FacadeFactory;
import com.jaltatia.javafacade.FileFacade;
import com.jaltatia.javafacade.SystemFacade;
import com.jaltatia.javafacade.ThreadFacade;

public class FacadeFactoryImpl implements FacadeFactory {
    private static final DateFacade dateDelegate = new DateFacadeImpl();
    private static final FileFacade fileDelegate = new FileFacadeImpl();
    private static final SystemFacade systemDelegate = new SystemFacadeImpl();
    private static final ThreadFacade threadDelegate = new ThreadFacadeImpl();
    /**
     * Static fields are initialized in textual order, so the delegates exist before the factory;
     * the getters read them only when called.
     */
    private static final FacadeFactoryImpl instance = new FacadeFactoryImpl();

    private FacadeFactoryImpl() {}

    public static FacadeFactoryImpl instance() {
        return instance;
    }

    @Override
    public DateFacade getDateFacade() {
        return dateDelegate;
    }

    @Override
    public FileFacade getFileFacade() {
        return fileDelegate;
    }

    @Override
    public SystemFacade getSystemFacade() {
        return systemDelegate;
    }

    @Override
    public ThreadFacade getThreadFacade() {
        return threadDelegate;
    }
}
