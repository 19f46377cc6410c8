package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.ToolConfigurationBase;
import com.melnevo.index.configuration.tools.message.RuleBasedMessageManagerBase;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.EnumSet;

import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;

/**
 * Convenience base class for {@link ToolConfigurationBase} implementations that have one description per
 * rule, but do not use the generic mechanisms, as they differ from the default implementation.
 * This implementation assumes that the {@link ToolConfigurationBase} - specific behavior is encoded
 * in a specialization of {@link RuleBasedMessageManagerBase}.
 */
public abstract class RuleBasedToolConfigurationBase extends ToolConfigurationBase {

	private final RuleBasedMessageManagerBase messageManager;

	/**
	 * Constructor.
	 *
	 * @param messageManager       message manager providing the rules
	 * @param tool                 tool
	 * @param analysisGroupSuffix  suffix of this tools analysis group.
	 */
	protected RuleBasedToolConfigurationBase(RuleBasedMessageManagerBase messageManager, EAnalysisTool tool,
											 String analysisGroupSuffix) {
		// The message manager is dereferenced before the field is set, so a null manager fails
		// here with a NullPointerException.
		super(tool, messageManager.getFindingCategoryName(), analysisGroupSuffix);
		this.messageManager = messageManager;
		// Findings are registered in the constructor, so subclasses must not depend on their own
		// fields in getSupportedLanguage, as those are not yet initialized at this point.
		registerFindings();
	}

	/**
	 * Registers one {@link FindingDescriptor} per rule.
	 */
	private void registerFindings() {
		for (Rule rule : messageManager.getRules()) {
			FindingDescriptor finding = createFindingDescriptorFor(rule);
			// The analysis group name from the manager is passed through getGroup, which turns it
			// into this tool's group.
			String group = getGroup(messageManager.getAnalysisGroupNameFor(rule));
			registerFinding(finding, group, messageManager.getFindingsGroupNameFor(rule));
		}
	}

	/**
	 * Each descriptor supports exactly one language, taken from getSupportedLanguage, and uses the
	 * rule's description text as is.
	 */
	private FindingDescriptor createFindingDescriptorFor(Rule rule) {
		return new FindingDescriptor(
				RuleBasedMessageManagerBase.getFindingsDescriptorNameFor(rule),
				tool,
				EnumSet.of(getSupportedLanguage(rule)),
				messageManager.getFindingEnablementFor(rule),
				rule.description
		);
	}

	/**
	 * Must return a non-null language, since EnumSet.of rejects null.
	 */
	protected abstract ELanguage getSupportedLanguage(Rule rule);

}
