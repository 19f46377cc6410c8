// Stand-in for the host engine's org.solmerio.engine.sourcecode.coverage.volume.condition.Condition (not part of this program): only the members this program calls.
package org.solmerio.engine.sourcecode.coverage.volume.condition;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.List;

/** A condition (or a part of one) given by its tokens. */
public class Condition {

	/** The tokens. */
	private final List<IToken> tokens;

	/** Creates the condition of the tokens. */
	public Condition(List<IToken> tokens) {
		this.tokens = tokens;
	}

	/** Returns the tokens. */
	public List<IToken> getTokens() {
		return tokens;
	}

	/** Returns whether the condition is empty or a single literal (e.g. {@code true}), which always has one outcome. */
	public boolean isEmptyOrSingleLiteral() {
		List<IToken> withoutParentheses = new ArrayList<>();
		for (IToken token : tokens) {
			if (token.getType() != ETokenType.LPAREN && token.getType() != ETokenType.RPAREN) {
				withoutParentheses.add(token);
			}
		}
		if (withoutParentheses.isEmpty()) {
			return true;
		}
		if (withoutParentheses.size() > 1) {
			return false;
		}
		IToken token = withoutParentheses.get(0);
		return token.getType().getTokenClass() == ETokenType.ETokenClass.LITERAL
				|| "true".equalsIgnoreCase(token.getText()) || "false".equalsIgnoreCase(token.getText());
	}
}
