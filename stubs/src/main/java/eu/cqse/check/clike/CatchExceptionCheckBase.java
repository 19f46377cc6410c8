// Stand-in for the host engine's eu.cqse.check.clike.CatchExceptionCheckBase (not part of this program): only the members this program calls.
package eu.cqse.check.clike;

import eu.cqse.check.framework.core.CheckException;
import eu.cqse.check.framework.core.ICheckContext;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Optional;

/** Base class of checks on the exceptions caught in catch clauses of C-like languages. */
public abstract class CatchExceptionCheckBase {

	/** The context of the element the check runs on. */
	protected ICheckContext context;

	/**
	 * Returns whether a finding is created for a catch clause that catches the class with the given name (empty if it
	 * is not known) in the given method.
	 */
	protected abstract boolean createFindingForException(Optional<String> className, ShallowEntity methodEntity)
			throws CheckException;

	/** Returns the message of the finding for a catch clause that catches the class with the given name. */
	protected abstract String getFindingMessage(Optional<String> className);
}
