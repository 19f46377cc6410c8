// Stand-in for the host engine's org.solmerio.engine.index.configuration.analyses.CloningConfiguration (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.analyses;

import org.solmerio.engine.index.code_clones.CloneSynchronizer;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;

/** Configures the clone detection: the {@link CloneSynchronizer} trigger. */
public class CloningConfiguration extends AnalysisConfigurationBase {

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createTrigger(new TriggerBuilder(CloneSynchronizer.class, ETriggerConcurrency.PARALLEL));
	}
}
