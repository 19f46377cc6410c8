package com.melnevo.index.findings.calculation;

import java.util.Locale;

/** How blacklisted (tolerated or false positive) findings are treated when findings are filtered. */
public enum EBlacklistingOption {

	/** Blacklisted findings are left out. */
	EXCLUDED,

	/** Blacklisted findings are included. */
	INCLUDED,

	/** Only blacklisted findings are included. */
	ONLY;

	/** Parses the option from a query parameter value, ignoring case (e.g. "excluded"). */
	public static EBlacklistingOption fromString(String value) {
		// Locale.ENGLISH keeps upper-casing independent of the default locale. Unknown values make
		// valueOf throw IllegalArgumentException.
		return valueOf(value.toUpperCase(Locale.ENGLISH));
	}
}
