// Stand-in for the host engine's org.solmerio.lib.commons.html.HTMLWriter (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.html;

import java.io.PrintWriter;
import java.util.Locale;

/**
 * Writes HTML to a print writer: elements with attributes (given as alternating attribute and value), escaped text and
 * raw strings.
 */
public class HTMLWriter {

	/** The output. */
	private final PrintWriter writer;

	/** Constructor. */
	public HTMLWriter(PrintWriter writer) {
		this.writer = writer;
	}

	/** Writes the HTML document type declaration. */
	public void addStdHeader() {
		writer.print("<!DOCTYPE html>\n");
	}

	/** Opens the element with the attributes (alternating {@link EHTMLAttribute} and value). */
	public void openElement(EHTMLElement element, Object... attributes) {
		writer.print('<');
		writer.print(name(element));
		for (int i = 0; i + 1 < attributes.length; i += 2) {
			writer.print(' ');
			writer.print(attributes[i].toString().toLowerCase(Locale.ROOT));
			writer.print("=\"");
			writer.print(escape(String.valueOf(attributes[i + 1])));
			writer.print('"');
		}
		writer.print('>');
	}

	/** Closes the element. */
	public void closeElement(EHTMLElement element) {
		writer.print("</");
		writer.print(name(element));
		writer.print('>');
	}

	/** Writes the element with the (escaped) text as its content. */
	public void addClosedTextElement(EHTMLElement element, String text, Object... attributes) {
		openElement(element, attributes);
		addText(text);
		closeElement(element);
	}

	/** Writes the text, escaped. */
	public void addText(String text) {
		writer.print(escape(text));
	}

	/** Writes the string as it is. */
	public void addRawString(String html) {
		writer.print(html);
	}

	/** Flushes and closes the output. */
	public void close() {
		writer.close();
	}

	private static String name(EHTMLElement element) {
		return element.name().toLowerCase(Locale.ROOT);
	}

	private static String escape(String text) {
		if (text == null) {
			return "";
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
