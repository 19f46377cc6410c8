/*
 * Singleton for SonarLint C# rules whose mappings TSV is loaded relative to
 * SonarLintCsConfiguration, reporting sonarlint as its finding category name.
 */
package com.melnevo.index.configuration.tools.message;

import com.melnevo.index.configuration.tools.SonarLintCsConfiguration;

import org.solmerio.lib.commons.resources.Resource;

/** Message manager for SonarLint C#. */
public class SonarLintCsMessageManager extends TsvMessageManagerBase {

	private static SonarLintCsMessageManager instance;

	private SonarLintCsMessageManager() {
		super(Resource.of(SonarLintCsConfiguration.class, SonarLintCsConfiguration.SONARLINT_CS_MAPPINGS_TSV));
	}

	@Override
	public String getFindingCategoryName() {
		return "sonarlint";
	}

	/**
	 * Returns the singleton instance of this class.
	 */
	public synchronized static SonarLintCsMessageManager getInstance() {
		// Synchronized lazy creation, so the TSV is read only on the first call.
		if (instance == null) {
			instance = new SonarLintCsMessageManager();
		}
		return instance;
	}

}
