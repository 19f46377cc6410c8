package com.melnevo.index.configuration;

import org.solmerio.engine.index.configuration.AnalysisContributorBase;

/**
 * Contributes the analysis configurations that do not belong to a single analysis tool; each project gets all of
 * them, and their options decide what they analyze.
 */
public class AnalysisContributor extends AnalysisContributorBase {

	/** Constructor */
	public AnalysisContributor() {
		// Each entry is a factory. A configuration added here is contributed to every project.
		registerContributor(CoreConfiguration::new);
		registerContributor(ChecksConfiguration::new);
		registerContributor(NamingConventionConfiguration::new);
		registerContributor(InconsistentCloneChangeAlertConfiguration::new);
		registerContributor(ArchitectureAnalysisConfiguration::new);
		registerContributor(DataflowAnalysisConfiguration::new);
		registerContributor(ReviewAnalysisConfiguration::new);
		registerContributor(TestCoverageConfiguration::new);
		registerContributor(TestSupportConfiguration::new);
		registerContributor(TestGapConfiguration::new);
	}
}
