// Stand-in for the host engine's org.solmerio.engine.index.baseline.BaselineInfo (not part of this program): only the members this program calls.
package org.solmerio.engine.index.baseline;

/** Stand-in for the engine's BaselineInfo. */
public class BaselineInfo {
}
