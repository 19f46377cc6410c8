// Stand-in for the host engine's eu.cqse.check.clike.CatchExceptionCheckBase (not part of this program): only the members this program calls.
package eu.cqse.check.clike;

import eu.cqse.check.base.CheckBase;
import eu.cqse.check.framework.core.CheckException;
import eu.cqse.check.framework.core.phase.ECodeViewOption;
import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;
import java.util.Optional;

/**
 * Base class of checks on the exceptions caught in catch clauses of C-like languages: for each catch clause
 * ({@code catch (Type name)}) in a method, a finding is created if the subclass says so for the caught class.
 */
public abstract class CatchExceptionCheckBase extends CheckBase {

	@Override
	public void execute() throws CheckException {
		for (ShallowEntity method : ShallowEntityTraversalUtils.listEntitiesOfType(
				context.getRootEntity(ECodeViewOption.FILTERED_PREPROCESSED), EShallowEntityType.METHOD)) {
			List<IToken> tokens = method.includedTokens();
			for (int i = 0; i + 1 < tokens.size(); i++) {
				if (tokens.get(i).getText().equals("catch") && tokens.get(i + 1).getType() == ETokenType.LPAREN) {
					Optional<String> className = readCaughtClass(tokens, i + 2);
					if (createFindingForException(className, method)) {
						createFinding(getFindingMessage(className), tokens.get(i), tokens.get(i + 1));
					}
				}
			}
		}
	}

	/** Returns the caught class: the (possibly qualified) name at the index, if any. */
	private static Optional<String> readCaughtClass(List<IToken> tokens, int index) {
		StringBuilder name = new StringBuilder();
		for (int i = index; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type != ETokenType.IDENTIFIER && type != ETokenType.DOT) {
				break;
			}
			name.append(tokens.get(i).getText());
		}
		return name.length() == 0 ? Optional.empty() : Optional.of(name.toString());
	}

	/**
	 * Returns whether a finding is created for a catch clause that catches the class with the given name (empty if it
	 * is not known) in the given method.
	 */
	protected abstract boolean createFindingForException(Optional<String> className, ShallowEntity methodEntity)
			throws CheckException;

	/** Returns the message of the finding for a catch clause that catches the class with the given name. */
	protected abstract String getFindingMessage(Optional<String> className);
}
