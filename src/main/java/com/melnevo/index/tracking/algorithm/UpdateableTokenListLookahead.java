package com.melnevo.index.tracking.algorithm;

import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.scanner.ITokenLookahead;

import java.util.List;

/** A lookahead over a list of tokens whose current position can be moved. */
public class UpdateableTokenListLookahead implements ITokenLookahead {

	/** The tokens. */
	private final List<IToken> tokens;

	/** The index of the current token. */
	private int currentIndex;

	/** Constructor. */
	public UpdateableTokenListLookahead(List<IToken> tokens, int currentIndex) {
		// The list is used as given, so later changes to it are seen by lookahead.
		this.tokens = tokens;
		this.currentIndex = currentIndex;
	}

	/** Sets the index of the current token. */
	public void setCurrentIndex(int currentIndex) {
		this.currentIndex = currentIndex;
	}

	@Override
	public IToken lookahead(int distance) {
		int index = currentIndex + distance;
		// An out-of-range index in either direction, including one from a negative distance,
		// yields null rather than an exception.
		if (index < 0 || index >= tokens.size()) {
			return null;
		}
		return tokens.get(index);
	}
}
