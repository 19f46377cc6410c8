// Stand-in for the host engine's token lookahead (not part of this program): only the members this program calls.
package eu.cqse.check.framework.scanner;

/** Gives a {@link IStatementOracle} the tokens after the current one. */
public interface ITokenLookahead {

	/** Returns the token {@code distance} tokens after the current one (0 is the current one), or {@code null}. */
	IToken lookahead(int distance);
}
