package com.melnevo.index.report.roslyn;

import com.melnevo.index.configuration.tools.message.ExternalAnalysisToolMessageManager;
import com.melnevo.index.configuration.tools.message.FxCopMessageManager;
import com.melnevo.index.configuration.tools.message.IMessageManager;
import com.melnevo.index.configuration.tools.message.SonarLintCsMessageManager;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;

/**
 * Finds the message manager that knows a rule of a Roslyn report: the rules of FxCop, SonarLint C# and the custom
 * external finding types are tried in this order.
 */
public class RoslynMessageManagerProvider {

	/** The managers of the tools with fixed rules. */
	private final List<IMessageManager> toolMessageManagers;

	/** Constructor. */
	public RoslynMessageManagerProvider() throws ProjectConfigurationException {
		// FxCop is asked before SonarLint C#, so a rule both know resolves to FxCop.
		toolMessageManagers = List.of(FxCopMessageManager.getInstance(), SonarLintCsMessageManager.getInstance());
	}

	/** Returns the message manager that knows the rule, {@code null} if none does. */
	public IMessageManager getMessageManger(String ruleId,
			ExternalFindingsGroupDescriptionIndex externalFindingsGroupDescriptionIndex) throws SolmeRioException {
		// The first manager that knows the rule wins; the custom types are only asked after both
		// fixed tools.
		for (IMessageManager messageManager : toolMessageManagers) {
			if (messageManager.hasRule(ruleId)) {
				return messageManager;
			}
		}
		// Without the description index only the fixed tool rules can be found.
		if (externalFindingsGroupDescriptionIndex == null) {
			return null;
		}
		// Built from the custom descriptions currently in the index, so custom finding types added
		// later are found by later calls.
		ExternalAnalysisToolMessageManager customManager = ExternalAnalysisToolMessageManager.getInstance(
				EAnalysisTool.CUSTOM, externalFindingsGroupDescriptionIndex.getDescriptions(EAnalysisTool.CUSTOM));
		if (customManager.hasRule(ruleId)) {
			return customManager;
		}
		return null;
	}
}
