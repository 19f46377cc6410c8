// Stand-in for the host engine's org.solmerio.engine.persistence.index.keyed.query.QueryEngine (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.index.keyed.query;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Function;

import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectIndex;
import org.solmerio.engine.persistence.index.keyed.TimedShallowObjectState;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.index.keyed.query.lexer.IQueryPreprocessor;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;
import org.solmerio.engine.persistence.index.keyed.query.trend.CountBasedTrendCollector;
import org.solmerio.engine.persistence.index.keyed.query.trend.ITrendCollector;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Selects the objects of a {@link IKeyedObjectIndex} that match a query at a point in time, or the trend of them over
 * time. A query is a boolean expression of conditions on fields, combined with {@code and}, {@code or}, {@code not}
 * and parentheses; a condition is {@code field op value} with op one of {@code = != < <= > >= ~} ({@code ~}: contains,
 * ignoring case) or {@code field in [value, ...]}. Values are quoted strings or words; {@code =} ignores case and, for
 * list fields, means "contains". Number fields compare as numbers, date fields (milliseconds) also accept
 * {@code yyyy-MM-dd}. An object lacking the field fails each condition except {@code !=}.
 */
public class QueryEngine {

	/** The characters that end a word. */
	private static final String WORD_DELIMITERS = "()[],=!<>~'\"";

	private QueryEngine() {
		// static helpers only
	}

	/** Returns the ids of the objects that match the query at the timestamp, sorted. */
	public static List<String> selectIds(IKeyedObjectIndex<?> index, String query, long timestamp,
			List<IQueryPreprocessor> preprocessors)
			throws QueryParsingException, QueryCompilationException, StorageException {
		Query compiled = compile(index, query, preprocessors, Collections.emptyList());
		List<String> ids = new ArrayList<>();
		for (TimedShallowObjectState state : compiled.readStates(timestamp)) {
			if (compiled.matches(state, timestamp)) {
				ids.add(state.getId());
			}
		}
		return ids;
	}

	/** Returns the number of objects that match the query, from the start to the end timestamp. */
	public static PairList<Long, Double> selectTrend(IKeyedObjectIndex<?> index, String query, long start, long end,
			List<IQueryPreprocessor> preprocessors)
			throws QueryParsingException, QueryCompilationException, StorageException {
		return selectTrend(index, query, start, end, preprocessors, new CountBasedTrendCollector());
	}

	/**
	 * Returns the trend of the objects that match the query from the start to the end timestamp: a value at the start
	 * and at each later point in time (up to the end) at which a queried value changed.
	 */
	public static <T> PairList<Long, T> selectTrend(IKeyedObjectIndex<?> index, String query, long start, long end,
			List<IQueryPreprocessor> preprocessors, ITrendCollector<T> collector)
			throws QueryParsingException, QueryCompilationException, StorageException {
		Query compiled = compile(index, query, preprocessors, collector.getRequiredColumns());
		List<TimedShallowObjectState> states = compiled.readStates(end);
		SortedSet<Long> timestamps = new TreeSet<>(List.of(start));
		for (TimedShallowObjectState state : states) {
			for (SortedMap<Long, String> values : state.getValuesOverTime()) {
				if (values != null) {
					timestamps.addAll(values.subMap(start + 1, end + 1).keySet());
				}
			}
		}
		PairList<Long, T> trend = new PairList<>();
		for (long timestamp : timestamps) {
			List<List<String>> matching = new ArrayList<>();
			for (TimedShallowObjectState state : states) {
				if (compiled.matches(state, timestamp)) {
					matching.add(compiled.valuesOfExtraColumns(state, timestamp));
				}
			}
			trend.add(timestamp, collector.collect(matching));
		}
		return trend;
	}

	/** Lexes, preprocesses and parses the query. */
	private static Query compile(IKeyedObjectIndex<?> index, String query, List<IQueryPreprocessor> preprocessors,
			List<String> extraColumns) throws QueryParsingException, StorageException {
		List<QueryToken> tokens = lex(query);
		for (IQueryPreprocessor preprocessor : preprocessors) {
			tokens = preprocessor.preprocess(tokens);
		}
		Query compiled = new Query(index, extraColumns);
		Parser parser = new Parser(tokens, compiled);
		compiled.condition = parser.parseOr();
		if (parser.position < tokens.size()) {
			throw new QueryParsingException("Unexpected token " + tokens.get(parser.position).getText(),
					tokens.get(parser.position));
		}
		return compiled;
	}

