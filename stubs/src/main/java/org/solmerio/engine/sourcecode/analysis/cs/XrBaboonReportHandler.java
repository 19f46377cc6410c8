// Stand-in for the host engine's org.solmerio.engine.sourcecode.analysis.cs.XrBaboonReportHandler (not part of this program): only the members this program calls.
package org.solmerio.engine.sourcecode.analysis.cs;

/** Stand-in for the engine's XrBaboonReportHandler. */
public class XrBaboonReportHandler {
}
