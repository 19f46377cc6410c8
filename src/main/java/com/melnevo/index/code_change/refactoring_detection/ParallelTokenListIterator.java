package com.melnevo.index.code_change.refactoring_detection;

import eu.cqse.check.framework.scanner.IToken;

import java.util.List;

/** Iterates the old and the new version of a token list side by side. */
public class ParallelTokenListIterator {

	/** The iterator over the old tokens. */
	private final TokenListIterator oldTokenListIterator;

	/** The iterator over the new tokens. */
	private final TokenListIterator newTokenListIterator;

	/** Creates the iterator over the old and the new tokens. */
	public ParallelTokenListIterator(List<IToken> oldTokens, List<IToken> newTokens) {
		this.oldTokenListIterator = new TokenListIterator(oldTokens);
		this.newTokenListIterator = new TokenListIterator(newTokens);
	}

	/** Returns the iterator over the old tokens. */
	public TokenListIterator getOldTokenListIterator() {
		return oldTokenListIterator;
	}

	/** Returns the iterator over the new tokens. */
	public TokenListIterator getNewTokenListIterator() {
		return newTokenListIterator;
	}

	/** Moves both iterators to their next token. */
	public void next() {
		// Skipping stops at the end of each list, so calling this when one list is exhausted
		// leaves that side exhausted.
		oldTokenListIterator.skip(1);
		newTokenListIterator.skip(1);
	}

	/** An iterator over a token list with a current token. */
	public static class TokenListIterator {

		/** The tokens. */
		private final List<IToken> tokens;

		/** The index of the current token. */
		private int index = 0;

		/** Creates the iterator, at the first token. */
		public TokenListIterator(List<IToken> tokens) {
			// The list is held as given, so later changes to it are seen by the iterator.
			this.tokens = tokens;
		}

		/** Returns whether there is a current token. */
		public boolean hasCurrentToken() {
			return index < tokens.size();
		}

		/** Returns the current token. */
		public IToken getCurrentToken() {
			// List.get throws past the end, so check hasCurrentToken first.
			return tokens.get(index);
		}

		/** Returns the token the offset after the current one, or {@code null} beyond the end. */
		public IToken peek(int offset) {
			// peek(0) is the current token.
			if (index + offset < tokens.size()) {
				return tokens.get(index + offset);
			}
			return null;
		}

		/** Moves the iterator the number of tokens forward. */
		public void skip(int count) {
			// The index is capped at the list size, so skipping past the end leaves no current
			// token.
			index = Math.min(tokens.size(), index + count);
		}
	}
}
