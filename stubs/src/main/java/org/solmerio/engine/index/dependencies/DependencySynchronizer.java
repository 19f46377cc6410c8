// Stand-in for the host engine's org.solmerio.engine.index.dependencies.DependencySynchronizer (not part of this program): a plain analysis step that finds nothing to do, since the engine's parser it needs is not rebuilt.
package org.solmerio.engine.index.dependencies;

import org.solmerio.engine.index.core.step.AnalysisStepBase;

/**
 * Stand-in for the engine's DependencySynchronizer, which builds the dependencies between the files from the parsed
 * files: the engine's parser is not rebuilt here, so the step finds nothing to do.
 */
public class DependencySynchronizer extends AnalysisStepBase {

	@Override
	public void execute() {
		// nothing to do without the engine's parser
	}
}
