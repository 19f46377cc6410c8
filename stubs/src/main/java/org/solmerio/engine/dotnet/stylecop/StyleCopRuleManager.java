// Stand-in for the host engine's org.solmerio.engine.dotnet.stylecop.StyleCopRuleManager (not part of this program): only the members this program calls.
package org.solmerio.engine.dotnet.stylecop;

import org.solmerio.engine.core.core.SolmeRioException;

/** Knows the StyleCop rules. This stand-in has no rule documentation: it describes each rule by its id. */
public class StyleCopRuleManager {

	/** The single instance. */
	private static final StyleCopRuleManager INSTANCE = new StyleCopRuleManager();

	/** Returns the single instance. */
	public static StyleCopRuleManager getInstance() {
		return INSTANCE;
	}

	/** Returns the description of the rule; fails for an empty rule id. */
	public String getDescription(String ruleId) throws SolmeRioException {
		if (ruleId == null || ruleId.isEmpty()) {
			throw new SolmeRioException("No StyleCop rule given");
		}
		return "StyleCop rule " + ruleId;
	}
}
