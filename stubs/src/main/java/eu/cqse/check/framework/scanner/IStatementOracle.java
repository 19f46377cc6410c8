// Stand-in for the host engine's eu.cqse.check.framework.scanner.IStatementOracle (not part of this program): only the members this program calls.
package eu.cqse.check.framework.scanner;

/** Tells where the statements of a language end. */
public interface IStatementOracle {

	/**
	 * Returns whether a token of the given type ends a statement; the lookahead gives the tokens from the current one
	 * on.
	 */
	boolean isEndOfStatementToken(ETokenType tokenType, ITokenLookahead lookahead);
}
