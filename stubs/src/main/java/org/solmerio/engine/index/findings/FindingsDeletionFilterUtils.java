// Stand-in for the host engine's org.solmerio.engine.index.findings.FindingsDeletionFilterUtils (not part of this program): only the members this program calls.
package org.solmerio.engine.index.findings;

/** Stand-in for the engine's FindingsDeletionFilterUtils. */
public class FindingsDeletionFilterUtils {
}
