// Stand-in for the host engine's org.solmerio.engine.dotnet.ProcessExecutorBase (not part of this program): only the members this program calls.
package org.solmerio.engine.dotnet;

/** Stand-in for the engine's ProcessExecutorBase. */
public abstract class ProcessExecutorBase {
}
