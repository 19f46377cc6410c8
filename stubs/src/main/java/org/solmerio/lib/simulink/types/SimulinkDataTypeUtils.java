// Stand-in for the host engine's org.solmerio.lib.simulink.types.SimulinkDataTypeUtils (not part of this program): only the members this program calls.
package org.solmerio.lib.simulink.types;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkInPort;

/**
 * Helpers for Simulink data type names: built-in types ("double", "int8", ...), fixed-point types ("fixdt(1,16,3)",
 * "sfix16_En3"), enum types ("Enum: Color") and buses ("Bus", "Bus: Name"); the analysis writes unknown types as
 * "Unknown" and fixed-point types as "fixdt".
 */
public class SimulinkDataTypeUtils {

	/** The built-in data types. */
	private static final Set<String> BUILT_IN_DATA_TYPES = Set.of("double", "single", "half", "int8", "uint8", "int16",
			"uint16", "int32", "uint32", "int64", "uint64", "boolean", "string");

	/** The floating point data types, largest range first. */
	private static final List<String> FLOATING_POINT_DATA_TYPES = List.of("double", "single", "half");

	/** The next larger integer type of each integer type. */
	private static final Map<String, String> LARGER_INTEGER_TYPES = Map.of("int8", "int16", "uint8", "uint16", "int16",
			"int32", "uint16", "uint32", "int32", "int64", "uint32", "uint64", "int64", "int64", "uint64", "uint64");

	/** Matches fixdt(signed, word length[, fraction length]). */
	private static final Pattern FIXDT = Pattern.compile("fixdt\\(\\s*(0|1|true|false)\\s*,\\s*(\\d+)\\s*(?:,\\s*(-?\\d+)\\s*)?\\)");

	/** Matches the short fixed-point names, e.g. sfix16 or ufix8_En3. */
	private static final Pattern FIX_NAME = Pattern.compile("([su])fix(\\d+)(_.*)?");

	/** Matches a typed MATLAB value, e.g. int8(5). */
	private static final Pattern TYPED_VALUE = Pattern.compile("(\\w+)\\s*\\(.*\\)", Pattern.DOTALL);

	private SimulinkDataTypeUtils() {
		// static helpers only
	}

	/** Returns the output data type the block declares (the parameter "OutDataTypeStr"), or {@code null}. */
	public static String getUnresolvedOutputDataType(SimulinkBlock block) {
		return block.getParameter("OutDataTypeStr");
	}

	/** Returns the value of a Constant block (the parameter "Value"). */
	public static String getInherentValueOfConstant(SimulinkBlock block) {
		return block.getParameter("Value");
	}

	/**
	 * Returns whether the data type of the signal at the in port follows from the block's output data type, i.e.
	 * the block's output is the same type as that input (no declared type counts as "same as first input").
	 */
	public static boolean isPortWithBackPropagation(SimulinkInPort port) {
		if (port == null || port.getBlock() == null) {
			return false;
		}
		String dataType = getUnresolvedOutputDataType(port.getBlock());
		if (dataType == null || "Inherit: Same as first input".equals(dataType)) {
			return "1".equals(port.getIndex());
		}
		if ("Inherit: Same as second input".equals(dataType)) {
			return "2".equals(port.getIndex());
		}
		return "Inherit: Same as input".equals(dataType) || "Inherit: All ports same datatype".equals(dataType)
				|| "Inherit: auto".equals(dataType);
	}

	/** Returns the indices of the block's in ports that carry data (not control signals, e.g. of a Switch). */
	public static Set<String> getInputDataPortNumbers(SimulinkBlock block) {
		Set<String> indices = new HashSet<>();
		for (SimulinkInPort inPort : block.getInPorts()) {
			indices.add(inPort.getIndex());
		}
		if (block.isOfType("Switch")) {
			indices.remove("2");
		} else if (block.isOfType("MultiPortSwitch")) {
			indices.remove("1");
		}
		return indices;
	}

	/** Returns whether the data type is built in. */
	public static boolean isBuiltInDataType(String dataType) {
		return dataType != null && BUILT_IN_DATA_TYPES.contains(dataType);
	}

	/** Returns whether the data type is an enum type ("Enum: Name"). */
	public static boolean isEnumDataType(String dataType) {
		return dataType != null && dataType.trim().toLowerCase(Locale.ROOT).startsWith("enum:");
	}

	/** Returns whether the data type is a floating point type. */
	public static boolean isFloatingPointDataType(String dataType) {
		return FLOATING_POINT_DATA_TYPES.contains(dataType);
	}

	/** Returns whether one of the data types is a fixed-point type. */
	public static boolean containsFixedPointDataTypes(Set<String> dataTypes) {
		return dataTypes.stream().anyMatch(SimulinkDataTypeUtils::isFixedPointDataType);
	}

	private static boolean isFixedPointDataType(String dataType) {
		return dataType != null && (dataType.startsWith("fixdt") || FIX_NAME.matcher(dataType).matches()
				|| dataType.startsWith("fi("));
	}

	/** Returns the floating point type with the largest range among the data types, if any. */
	public static Optional<String> selectFloatingPointDataTypeWithLargestRange(Set<String> dataTypes) {
		return FLOATING_POINT_DATA_TYPES.stream().filter(dataTypes::contains).findFirst();
	}

	/** Returns the next larger integer type (the type itself for 64 bit and all other types). */
	public static String getDataTypeWithLargerRange(String dataType) {
		return LARGER_INTEGER_TYPES.getOrDefault(dataType, dataType);
	}

