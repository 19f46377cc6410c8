// Stand-in for the host engine's org.solmerio.engine.commons.findings.DetachedFinding (not part of this program): only the members this program calls.
package org.solmerio.engine.commons.findings;

/** Stand-in for the engine's DetachedFinding. */
public class DetachedFinding {
}
