// Stand-in for the host engine's org.solmerio.engine.commons.findings.location.ElementLocation (not part of this program): only the members this program calls.
package org.solmerio.engine.commons.findings.location;

/** Stand-in for the engine's ElementLocation. */
public class ElementLocation {
}
