package com.jaltatia.collaboration.service;

/**
 * The interface is used to define a method to initialise and destroy service in a different way
 * to the @PostConstruct and @PreDestroy interfaces.
 * 
 * Use the {@link TheServiceLifeCycle} annotation on your implementation class 
 * when implementing this interface.
 *
 */
public interface ServiceLifeCycle {

    /**
     * The SCP will call it after the service is securely instantiated
     */
    public void init();
    
    /**
     * The SCP will call it when the service gets removed from hosting node
     */
    public void destroy();
    
}
