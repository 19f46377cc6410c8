// Stand-in for the host engine's eu.cqse.check.framework.core.ICheckContext (not part of this program): only the members this program calls.
package eu.cqse.check.framework.core;

import eu.cqse.check.framework.scanner.ELanguage;

/** What a check gets to know about the element it runs on. */
public interface ICheckContext {

	/** Returns the language of the element. */
	ELanguage getLanguage();
}
