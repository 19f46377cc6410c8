// Stand-in for the host engine's org.solmerio.engine.index.dependencies.abap.AbapThirdPartyPathsSynchronizer (not part of this program): a plain analysis step that finds nothing to do, since the engine's parser it needs is not rebuilt.
package org.solmerio.engine.index.dependencies.abap;

import org.solmerio.engine.index.core.step.AnalysisStepBase;

/**
 * Stand-in for the engine's AbapThirdPartyPathsSynchronizer, which finds the paths of third-party ABAP code from the
 * parsed files: the engine's parser is not rebuilt here, so the step finds nothing to do.
 */
public class AbapThirdPartyPathsSynchronizer extends AnalysisStepBase {

	@Override
	public void execute() {
		// nothing to do without the engine's parser
	}
}