	/**
	 * Returns the data type with the largest range: fixed-point before enum before bus before double before
	 * "Unknown" before the other numeric types (by the size of their range); other names come last. {@code null} for
	 * no data types.
	 */
	public static String selectDataTypeWithLargestRange(Set<String> dataTypes) {
		return dataTypes.stream().filter(Objects::nonNull).sorted().max(SimulinkDataTypeUtils::compareRangeOfNumericDataTypes)
				.orElse(null);
	}

	/** Compares the ranges of the data types as {@link #selectDataTypeWithLargestRange(Set)} orders them. */
	public static int compareRangeOfNumericDataTypes(String dataType1, String dataType2) {
		int rankComparison = Integer.compare(rank(dataType1), rank(dataType2));
		if (rankComparison != 0) {
			return rankComparison;
		}
		ENumericDataType numeric1 = toNumericDataType(dataType1);
		ENumericDataType numeric2 = toNumericDataType(dataType2);
		if (numeric1 == null || numeric2 == null) {
			return 0;
		}
		int rangeComparison = numeric1.range().compareTo(numeric2.range());
		if (rangeComparison != 0) {
			return rangeComparison;
		}
		return numeric1.max().compareTo(numeric2.max());
	}

	/** Returns the rank of the kind of data type (larger ranks have larger ranges). */
	private static int rank(String dataType) {
		if (isFixedPointDataType(dataType)) {
			return 6;
		}
		if ("enum".equals(dataType) || isEnumDataType(dataType)) {
			return 5;
		}
		if (dataType.startsWith("Bus")) {
			return 4;
		}
		if ("double".equals(dataType)) {
			return 3;
		}
		if ("Unknown".equals(dataType)) {
			return 2;
		}
		if (toNumericDataType(dataType) != null) {
			return 1;
		}
		return 0;
	}

	private static ENumericDataType toNumericDataType(String dataType) {
		try {
			return ENumericDataType.valueOf(dataType.toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** Returns the type with the smallest range that holds all values of the types; {@code null} for none. */
	public static ENumericDataType getContainingDataType(Set<ENumericDataType> dataTypes) {
		if (dataTypes.isEmpty()) {
			return null;
		}
		return Arrays.stream(ENumericDataType.values())
				.filter(candidate -> dataTypes.stream().allMatch(candidate::contains))
				.min(Comparator.comparing(ENumericDataType::range)).orElse(ENumericDataType.DOUBLE);
	}

	/** Returns the type with the smallest range; {@code null} for none. */
	public static ENumericDataType getSmallestDataType(Set<ENumericDataType> dataTypes) {
		return dataTypes.stream().min(Comparator.comparing(ENumericDataType::range)
				.thenComparing(Comparator.naturalOrder())).orElse(null);
	}

	/** Returns whether one of the types holds all values of the others. */
	public static boolean rangesAreCompatible(Set<ENumericDataType> dataTypes) {
		return dataTypes.isEmpty() || dataTypes.contains(getContainingDataType(dataTypes));
	}

	/**
	 * Returns the data type of a MATLAB value: the type of a typed value (e.g. "int8(5)", "logical(1)" is boolean,
	 * "fi(...)" fixed-point), "boolean" for true and false, and MATLAB's default "double" for everything else.
	 */
	public static String determineDataTypeOfValue(String value) {
		if (value == null) {
			return "double";
		}
		String text = value.trim();
		if ("true".equals(text) || "false".equals(text)) {
			return "boolean";
		}
		Matcher matcher = TYPED_VALUE.matcher(text);
		if (matcher.matches()) {
			String function = matcher.group(1);
			if ("logical".equals(function) || "boolean".equals(function)) {
				return "boolean";
			}
			if ("fi".equals(function)) {
				return "fixdt";
			}
			if (BUILT_IN_DATA_TYPES.contains(function)) {
				return function;
			}
		}
		return "double";
	}

	/**
	 * Returns the data type a fixed-point type stands for: the integer type for an unscaled fixed-point type of 8, 16,
	 * 32 or 64 bits (e.g. "fixdt(1,16,0)" is int16), "double" or "single" for fixdt('double') and fixdt('single'),
	 * otherwise "fixdt" (or the fixed-point expression itself, if it is to be kept). Enum types give "enum"; other
	 * types are returned as they are.
	 */
	public static String getRealDataTypeOfFixedDataType(String dataType, boolean keepFixdtExpression) {
		if (dataType == null) {
			return null;
		}
		String text = dataType.trim();
		if (isEnumDataType(text)) {
			return "enum";
		}
		if (!isFixedPointDataType(text)) {
			return text;
		}
		String compact = text.replace("'", "").replace("\"", "");
		if ("fixdt(double)".equals(compact) || "fixdt(single)".equals(compact)) {
			return compact.substring("fixdt(".length(), compact.length() - 1);
		}
		Matcher fixdt = FIXDT.matcher(compact);
		if (fixdt.matches() && (fixdt.group(3) == null || Integer.parseInt(fixdt.group(3)) == 0)) {
			boolean signed = "1".equals(fixdt.group(1)) || "true".equals(fixdt.group(1));
			Optional<String> integerType = integerType(signed, Integer.parseInt(fixdt.group(2)));
			if (integerType.isPresent()) {
				return integerType.get();
			}
		}
		Matcher name = FIX_NAME.matcher(compact);
		if (name.matches() && name.group(3) == null) {
			Optional<String> integerType = integerType("s".equals(name.group(1)), Integer.parseInt(name.group(2)));
			if (integerType.isPresent()) {
				return integerType.get();
			}
		}
		return keepFixdtExpression ? text : "fixdt";
	}

	private static Optional<String> integerType(boolean signed, int wordLength) {
		if (wordLength != 8 && wordLength != 16 && wordLength != 32 && wordLength != 64) {
			return Optional.empty();
		}
		return Optional.of((signed ? "int" : "uint") + wordLength);
	}
}
