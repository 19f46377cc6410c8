// Stand-in for the host engine's org.solmerio.engine.text.comments.Comment (not part of this program): only the members this program calls.
package org.solmerio.engine.text.comments;

import eu.cqse.check.framework.scanner.IToken;

/** A comment in source code: the comment token and its text. */
public class Comment {

	/** The comment token. */
	private final IToken token;

	/** Constructor. */
	public Comment(IToken token) {
		this.token = token;
	}

	/** Returns the comment token. */
	public IToken getToken() {
		return token;
	}

	/** Returns the text of the comment as it is in the code (with comment markers). */
	public String getRawCommentText() {
		return token.getText();
	}
}