	/** Splits the query into tokens. */
	private static List<QueryToken> lex(String query) throws QueryParsingException {
		List<QueryToken> tokens = new ArrayList<>();
		int i = 0;
		while (i < query.length()) {
			char c = query.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '\'' || c == '"') {
				StringBuilder text = new StringBuilder();
				int end = i + 1;
				while (end < query.length() && query.charAt(end) != c) {
					if (query.charAt(end) == '\\' && end + 1 < query.length()) {
						end++;
					}
					text.append(query.charAt(end++));
				}
				if (end >= query.length()) {
					throw new QueryParsingException("Unterminated string at position " + i);
				}
				tokens.add(new QueryToken(EQueryTokenType.LITERAL, text.toString(), i));
				i = end + 1;
			} else if ("()[],".indexOf(c) >= 0) {
				tokens.add(new QueryToken(SINGLE_CHARACTER_TYPES.get(c), String.valueOf(c), i));
				i++;
			} else if ("=!<>~".indexOf(c) >= 0) {
				int length = 1;
				if (c != '=' && c != '~' && i + 1 < query.length() && query.charAt(i + 1) == '=') {
					length = 2;
				}
				String operator = query.substring(i, i + length);
				if (operator.equals("!")) {
					throw new QueryParsingException("Unknown operator ! at position " + i);
				}
				tokens.add(new QueryToken(EQueryTokenType.OPERATOR, operator, i));
				i += length;
			} else {
				int end = i;
				while (end < query.length() && !Character.isWhitespace(query.charAt(end))
						&& WORD_DELIMITERS.indexOf(query.charAt(end)) < 0) {
					end++;
				}
				if (query.startsWith("()", end)) {
					end += 2;
				}
				String word = query.substring(i, end);
				tokens.add(new QueryToken(KEYWORD_TYPES.getOrDefault(word.toLowerCase(Locale.ROOT),
						EQueryTokenType.LITERAL), word, i));
				i = end;
			}
		}
		return tokens;
	}

	/** The token types of the single characters. */
	private static final Map<Character, EQueryTokenType> SINGLE_CHARACTER_TYPES = Map.of('(',
			EQueryTokenType.PAREN_OPEN, ')', EQueryTokenType.PAREN_CLOSE, '[', EQueryTokenType.BRACKET_OPEN, ']',
			EQueryTokenType.BRACKET_CLOSE, ',', EQueryTokenType.COMMA);

	/** The token types of the keywords. */
	private static final Map<String, EQueryTokenType> KEYWORD_TYPES = Map.of("and", EQueryTokenType.AND, "or",
			EQueryTokenType.OR, "not", EQueryTokenType.NOT, "in", EQueryTokenType.IN);

	/** A condition on the values of an object at a point in time. */
	private interface ICondition {

		/** Returns whether the condition holds for the values (by column; {@code null} where missing). */
		boolean holds(Function<String, String> values);
	}

	/** A compiled query: its condition and the columns it reads. */
	private static class Query {

		/** The index queried. */
		private final IKeyedObjectIndex<?> index;

		/** The columns read: those of the query, then the extra ones. */
		private final List<String> columns = new ArrayList<>();

		/** The columns the trend collector needs. */
		private final List<String> extraColumns;

		/** The condition of the query. */
		private ICondition condition;

		private Query(IKeyedObjectIndex<?> index, List<String> extraColumns) {
			this.index = index;
			this.extraColumns = extraColumns;
		}

		/** Registers a column the condition reads and returns its type. */
		private EKeyedObjectType addColumn(String column) throws StorageException {
			if (!columns.contains(column)) {
				columns.add(column);
			}
			return index.getColumnType(column);
		}

		/** Reads the states of all objects (with an entry in any known or queried column) up to the timestamp. */
		private List<TimedShallowObjectState> readStates(long timestamp) throws StorageException {
			for (String column : index.getKnownColumns().getFirstList()) {
				if (!columns.contains(column)) {
					columns.add(column);
				}
			}
			for (String column : extraColumns) {
				if (!columns.contains(column)) {
					columns.add(column);
				}
			}
			return index.query(columns, new PairList<>(), timestamp);
		}

		/** Returns whether the object exists at the timestamp and matches the condition. */
		private boolean matches(TimedShallowObjectState state, long timestamp) {
			boolean exists = false;
			for (int i = 0; i < columns.size(); i++) {
				exists |= valueAt(state, i, timestamp) != null;
			}
			return exists && condition.holds(column -> valueAt(state, columns.indexOf(column), timestamp));
		}

		/** Returns the values of the extra columns of the object at the timestamp. */
		private List<String> valuesOfExtraColumns(TimedShallowObjectState state, long timestamp) {
			List<String> values = new ArrayList<>();
			for (String column : extraColumns) {
				values.add(valueAt(state, columns.indexOf(column), timestamp));
			}
			return values;
		}

		/** Returns the value of the column (by position) of the object at the timestamp, or {@code null}. */
		private static String valueAt(TimedShallowObjectState state, int column, long timestamp) {
			if (column < 0 || column >= state.getValuesOverTime().length) {
				return null;
			}
			SortedMap<Long, String> values = state.getValuesOverTime()[column];
			if (values == null) {
				return null;
			}
			SortedMap<Long, String> upToTimestamp = values.headMap(timestamp + 1);
			if (upToTimestamp.isEmpty()) {
				return null;
			}
			return upToTimestamp.get(upToTimestamp.lastKey());
		}
	}

	/** Parses the tokens into a condition (recursive descent). */
	private static class Parser {

		/** The tokens. */
		private final List<QueryToken> tokens;

		/** The query being compiled (registers the columns). */
		private final Query query;

		/** The position of the next token. */
		private int position = 0;

		private Parser(List<QueryToken> tokens, Query query) {
			this.tokens = tokens;
			this.query = query;
		}

		private ICondition parseOr() throws QueryParsingException, StorageException {
			ICondition left = parseAnd();
			while (nextIs(EQueryTokenType.OR)) {
				position++;
				ICondition first = left;
				ICondition second = parseAnd();
				left = values -> first.holds(values) || second.holds(values);
			}
			return left;
		}

		private ICondition parseAnd() throws QueryParsingException, StorageException {
			ICondition left = parseNot();
			while (nextIs(EQueryTokenType.AND)) {
				position++;
				ICondition first = left;
				ICondition second = parseNot();
				left = values -> first.holds(values) && second.holds(values);
			}
			return left;
		}

		private ICondition parseNot() throws QueryParsingException, StorageException {
			if (nextIs(EQueryTokenType.NOT)) {
				position++;
				ICondition negated = parseNot();
				return values -> !negated.holds(values);
			}
			if (nextIs(EQueryTokenType.PAREN_OPEN)) {
				position++;
				ICondition inner = parseOr();
				expect(EQueryTokenType.PAREN_CLOSE);
				return inner;
			}
			return parseComparison();
		}

		private ICondition parseComparison() throws QueryParsingException, StorageException {
			String column = expect(EQueryTokenType.LITERAL).getText();
			EKeyedObjectType type = query.addColumn(column);
			if (nextIs(EQueryTokenType.IN)) {
				position++;
				expect(EQueryTokenType.BRACKET_OPEN);
				List<String> listValues = new ArrayList<>();
				if (!nextIs(EQueryTokenType.BRACKET_CLOSE)) {
					listValues.add(expect(EQueryTokenType.LITERAL).getText());
					while (nextIs(EQueryTokenType.COMMA)) {
						position++;
						listValues.add(expect(EQueryTokenType.LITERAL).getText());
					}
				}
				expect(EQueryTokenType.BRACKET_CLOSE);
				return values -> listValues.stream().anyMatch(value -> compare(type, values.apply(column), "=", value));
			}
			String operator = expect(EQueryTokenType.OPERATOR).getText();
			String value = expect(EQueryTokenType.LITERAL).getText();
			return values -> compare(type, values.apply(column), operator, value);
		}

		private boolean nextIs(EQueryTokenType type) {
			return position < tokens.size() && tokens.get(position).getType() == type;
		}

		private QueryToken expect(EQueryTokenType type) throws QueryParsingException {
			if (!nextIs(type)) {
				if (position < tokens.size()) {
					throw new QueryParsingException("Expected " + type + " but found " + tokens.get(position).getText(),
							tokens.get(position));
				}
				throw new QueryParsingException("Expected " + type + " at the end of the query");
			}
			return tokens.get(position++);
		}
	}

	/** Returns whether the value of the object (maybe {@code null}) relates to the query's value by the operator. */
	private static boolean compare(EKeyedObjectType type, String objectValue, String operator, String queryValue) {
		if (operator.equals("!=")) {
			return !compare(type, objectValue, "=", queryValue);
		}
		if (objectValue == null) {
			return false;
		}
		if (operator.equals("~")) {
			return objectValue.toLowerCase(Locale.ROOT).contains(queryValue.toLowerCase(Locale.ROOT));
		}
		if (type == EKeyedObjectType.STRING_LIST && operator.equals("=")) {
			return Arrays.stream(objectValue.split(",")).anyMatch(element -> element.trim().equalsIgnoreCase(queryValue));
		}
		int comparison;
		Double objectNumber = toNumber(type, objectValue);
		Double queryNumber = toNumber(type, queryValue);
		if (objectNumber != null && queryNumber != null) {
			comparison = Double.compare(objectNumber, queryNumber);
		} else {
			comparison = objectValue.compareToIgnoreCase(queryValue);
		}
		switch (operator) {
		case "=":
			return comparison == 0;
		case "<":
			return comparison < 0;
		case "<=":
			return comparison <= 0;
		case ">":
			return comparison > 0;
		default:
			return comparison >= 0;
		}
	}

	/** Returns the value as number (dates as milliseconds), or {@code null} for other types or values. */
	private static Double toNumber(EKeyedObjectType type, String value) {
		if (type != EKeyedObjectType.NUMBER && type != EKeyedObjectType.DATE) {
			return null;
		}
		try {
			return Double.parseDouble(value);
		} catch (NumberFormatException e) {
			if (type == EKeyedObjectType.DATE) {
				try {
					return (double) LocalDate.parse(value).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
				} catch (DateTimeParseException dateException) {
					return null;
				}
			}
			return null;
		}
	}
}
