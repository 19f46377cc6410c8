// Stand-in for the host engine's org.solmerio.lib.commons.markup.MarkupUtils (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.markup;

/** Utility methods for the (Markdown-like) markup of messages. */
public class MarkupUtils {

	/** The symbols that Markdown gives a meaning and that can be escaped with a backslash. */
	private static final String MARKDOWN_SYMBOLS = "\\`*_{}[]()#+-.!|<>~";

	/** Returns the text formatted as inline source code. */
	public static String formatAsSourceCode(String text) {
		return "`" + text + "`";
	}

	/** Returns the text with the backslash escapes of Markdown symbols removed. */
	public static String unescapeMarkdownRelevantSymbols(String text) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\\' && i + 1 < text.length() && MARKDOWN_SYMBOLS.indexOf(text.charAt(i + 1)) >= 0) {
				c = text.charAt(++i);
			}
			result.append(c);
		}
		return result.toString();
	}
}
