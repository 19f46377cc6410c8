/*
 * Builds one Python finding per Mypy rule from the singleton message manager. The rule's error
 * name serves as both descriptor name and description, and the rule supplies the default
 * enablement. Every finding goes into the analysis group derived from "Mypy", filed under the
 * findings group mapped from the rule's error code.
 */
package com.melnevo.index.configuration.tools;

import com.google.common.collect.Sets;
import com.melnevo.index.configuration.ToolConfigurationBase;
import com.melnevo.index.configuration.tools.message.MypyMessageManager;

import eu.cqse.check.framework.scanner.ELanguage;

import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Analysis tool configuration for Mypy. */
public class MypyConfiguration extends ToolConfigurationBase {

	/** Constructor. */
	public MypyConfiguration() {
		super(EAnalysisTool.MYPY, "Mypy", "Python");

		MypyMessageManager messageManager = MypyMessageManager.getInstance();
		for (MypyMessageManager.MypyRule mypyRule : messageManager.getMypyRules()) {
			String findingsGroupName = messageManager.getFindingsGroupNameFor(mypyRule.errorCode);
			// A rule whose error code has no findings group mapping fails this assertion.
			CCSMAssert.isNotNull(findingsGroupName);
			FindingDescriptor descriptor = new FindingDescriptor(
					mypyRule.errorName, EAnalysisTool.MYPY, Sets.newHashSet(ELanguage.PYTHON),
					mypyRule.defaultEnablement, mypyRule.errorName);
			// Yields the same group for every rule, since the input is constant.
			String analysisGroupName = getGroup("Mypy");
			registerFinding(descriptor, analysisGroupName, findingsGroupName);
		}
	}
}
