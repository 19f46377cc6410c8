// Stand-in for the host engine's org.solmerio.engine.index.core.LogIndexBase (not part of this program): only the members this program calls.
package org.solmerio.engine.index.core;

/** Stand-in for the engine's LogIndexBase. */
public abstract class LogIndexBase {
}
