// Stand-in for the host engine's eu.cqse.check.framework.util.tokens.TokenPattern (not part of this program): only the members this program calls.
package eu.cqse.check.framework.util.tokens;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.ETokenType.ETokenClass;
import eu.cqse.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.IntPredicate;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * A pattern over a token list, built step by step: each builder call appends an element and returns this pattern.
 * Elements are token types, token classes, sets of token types, token texts (strings) and nested patterns. A pattern
 * may contain itself (recursion). Matching backtracks like a regular expression; {@link #group(int)} records the
 * tokens the preceding element matched.
 */
public class TokenPattern {

	/** The elements of the pattern, matched one after the other. */
	private final List<IElement> elements = new ArrayList<>();

	/** Appends a sequence of the given elements. */
	public TokenPattern sequence(Object... items) {
		return append(new Sequence(toElements(items)), () -> "sequence" + Arrays.toString(items));
	}

	/** Appends an alternative: exactly one of the given elements, tried in order. */
	public TokenPattern alternative(Object... items) {
		return append(new Alternative(toElements(items)), () -> "alternative" + Arrays.toString(items));
	}

	/** Appends a repetition (zero or more times) of the sequence of the given elements. */
	public TokenPattern repeated(Object... items) {
		return append(new Repeated(new Sequence(toElements(items))), () -> "repeated" + Arrays.toString(items));
	}

	/** Marks the tokens matched by the element appended last as the group with the given index. */
	public TokenPattern group(int index) {
		int last = elements.size() - 1;
		elements.set(last, new Group(index, elements.get(last)));
		return this;
	}

	/** Appends a check that the token before the current position does not match the given element. */
	public TokenPattern notPrecededBy(Object item) {
		IElement element = toElement(item);
		return append((matcher, position, continuation) -> (position == 0
				|| !element.match(matcher, position - 1, end -> end == position)) && continuation.test(position),
				() -> "notPrecededBy(" + item + ")");
	}

	/** Appends a check that the token at the current position does not match the given element. */
	public TokenPattern notFollowedBy(Object item) {
		IElement element = toElement(item);
		return append((matcher, position, continuation) -> !element.match(matcher, position, end -> true)
				&& continuation.test(position), () -> "notFollowedBy(" + item + ")");
	}

	/** Appends a skip of any tokens up to (not including) a token matching the given element. */
	public TokenPattern skipUntil(Object item) {
		IElement element = toElement(item);
		return append((matcher, position, continuation) -> {
			for (int i = position; i < matcher.tokens.size(); i++) {
				if (element.match(matcher, i, end -> true) && continuation.test(i)) {
					return true;
				}
			}
			return false;
		}, () -> "skipUntil(" + item + ")");
	}

	/**
	 * Appends a skip of a nested block: an opening token, everything up to the matching closing token and the closing
	 * token. If optional, the block may be missing.
	 */
	public TokenPattern skipNested(Object open, Object close, boolean optional) {
		IElement opening = toElement(open);
		IElement closing = toElement(close);
		return append((matcher, position, continuation) -> {
			if (!opening.match(matcher, position, end -> true)) {
				return optional && continuation.test(position);
			}
			int depth = 0;
			for (int i = position; i < matcher.tokens.size(); i++) {
				if (opening.match(matcher, i, end -> true)) {
					depth++;
				} else if (closing.match(matcher, i, end -> true) && --depth == 0) {
					return continuation.test(i + 1);
				}
			}
			return false;
		}, () -> "skipNested(" + open + ", " + close + ", " + optional + ")");
	}

	/** Returns all non-overlapping matches in the tokens, from left to right. */
	public List<TokenPatternMatch> findAll(List<IToken> tokens) {
		List<TokenPatternMatch> matches = new ArrayList<>();
		int start = 0;
		while (start < tokens.size()) {
			Matcher matcher = new Matcher(tokens);
			int[] matchEnd = { -1 };
			if (matchFrom(matcher, start, end -> {
				matchEnd[0] = end;
				return true;
			})) {
				matches.add(new TokenPatternMatch(tokens, matcher.groups));
				start = Math.max(matchEnd[0], start + 1);
			} else {
				start++;
			}
		}
		return matches;
	}

	/** Matches the elements of this pattern from the position on, then the continuation. */
	private boolean matchFrom(Matcher matcher, int position, IntPredicate continuation) {
		return matchElements(elements, 0, matcher, position, continuation);
	}

	private static boolean matchElements(List<IElement> elements, int index, Matcher matcher, int position,
			IntPredicate continuation) {
		if (index == elements.size()) {
			return continuation.test(position);
		}
		return elements.get(index).match(matcher, position,
				end -> matchElements(elements, index + 1, matcher, end, continuation));
	}

	/** Descriptions of the elements, for {@link #toString()}; built lazily, as a pattern may contain itself. */
	private final List<Supplier<String>> descriptions = new ArrayList<>();

	private TokenPattern append(IElement element, Supplier<String> description) {
		elements.add(element);
		descriptions.add(description);
		return this;
	}

	@Override
	public String toString() {
		return descriptions.stream().map(Supplier::get).collect(Collectors.joining("."));
	}

	private static List<IElement> toElements(Object... items) {
		return Arrays.stream(items).map(TokenPattern::toElement).collect(Collectors.toList());
	}

	private static IElement toElement(Object item) {
		if (item instanceof TokenPattern) {
			TokenPattern pattern = (TokenPattern) item;
			return pattern::matchFrom;
		}
		if (item instanceof ETokenType) {
			return single(token -> token.getType() == item);
		}
		if (item instanceof ETokenClass) {
			return single(token -> token.getType().getTokenClass() == item);
		}
		if (item instanceof Collection<?>) {
			Collection<?> types = (Collection<?>) item;
			return single(token -> types.contains(token.getType()));
		}
		if (item instanceof String) {
			return single(token -> token.getText().equals(item));
		}
		throw new IllegalArgumentException("Not a token pattern element: " + item);
	}

	private static IElement single(Predicate<IToken> predicate) {
		return (matcher, position, continuation) -> position < matcher.tokens.size()
				&& predicate.test(matcher.tokens.get(position)) && continuation.test(position + 1);
	}

	/** State of one match attempt: the tokens and the groups recorded so far. */
	private static final class Matcher {

		private final List<IToken> tokens;

		/** Entries of group index, start and end (exclusive), in the order recorded. */
		private final List<int[]> groups = new ArrayList<>();

		private Matcher(List<IToken> tokens) {
			this.tokens = tokens;
		}
	}

	/** An element of a pattern. */
	@FunctionalInterface
	private interface IElement {

		/** Matches at the position and, on success, calls the continuation with the end; backtracks if it fails. */
		boolean match(Matcher matcher, int position, IntPredicate continuation);
	}

	/** A sequence of elements. */
	private static final class Sequence implements IElement {

		private final List<IElement> elements;

		private Sequence(List<IElement> elements) {
			this.elements = elements;
		}

		@Override
		public boolean match(Matcher matcher, int position, IntPredicate continuation) {
			return matchElements(elements, 0, matcher, position, continuation);
		}
	}

	/** One of several elements. */
	private static final class Alternative implements IElement {

		private final List<IElement> elements;

		private Alternative(List<IElement> elements) {
			this.elements = elements;
		}

		@Override
		public boolean match(Matcher matcher, int position, IntPredicate continuation) {
			for (IElement element : elements) {
				if (element.match(matcher, position, continuation)) {
					return true;
				}
			}
			return false;
		}
	}

	/** Zero or more repetitions of an element, as many as possible. */
	private static final class Repeated implements IElement {

		private final IElement element;

		private Repeated(IElement element) {
			this.element = element;
		}

		@Override
		public boolean match(Matcher matcher, int position, IntPredicate continuation) {
			return element.match(matcher, position, end -> end > position && match(matcher, end, continuation))
					|| continuation.test(position);
		}
	}

	/** Records the tokens an element matched as a group. */
	private static final class Group implements IElement {

		private final int index;

		private final IElement element;

		private Group(int index, IElement element) {
			this.index = index;
			this.element = element;
		}

		@Override
		public boolean match(Matcher matcher, int position, IntPredicate continuation) {
			return element.match(matcher, position, end -> {
				matcher.groups.add(new int[] { index, position, end });
				if (continuation.test(end)) {
					return true;
				}
				matcher.groups.remove(matcher.groups.size() - 1);
				return false;
			});
		}
	}
}
