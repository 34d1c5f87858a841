package com.jaltatia.asm.datamgr.ondemand;

/**
 * Lazy Initialize Singleton pattern for DAOThreadLocalStorageData,
 * So that the DAOThreadLocalStorageData uses only one place to get,
 * is much convient for user. 
 */
public class DAOThreadLocalStorage {
    /**
     * Each thread gets its own data, built on its first get() and kept for the life of that
     * thread.
     */
    private ThreadLocal<DAOThreadLocalStorageData> storage =
                new ThreadLocal<DAOThreadLocalStorageData>() {
                    protected DAOThreadLocalStorageData initialValue() {
                                return new
                                    DAOThreadLocalStorageData();
                    }
                };

    /**
     * Volatile, so the double-checked creation below never hands another thread a partly built
     * instance.
     */
    private static volatile DAOThreadLocalStorage instance = null;

    public DAOThreadLocalStorageData get() {
        return storage.get();
    }

    private static Object mutex = new Object();

    public static DAOThreadLocalStorage getInstance() {
        if (instance == null) {
            synchronized (mutex) {
                if (instance == null) {
                    instance = new DAOThreadLocalStorage();
                   }
               }
        }
        return instance;
    }
}
