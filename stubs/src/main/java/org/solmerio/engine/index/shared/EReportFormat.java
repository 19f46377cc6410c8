// Stand-in for the host engine's org.solmerio.engine.index.shared.EReportFormat (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared;

/** Stand-in for the engine's EReportFormat. */
public enum EReportFormat {
}
