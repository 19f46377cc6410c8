// Stand-in for the host engine's eu.cqse.check.framework.core.ruleset.EMisraC2012Rule (not part of this program): only the members this program calls.
package eu.cqse.check.framework.core.ruleset;

/**
 * The rules of the MISRA C:2012 guidelines, named MISRA_&lt;section&gt;_&lt;number&gt;. The stand-in lists no rules:
 * the rule texts are licensed content of the guidelines and do not ship with the engine stand-in, so every lookup
 * by name finds nothing and callers fall back to the tool's own message.
 */
public enum EMisraC2012Rule {
	;

	/** The id of the rule, e.g. "Rule 10.4". */
	private final String ruleId;

	/** The headline text of the rule. */
	private final String ruleText;

	EMisraC2012Rule(String ruleId, String ruleText) {
		this.ruleId = ruleId;
		this.ruleText = ruleText;
	}

	/** Returns the id of the rule. */
	public String getRuleId() {
		return ruleId;
	}

	/** Returns the headline text of the rule. */
	public String getRuleText() {
		return ruleText;
	}

	/** Returns the name of the rule set, used as finding property and guideline name. */
	public String getRulesetName() {
		return "MISRA C:2012";
	}
}
