package com.melnevo.index.tests.extractor.cmockatest;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Keywords to identify CMocka tests.
 */
public enum CMockaTestKeyword {

	CMOCKA_MAIN_TEST, CMOCKA_MAIN_TEST_NOSTATE;

	/** Returns the enum literal keywords as a set of their string representation */
	public static Set<String> valuesAsSet() {
		// Built anew on each call, so callers may modify the returned set.
		return Arrays.stream(values()).map(Enum::toString).collect(Collectors.toSet());
	}
}
