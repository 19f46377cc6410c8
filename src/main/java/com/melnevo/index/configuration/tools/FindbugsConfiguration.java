/*
 * Configures FindBugs findings from a check mapping table, taking rule descriptions from
 * FindbugsMessageManager instead of a description folder.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.ToolConfigurationBase;
import com.melnevo.index.report.findbugs.FindbugsMessageManager;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Configuration for the FindBugs tool. */
public class FindbugsConfiguration extends ToolConfigurationBase {

	/**
	 * Constructor.
	 */
	public FindbugsConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.FINDBUGS, "FindBugs", null, "findbugs/check-mappings.tsv", "");
	}

	@Override
	protected String getDescription(String ruleId, String descriptionPath) {
		// The constructor passes a null description path, and this method relies on that.
		CCSMAssert.isTrue(descriptionPath == null, "descriptionPath is expected to be null!");

		try {
			FindbugsMessageManager findbugsMessageManager = FindbugsMessageManager.getInstance();
			// The rule id is treated as a short description and mapped to its bug type, whose
			// detailed description is returned. A SolmeRioException becomes an AssertionError.
			return findbugsMessageManager
					.getDetailedDescription(findbugsMessageManager.getTypeForShortDescription(ruleId));
		} catch (SolmeRioException e) {
			throw new AssertionError(e);
		}
	}
}
