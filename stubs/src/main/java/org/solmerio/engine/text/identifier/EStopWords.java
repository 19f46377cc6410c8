// Stand-in for the host engine's org.solmerio.engine.text.identifier.EStopWords (not part of this program): only the members this program calls.
package org.solmerio.engine.text.identifier;

import java.util.Locale;
import java.util.Set;

/** Lists of stop words: words too common to be worth searching for. */
public enum EStopWords {

	/** English stop words. */
	ENGLISH("a", "an", "and", "are", "as", "at", "be", "but", "by", "for", "from", "has", "have", "if", "in", "into",
			"is", "it", "its", "no", "not", "of", "on", "or", "so", "such", "that", "the", "their", "then", "there",
			"these", "they", "this", "to", "was", "we", "were", "will", "with");

	/** The stop words (lower case). */
	private final Set<String> words;

	EStopWords(String... words) {
		this.words = Set.of(words);
	}

	/** Returns whether the word (in any case) is a stop word of this list. */
	private boolean isStopWord(String word) {
		return words.contains(word.toLowerCase(Locale.ROOT));
	}

	/** Returns whether the word (in any case) is a stop word of any list. */
	public static boolean isAnyStopWord(String word) {
		for (EStopWords stopWords : values()) {
			if (stopWords.isStopWord(word)) {
				return true;
			}
		}
		return false;
	}
}
