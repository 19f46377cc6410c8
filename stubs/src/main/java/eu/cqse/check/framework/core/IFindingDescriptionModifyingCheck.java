// Stand-in for the host engine's eu.cqse.check.framework.core.IFindingDescriptionModifyingCheck (not part of this program): only the members this program calls.
package eu.cqse.check.framework.core;

/** A check whose finding description depends on its (initialized) options. */
public interface IFindingDescriptionModifyingCheck {

	/** Returns the description of the findings of the check with its current options. */
	String computeUpdatedFindingDescription() throws CheckException;
}
