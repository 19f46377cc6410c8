// Stand-in for the host engine's org.solmerio.engine.index.analysis.comments.CommentExtractor (not part of this program): only the members this program calls.
package org.solmerio.engine.index.analysis.comments;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.text.comments.Comment;

/** Extracts the comments from the tokens of a token element. */
public class CommentExtractor {

	private CommentExtractor() {
		// static helpers only
	}

	/**
	 * Returns the comments among the tokens, in their order. The stand-in gives each comment token as a comment of its
	 * own, whether or not {@code mergeAdjacentComments} is set.
	 */
	public static List<Comment> extractComments(List<IToken> tokens, TokenElementInfo element,
			boolean mergeAdjacentComments) {
		List<Comment> comments = new ArrayList<>();
		for (IToken token : tokens) {
			if (token.getType().getTokenClass() == ETokenType.ETokenClass.COMMENT) {
				comments.add(new Comment(token));
			}
		}
		return comments;
	}
}
