package com.melnevo.index.configuration.tools.message;

/**
 * Knows the rules (checks) of an external analysis tool and how their findings are named and grouped in the
 * analysis profile.
 */
public interface IMessageManager {

	/** Returns the name of the finding category of the tool. */
	String getFindingCategoryName();

	/** Returns the name of the findings group of the rule. */
	String getFindingsGroupNameFor(String ruleId);

	/** Returns the readable name of the rule. */
	String getReadableNameFor(String ruleId);

	/** Returns whether the tool has the rule. */
	boolean hasRule(String ruleId);
}
