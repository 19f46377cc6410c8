package com.melnevo.index.external.input;

import com.melnevo.index.simulink.tracing.SimulinkSourceFileMapper;

import java.util.List;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.index.resource.SimulinkModelInfoIndex;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Class for mapping the locations of findings in Simulink models to Simulink
 * locations (with the help of the elements in {@link SimulinkModelInfoIndex}).
 */
public class SimulinkFindingLocationAdjuster {

	private final SimulinkModelInfoIndex simulinkModelInfoIndex;

	/** Constructor. */
	public SimulinkFindingLocationAdjuster(SimulinkModelInfoIndex simulinkModelInfoIndex) {
		this.simulinkModelInfoIndex = simulinkModelInfoIndex;

	}

	/**
	 * Changes the location of each finding that is in a Simulink model from code
	 * location to Simulink location
	 * 
	 * @param detachedFindings list of findings where the location should be
	 *                         changed. All findings must be part of the same file
	 */
	public List<DetachedFinding> correctSimulinkLocations(List<DetachedFinding> detachedFindings) {

		// An empty list is returned as it is, since there is no first finding to read the path
		// from.
		if (detachedFindings.isEmpty()) {
			return detachedFindings;
		}

		// Only the first finding's path is checked; this depends on the rule that all findings
		// belong to the same file.
		String path = detachedFindings.get(0).getLocation().getUniformPath();

		// skip all paths that are not Simulink model paths
		if (!SimulinkUtils.isSimulinkModelPath(path)) {
			return detachedFindings;
		}

		// The findings are changed in place and the same list is returned. Findings without a
		// qualified-name location keep their location.
		for (DetachedFinding finding : detachedFindings) {
			if (finding.getLocation() instanceof QualifiedNameLocation) {
				finding.setLocation(SimulinkSourceFileMapper.correctSimulinkLocation(
						(QualifiedNameLocation) finding.getLocation(), simulinkModelInfoIndex));
			}
		}

		return detachedFindings;
	}

}
