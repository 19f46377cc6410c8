// Stand-in for the host engine's eu.cqse.check.framework.util.CppLanguageFeatureParser (not part of this program): only the members this program calls.
package eu.cqse.check.framework.util;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Helpers for language features of C++. */
public class CppLanguageFeatureParser {

	/** The extensions of files that are C++ (not C) by name. */
	private static final Set<String> CPP_EXTENSIONS = Set.of("cpp", "cc", "cxx", "c++", "hpp", "hh", "hxx");

	/** Words that only C++ code uses. */
	private static final Set<String> CPP_ONLY_WORDS = Set.of("class", "namespace", "template", "typename", "virtual",
			"operator", "nullptr", "constexpr");

	/**
	 * Returns whether the file is C++ code: by its extension, or (for C and header files) by a C++-only feature in
	 * its tokens ({@code ::} or a C++-only keyword).
	 */
	public static boolean isCpp(String uniformPath, List<IToken> tokens) {
		String name = uniformPath.substring(uniformPath.lastIndexOf('/') + 1).toLowerCase();
		if (CPP_EXTENSIONS.contains(name.substring(name.lastIndexOf('.') + 1))) {
			return true;
		}
		return tokens.stream().anyMatch(token -> token.getType() == ETokenType.SCOPE
				|| token.getType() == ETokenType.CLASS || CPP_ONLY_WORDS.contains(token.getText()));
	}

	/**
	 * Returns the type aliases the tokens define, by alias name: {@code typedef <type> NAME;} and
	 * {@code using NAME = <type>;}.
	 */
	public static Map<String, List<IToken>> getAliasMapping(List<IToken> tokens) {
		Map<String, List<IToken>> aliases = new HashMap<>();
		for (int i = 0; i < tokens.size(); i++) {
			String text = tokens.get(i).getText();
			int end = indexOfSemicolon(tokens, i);
			if (end < 0) {
				break;
			}
			if ("typedef".equals(text) && end - i >= 3 && tokens.get(end - 1).getType() == ETokenType.IDENTIFIER) {
				aliases.put(tokens.get(end - 1).getText(), new ArrayList<>(tokens.subList(i + 1, end - 1)));
			} else if ("using".equals(text) && end - i >= 4 && tokens.get(i + 1).getType() == ETokenType.IDENTIFIER
					&& tokens.get(i + 2).getType() == ETokenType.EQ) {
				aliases.put(tokens.get(i + 1).getText(), new ArrayList<>(tokens.subList(i + 3, end)));
			}
		}
		return aliases;
	}

	/** Returns the tokens with each identifier that is an alias replaced by the tokens of its type. */
	public static List<IToken> resolveAliases(List<IToken> tokens, Map<String, List<IToken>> aliases) {
		List<IToken> resolved = new ArrayList<>(tokens.size());
		for (IToken token : tokens) {
			List<IToken> type = null;
			if (token.getType() == ETokenType.IDENTIFIER) {
				type = aliases.get(token.getText());
			}
			if (type == null) {
				resolved.add(token);
			} else {
				resolved.addAll(type);
			}
		}
		return resolved;
	}

	/** Returns the index of the next semicolon from the index on, or -1. */
	private static int indexOfSemicolon(List<IToken> tokens, int start) {
		for (int i = start; i < tokens.size(); i++) {
			if (tokens.get(i).getType() == ETokenType.SEMICOLON) {
				return i;
			}
		}
		return -1;
	}
}
