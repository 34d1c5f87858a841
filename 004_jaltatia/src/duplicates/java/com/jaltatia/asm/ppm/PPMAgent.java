package com.jaltatia.asm.ppm;

/**
 * Local agent contract; PPMAgentFactory finds its implementation through a JNDI lookup.
 */
public interface PPMAgent {
    
    /**
     * Execute a PPM audit.
     * @param postFPReboot boolean - audit mode flag passed by the caller.
     */
    public void executeAudit(boolean postFPReboot);

    /**
     * Passes a {@link PPMNotification} to the agent.
     * @param notification {@link PPMNotification}
     */
    public void ppmNotify(PPMNotification notification);

}
