package com.melnevo.index.parse_log;

/** The analysis tools whose messages end up in the {@link ParseLogIndex}. */
public enum EParseLogOrigin {

	/** Clang-Tidy. */
	CLANG_TIDY,

	/** Cppcheck. */
	CPPCHECK
}
