// Stand-in for the host engine's org.solmerio.engine.dotnet.stylecop.EStyleCopAttribute (not part of this program): only the members this program calls.
package org.solmerio.engine.dotnet.stylecop;

/** The attributes of violations in StyleCop reports. */
public enum EStyleCopAttribute {

	/** The readable name of the rule. */
	Rule,

	/** The id of the rule. */
	RuleId,

	/** The line of the violation. */
	LineNumber,

	/** The source file of the violation. */
	Source;
}
