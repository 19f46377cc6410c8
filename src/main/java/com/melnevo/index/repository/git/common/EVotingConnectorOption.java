/*
 * Names the three merge request integrations (findings, test gaps, commit alerts) and ties each to
 * the option name that VoteSupportingGitRepositoryConnectorDescriptorBase uses for it in connector
 * configurations.
 */
package com.melnevo.index.repository.git.common;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

@ExportToTypeScript
public enum EVotingConnectorOption {
	FINDINGS_INTEGRATION_OPTION(VoteSupportingGitRepositoryConnectorDescriptorBase.ENABLE_FINDINGS_INTEGRATION_OPTION_NAME),
	TEST_GAP_INTEGRATION_OPTION(VoteSupportingGitRepositoryConnectorDescriptorBase.ENABLE_TEST_GAP_INTEGRATION_OPTION_NAME),
	COMMIT_ALERTS_INTEGRATION_OPTION(VoteSupportingGitRepositoryConnectorDescriptorBase.ENABLE_COMMIT_ALERTS_INTEGRATION_OPTION_NAME);

	private final String optionName;

	EVotingConnectorOption(String optionName) {
		this.optionName = optionName;
	}

	/**
	 * Returns that descriptor constant, so renaming an option there changes this value too.
	 */
	public String getOptionName() {
		return optionName;
	}
}
