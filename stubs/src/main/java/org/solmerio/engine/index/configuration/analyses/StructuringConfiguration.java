// Stand-in for the host engine's org.solmerio.engine.index.configuration.analyses.StructuringConfiguration (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.analyses;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;

/**
 * Configures the analyses of the code structure (methods, blocks). The structure analyses are part of the engine and
 * not of this stand-in, so no triggers are added.
 */
public class StructuringConfiguration extends AnalysisConfigurationBase {

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// the structure analyses are not part of this stand-in
	}
}
