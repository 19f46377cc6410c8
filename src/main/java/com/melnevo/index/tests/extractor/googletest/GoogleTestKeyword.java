package com.melnevo.index.tests.extractor.googletest;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Supported Google Test Keywords for macros.
 */
public enum GoogleTestKeyword {
	TEST,
	TEST_P,
	TEST_F;

	/**
	 * @return Values as a set.
	 */
	public static Set<String> valuesAsSet() {
		// Builds a new set on each call from the constant names. The names must equal the macro
		// text exactly, since the extractor compares them with token texts.
		return Arrays.stream(values()).map(Enum::toString).collect(Collectors.toSet());
	}
}
