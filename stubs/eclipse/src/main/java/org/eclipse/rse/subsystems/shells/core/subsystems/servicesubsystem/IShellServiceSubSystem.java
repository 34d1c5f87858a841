/* Stand-in for the Eclipse RSE (Target Management) type of the same name; RSE is served by p2 only. */
package org.eclipse.rse.subsystems.shells.core.subsystems.servicesubsystem;

public interface IShellServiceSubSystem {
}
