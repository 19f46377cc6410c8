// Stand-in for the host engine's check base classes (not part of this program): only the members this program calls.
package eu.cqse.check.base;

import eu.cqse.check.framework.core.CheckException;
import eu.cqse.check.framework.core.ICheckContext;
import eu.cqse.check.framework.core.phase.ECodeViewOption;
import eu.cqse.check.framework.scanner.IToken;

import java.util.Optional;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/** Base class of checks: the context of the element the check runs on and the creation of findings. */
public abstract class CheckBase {

	/** The context of the element the check runs on (set by the framework). */
	protected ICheckContext context;

	/** Runs the check on the element of the context. */
	public abstract void execute() throws CheckException;

	/** Creates a finding with the message on the tokens from the start token to the end token (inclusive). */
	protected void createFinding(String message, IToken startToken, IToken endToken) throws CheckException {
		Optional<TextRegionLocation> location = context.buildLocation().betweenOffsets(startToken.getOffset(),
				endToken.getOffset() + Math.max(endToken.getText().length(), 1) - 1,
				ECodeViewOption.ETextViewOption.FILTERED_CONTENT);
		if (location.isEmpty()) {
			throw new CheckException("Invalid finding region in check " + context.getCheckId());
		}
		context.buildFinding(message, location.get()).createAndStore();
	}
}
