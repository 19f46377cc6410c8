// Stand-in for the host engine's eu.cqse.check.framework.util.tokens.TokenPatternMatch (not part of this program): only the members this program calls.
package eu.cqse.check.framework.util.tokens;

import eu.cqse.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

/** A match of a {@link TokenPattern}: the tokens of its groups. */
public class TokenPatternMatch {

	/** The matched token list. */
	private final List<IToken> tokens;

	/** Entries of group index, start and end (exclusive). */
	private final List<int[]> groups;

	/** Constructor. */
	TokenPatternMatch(List<IToken> tokens, List<int[]> groups) {
		this.tokens = tokens;
		this.groups = new ArrayList<>(groups);
	}

	/** Returns the indices (in the matched token list, ascending) of the tokens of the group; empty if none. */
	public List<Integer> groupIndices(int group) {
		TreeSet<Integer> indices = new TreeSet<>();
		for (int[] entry : groups) {
			if (entry[0] == group) {
				for (int i = entry[1]; i < entry[2]; i++) {
					indices.add(i);
				}
			}
		}
		return new ArrayList<>(indices);
	}

	/** Returns the tokens of the group; empty if none. */
	public List<IToken> groupTokens(int group) {
		return groupIndices(group).stream().map(tokens::get).collect(Collectors.toList());
	}

	/** Returns the texts of the tokens of the group, concatenated. */
	public String groupString(int group) {
		return groupTokens(group).stream().map(IToken::getText).collect(Collectors.joining());
	}
}
