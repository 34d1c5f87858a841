package com.jaltatia.ustore.client;

import com.jaltatia.asm.core.CustomClassLoader;

import java.net.URL;

/**
 * Wrapper to ensure each set of UserStoreClient jars are loaded into its own classloader.
 */
public class UserStoreClientClassLoader extends CustomClassLoader {
    /**
     * Constructor
     * @param urls 
     * @param parent parent classloader
     */
    public UserStoreClientClassLoader(URL[] urls, ClassLoader parent) {
        // Delegation and lookup order are those of CustomClassLoader; the parent is passed through
        // unchanged.
        super(urls, parent);
    }
}
