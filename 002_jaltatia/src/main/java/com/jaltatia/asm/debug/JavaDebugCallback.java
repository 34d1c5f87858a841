/*
 * Declares a callback that resolves a Class from a class name.
 */
package com.jaltatia.asm.debug;

public interface JavaDebugCallback {

  /**
   * Signals an unresolvable name with ClassNotFoundException.
   */
  Class<?> loadClass(String clzName) throws ClassNotFoundException ;
}
