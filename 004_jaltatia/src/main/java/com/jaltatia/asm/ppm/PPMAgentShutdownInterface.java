/*
 * An empty interface that declares no methods, so implementing it requires nothing.
 */
package com.jaltatia.asm.ppm;

public interface PPMAgentShutdownInterface {

}
