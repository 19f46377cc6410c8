// Stand-in for the host engine's org.solmerio.engine.index.resource.ReportContentIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.resource;

/** Stand-in for the engine's ReportContentIndex. */
public class ReportContentIndex {

	/** ReportContent of ReportContentIndex. */
	public static class ReportContent {
	}
}
