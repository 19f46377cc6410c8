package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.ToolConfigurationBase;
import com.melnevo.index.configuration.tools.message.RuleBasedMessageManagerBase;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.EnumSet;

import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;

/**
 * Analysis tool configuration base class for analysis tools that can be configured with a
 * {@link RuleBasedMessageManagerBase}.
 */
public abstract class RuleBasedToolConfigurationBase extends ToolConfigurationBase {

	/** The manager for messages. */
	private final RuleBasedMessageManagerBase messageManager;

	protected RuleBasedToolConfigurationBase(RuleBasedMessageManagerBase messageManager,
											 EAnalysisTool tool, String analysisGroupSuffix) {
		// The finding category comes from the message manager, so the manager is needed before
		// this object exists.
		super(tool, messageManager.getFindingCategoryName(), analysisGroupSuffix);
		this.messageManager = messageManager;
		// Runs from the constructor after the field is set, so a subclass's getSupportedLanguage
		// is called before that subclass's own fields are initialized; it must not depend on them.
		registerFindings();
	}

	/** Registers the findings defined in the message manager. */
	private void registerFindings() {
		for (Rule rule : messageManager.getRules()) {
			FindingDescriptor finding = createFindingDescriptorFor(rule);
			String group = getGroup(messageManager.getAnalysisGroupNameFor(rule));
			registerFinding(finding, group, messageManager.getFindingsGroupNameFor(rule));
		}
	}

	/** Creates the finding descriptor for the given rule. */
	private FindingDescriptor createFindingDescriptorFor(Rule rule) {
		// Exactly one language is set per rule.
		return new FindingDescriptor(messageManager.getFindingsDescriptorNameFor(rule),
				tool, EnumSet.of(getSupportedLanguage(rule)),
				messageManager.getFindingEnablementFor(rule), rule.description);
	}

	/**
	 * Sub-classes are expected to return the language that is supported by the given rule. Sub-classes should
	 * return the language as specifically as possible.
	 * <p>
	 * For example: For an analysis tool that supports multiple JVM languages by reporting the same rule for
	 * each analyzed Java/Scala/Kotlin file, this method for the respective rules needs to return Java, SCALA,
	 * or KOTLIN respectively.
	 *
	 * @return the language supported by the given rule.
	 */
	protected abstract ELanguage getSupportedLanguage(Rule rule);
}
