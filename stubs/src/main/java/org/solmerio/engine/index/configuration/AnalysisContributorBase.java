// Stand-in for the host engine's org.solmerio.engine.index.configuration.AnalysisContributorBase (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Contributes analysis configurations: each is registered with a factory, either for an analysis tool (created only if
 * the tool is used) or without tool (always created).
 */
public abstract class AnalysisContributorBase {

	/** Creates an analysis configuration. */
	@FunctionalInterface
	public interface IAnalysisConfigurationFactory {

		/** Creates the configuration. */
		AnalysisConfigurationBase create() throws ProjectConfigurationException;
	}

	/** The global storage system of the configurations being created (factories may use it). */
	protected GlobalStorageSystem globalStorageSystem;

	/** The factories and their tools ({@code null} for configurations without tool). */
	private final PairList<IAnalysisConfigurationFactory, EAnalysisTool> factories = new PairList<>();

	/** Registers a configuration that is created when the tool is used. */
	protected void registerContributor(IAnalysisConfigurationFactory factory, EAnalysisTool tool) {
		factories.add(factory, tool);
	}

	/** Registers a configuration that is always created. */
	protected void registerContributor(IAnalysisConfigurationFactory factory) {
		factories.add(factory, null);
	}

	/** Creates the configurations without tool and those of the used tools. */
	public synchronized List<AnalysisConfigurationBase> createConfigurations(Collection<EAnalysisTool> tools,
			GlobalStorageSystem globalStorageSystem) throws ProjectConfigurationException {
		this.globalStorageSystem = globalStorageSystem;
		List<AnalysisConfigurationBase> result = new ArrayList<>();
		for (int i = 0; i < factories.size(); i++) {
			EAnalysisTool tool = factories.getSecond(i);
			if (tool == null || tools.contains(tool)) {
				result.add(factories.getFirst(i).create());
			}
		}
		return result;
	}
}
