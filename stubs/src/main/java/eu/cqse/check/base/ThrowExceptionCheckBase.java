// Stand-in for the host engine's eu.cqse.check.base.ThrowExceptionCheckBase (not part of this program): only the members this program calls.
package eu.cqse.check.base;

import eu.cqse.check.framework.core.CheckException;
import eu.cqse.check.framework.core.phase.ECodeViewOption;
import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

/**
 * Base class of checks on the exceptions thrown in methods: for each statement throwing a new exception
 * ({@code throw new X(...)}, VB's {@code Throw New X(...)}) in a method that is not skipped, a finding is created if
 * the subclass says so for the exception's class.
 */
public abstract class ThrowExceptionCheckBase extends CheckBase {

	/** Prepares the check after its options were set. */
	public void initialize() {
		// nothing to prepare by default
	}

	@Override
	public void execute() throws CheckException {
		for (ShallowEntity method : ShallowEntityTraversalUtils.listEntitiesOfType(
				context.getRootEntity(ECodeViewOption.FILTERED_PREPROCESSED), EShallowEntityType.METHOD)) {
			if (skipMethod(method)) {
				continue;
			}
			for (ShallowEntity statement : ShallowEntityTraversalUtils.listEntitiesOfType(method.getChildren(),
					EShallowEntityType.STATEMENT)) {
				checkStatement(statement.ownStartTokens());
			}
		}
	}

	private void checkStatement(List<IToken> tokens) throws CheckException {
		for (int i = 0; i + 2 < tokens.size(); i++) {
			if (tokens.get(i).getText().equalsIgnoreCase("throw") && tokens.get(i + 1).getText().equalsIgnoreCase("new")) {
				String className = readClassName(tokens, i + 2);
				if (!className.isEmpty() && createFindingForException(tokens, className)) {
					createFinding(getFindingMessage(tokens) + className, tokens.get(i), tokens.get(tokens.size() - 1));
				}
			}
		}
	}

	/** Returns the (possibly qualified) class name starting at the index. */
	private static String readClassName(List<IToken> tokens, int index) {
		StringBuilder name = new StringBuilder();
		for (int i = index; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type != ETokenType.IDENTIFIER && type != ETokenType.DOT) {
				break;
			}
			name.append(tokens.get(i).getText());
		}
		return name.toString();
	}

	/** Returns the message of a finding on the statement's tokens; the exception class is appended. */
	protected abstract String getFindingMessage(List<IToken> tokens);

	/** Returns whether the method is not checked. */
	public abstract boolean skipMethod(ShallowEntity entity);

	/** Returns whether throwing the exception class in the statement is a finding. */
	public abstract boolean createFindingForException(List<IToken> tokens, String exceptionClassName);
}
