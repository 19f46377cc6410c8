// Stand-in for the host engine's org.solmerio.engine.dotnet.fxcop.FxCopReportReader (not part of this program): only the members this program calls.
package org.solmerio.engine.dotnet.fxcop;

/** Stand-in for the engine's FxCopReportReader. */
public class FxCopReportReader {
}
