// Stand-in for the host engine's org.solmerio.engine.commons.findings.StatementPathElement (not part of this program): only the members this program calls.
package org.solmerio.engine.commons.findings;

/** Stand-in for the engine's StatementPathElement. */
public class StatementPathElement {
}
