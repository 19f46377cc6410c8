package com.melnevo.index.models.rhapsody;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Extracts the code snippets of a Rhapsody model file (the textual "I-Logix-RPY-Archive" format of .rpy, .sbs, .cls
 * ... files): operation bodies ({@code _bodyData} of {@code IBody} elements) and statechart action and guard code
 * ({@code _body}). Each snippet is named by the names of the model elements that contain it (e.g.
 * {@code Controller::Motor::start}). The language is the one the archive header names.
 * <p>
 * The archive is a tree of elements {@code { IType - _attribute = value; ... }}; values are plain text up to the end
 * of the line, quoted strings (which may span lines; {@code \"} is a quote inside), or nested elements.
 */
public class RhapsodyCodeExtractor {

	/** The start of the first line of every Rhapsody archive. */
	private static final String ARCHIVE_HEADER = "I-Logix-RPY-Archive";

	/** The attributes whose (string) values are code. */
	private static final Set<String> CODE_ATTRIBUTES = CollectionUtils.asHashSet("_bodyData", "_body");

	/** The attribute holding an element's name. */
	private static final String NAME_ATTRIBUTE = "_name";

	/** Separates the names of nested elements in a snippet's name. */
	private static final String NAME_SEPARATOR = "::";

	/** The language of the model's code. */
	private final ELanguage language;

	/** The snippets as (name, code), in the order of the file. */
	private final PairList<String, String> codeSnippets = new PairList<>();

	/**
	 * Instances come only from parse, which fills them completely.
	 */
	private RhapsodyCodeExtractor(ELanguage language) {
		this.language = language;
	}

	/** Returns the language of the model's code. */
	public ELanguage getLanguage() {
		return language;
	}

	/** Returns the code snippets as (name of the containing model element, code), in the order of the file. */
	public PairList<String, String> getCodeSnippets() {
		return codeSnippets;
	}

	/** Parses the content of a Rhapsody model file. */
	public static RhapsodyCodeExtractor parse(String content) throws RhapsodyParsingException {
		String text = content;
		// A leading byte order mark is dropped so that the header check still matches.
		if (text.startsWith("\uFEFF")) {
			text = text.substring(1);
		}
		// Without a newline, the whole text is the header and parsing starts at its end, so no
		// snippets are found.
		int headerEnd = text.indexOf('\n');
		String header = (headerEnd < 0 ? text : text.substring(0, headerEnd)).trim();
		if (!header.startsWith(ARCHIVE_HEADER)) {
			throw new RhapsodyParsingException("Not a Rhapsody archive (no " + ARCHIVE_HEADER + " header)");
		}
		RhapsodyCodeExtractor extractor = new RhapsodyCodeExtractor(determineLanguage(header));
		extractor.parseElements(text, headerEnd < 0 ? text.length() : headerEnd + 1);
		return extractor;
	}

	/** Returns the language named in the header, e.g. "I-Logix-RPY-Archive version 8.1.3 C++ 7985291". */
	private static ELanguage determineLanguage(String header) {
		// The first known word wins, and "C" is read as C++ too. For example, "... 8.1.3 C++
		// 7985291" gives CPP.
		for (String word : header.split("\\s+")) {
			switch (word) {
			case "Java":
				return ELanguage.JAVA;
			case "Ada":
				return ELanguage.ADA;
			case "C":
			case "C++":
				return ELanguage.CPP;
			default:
				// not the language
			}
		}
		// Headers that name no known language are read as C++.
		return ELanguage.CPP;
	}

	/** An element being parsed. */
	private static class Element {

		/** Its name, once read. */
		private String name;
	}

	/** A snippet found in an element. */
	private static class PendingSnippet {

		/** The index of the snippet in {@link #codeSnippets}. */
		private final int index;

		/** The elements containing the snippet, outermost first. */
		private final List<Element> path;

		private PendingSnippet(int index, List<Element> path) {
			this.index = index;
			this.path = path;
		}
	}

	/** Parses the element tree starting at the position. */
	private void parseElements(String text, int start) throws RhapsodyParsingException {
		// The top of the stack is the innermost open element.
		Deque<Element> stack = new ArrayDeque<>();
		List<PendingSnippet> allSnippets = new ArrayList<>();
		int position = start;
		int length = text.length();
		while (position < length) {
			char character = text.charAt(position);
			if (character == '{') {
				stack.push(new Element());
				// Skips the type name after the brace, e.g. IBody in "{ IBody".
				position = skipIdentifier(text, skipWhitespace(text, position + 1));
			} else if (character == '}') {
				if (stack.isEmpty()) {
					throw new RhapsodyParsingException("Unbalanced '}' at offset " + position);
				}
				stack.pop();
				position++;
			} else if (character == '-' && !stack.isEmpty()) {
				position = parseAttribute(text, position + 1, stack, allSnippets);
			} else {
				// Everything else, such as ';', whitespace and stray text, is passed one character
				// at a time.
				position++;
			}
		}
		if (!stack.isEmpty()) {
			throw new RhapsodyParsingException("Unexpected end of the archive: " + stack.size() + " open elements");
		}
		// Names are filled in only after the whole file is read, because an element's _name may
		// come after its code attributes. Each snippet holds the Element objects, which have their
		// names by now.
		for (PendingSnippet snippet : allSnippets) {
			codeSnippets.setFirst(snippet.index, buildName(snippet.path));
		}
	}

	/** Parses {@code _attribute = value} after the dash; returns the position after the value. */
	private int parseAttribute(String text, int start, Deque<Element> stack, List<PendingSnippet> allSnippets)
			throws RhapsodyParsingException {
		int nameStart = skipWhitespace(text, start);
		int nameEnd = skipIdentifier(text, nameStart);
		String attribute = text.substring(nameStart, nameEnd);
		int position = skipSpaces(text, nameEnd);
		if (attribute.isEmpty() || position >= text.length() || text.charAt(position) != '=') {
			// Not an assignment: parsing resumes after the name, so the main loop sees the rest.
			return nameEnd;
		}
		position = skipSpaces(text, position + 1);
		if (position >= text.length()) {
			return position;
		}
		char first = text.charAt(position);
		if (first == '{') {
			// a nested element: parsed by the main loop
			return position;
		}
		if (first != '"') {
			// plain value up to the end of the line (e.g. a number or a handle)
			int lineEnd = text.indexOf('\n', position);
			// The newline itself is left for the main loop.
			return lineEnd < 0 ? text.length() : lineEnd;
		}

		StringBuilder value = new StringBuilder();
		int end = readQuotedString(text, position + 1, value);
		// Never empty here, since the main loop calls this only while an element is open.
		Element element = stack.peek();
		if (NAME_ATTRIBUTE.equals(attribute)) {
			element.name = value.toString();
		} else if (CODE_ATTRIBUTES.contains(attribute) && !value.toString().isBlank()) {
			List<Element> path = new ArrayList<>(stack);
			// ArrayDeque iterates from the top, innermost first, so the copy is reversed to put
			// the outermost first.
			Collections.reverse(path);
			// The name stays null until parseElements fills it in at the end.
			codeSnippets.add(null, value.toString());
			allSnippets.add(new PendingSnippet(codeSnippets.size() - 1, path));
		}
		return end;
	}

	/** Reads a quoted string whose content starts at the position; returns the position after the closing quote. */
	private static int readQuotedString(String text, int start, StringBuilder value) throws RhapsodyParsingException {
		int position = start;
		while (position < text.length()) {
			char character = text.charAt(position);
			// Only a backslash before a quote is an escape. "\n" stays as its two characters.
			if (character == '\\' && position + 1 < text.length() && text.charAt(position + 1) == '"') {
				value.append('"');
				position += 2;
				continue;
			}
			if (character == '"') {
				return position + 1;
			}
			value.append(character);
			position++;
		}
		// start - 1 is the offset of the opening quote.
		throw new RhapsodyParsingException("Unterminated string starting at offset " + (start - 1));
	}

	/** Builds a snippet's name from the names of its containing elements (unnamed ones are skipped). */
	private static String buildName(List<Element> path) {
		StringBuilder name = new StringBuilder();
		for (Element element : path) {
			if (element.name == null || element.name.isEmpty()) {
				continue;
			}
			if (name.length() > 0) {
				name.append(NAME_SEPARATOR);
			}
			name.append(element.name);
		}
		// Used when no containing element has a non-empty name.
		if (name.length() == 0) {
			return "(unnamed)";
		}
		return name.toString();
	}

	/**
	 * Crosses line breaks, unlike skipSpaces.
	 */
	private static int skipWhitespace(String text, int start) {
		int position = start;
		while (position < text.length() && Character.isWhitespace(text.charAt(position))) {
			position++;
		}
		return position;
	}

	/**
	 * Stays on the line, so a name and an '=' on the next line are not read as an assignment.
	 */
	private static int skipSpaces(String text, int start) {
		int position = start;
		while (position < text.length() && (text.charAt(position) == ' ' || text.charAt(position) == '\t')) {
			position++;
		}
		return position;
	}

	/**
	 * Letters, digits and '_' only. Returns start if none follow, so the caller sees an empty
	 * name.
	 */
	private static int skipIdentifier(String text, int start) {
		int position = start;
		while (position < text.length()
				&& (Character.isLetterOrDigit(text.charAt(position)) || text.charAt(position) == '_')) {
			position++;
		}
		return position;
	}
}
