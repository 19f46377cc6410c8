// Stand-in for the host engine's org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultMultiFileRangeCoverage (not part of this program): only the members this program calls.
package org.solmerio.engine.service.shared.data.external_analysis;

/** Stand-in for the engine's ExternalAnalysisResultMultiFileRangeCoverage. */
public class ExternalAnalysisResultMultiFileRangeCoverage {
}
