package com.melnevo.index.code_change;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.digest.MD5Digest;

/**
 * The content of a {@link MatchRegion} as far as matching needs it: the hash of its tokens and the hashes of its
 * statements (with their frequencies). Comments are not part of the content, so changing only comments does not change
 * the content. A statement is a sequence of tokens ended by ';', '{' or '}'.
 */
public class MatchRegionContent implements Serializable {

	/**
	 * Changing this makes previously serialized contents unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/** The language of the region. */
	private final ELanguage language;

	/** The texts of the statements (token texts separated by blanks), in order. */
	private final List<String> statements = new ArrayList<>();

	/** Creates the content of the tokens. */
	public MatchRegionContent(List<IToken> tokens, ELanguage language) {
		this.language = language;
		StringBuilder statement = new StringBuilder();
		for (IToken token : tokens) {
			// Comments are dropped here, so a change to comments alone leaves the statements and
			// both hashes unchanged.
			if (token.getType().getTokenClass() == ETokenType.ETokenClass.COMMENT) {
				continue;
			}
			// Every token text is followed by a blank, so "a b" and "ab" give different statement
			// texts.
			statement.append(token.getText()).append(' ');
			if (isStatementEnd(token.getType())) {
				statements.add(statement.toString());
				statement.setLength(0);
			}
		}
		// Tokens after the last ';', '{' or '}' still form a statement. Without tokens there are
		// no statements at all.
		if (statement.length() > 0) {
			statements.add(statement.toString());
		}
	}

	/** Returns whether the token type ends a statement. */
	private static boolean isStatementEnd(ETokenType type) {
		return type == ETokenType.SEMICOLON || type == ETokenType.LBRACE || type == ETokenType.RBRACE;
	}

	/** Returns the language of the region. */
	public ELanguage getLanguage() {
		return language;
	}

	/** Returns the MD5 hash (hex) of the content. */
	public String calculateContentHash() {
		return Digester.createMD5Digest(String.join("", statements));
	}

	/** Returns the hashes of the statements with how often each occurs. */
	public CounterSet<MD5Digest> getStatementHashes() {
		CounterSet<MD5Digest> hashes = new CounterSet<>();
		for (String statement : statements) {
			hashes.inc(new MD5Digest(Digester.createBinaryMD5Digest(statement.getBytes(StandardCharsets.UTF_8))));
		}
		return hashes;
	}

	/** Returns whether the content is trivial: it has at most one statement besides the braces of its body. */
	public boolean isTrivial() {
		// Only lone "}" statements are ignored. For "void f ( ) { ", "return x ; " and "} " the
		// count is 2, so the content is trivial.
		return statements.stream().filter(statement -> !statement.trim().equals("}")).count() <= 2;
	}
}
