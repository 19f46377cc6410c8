package com.melnevo.index.usage_data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Display name of the committer. Displayed in the user interface to show who
 * wrote specific code.
 */
@ExportToTypeScript
public class CommitterDisplayName implements Comparable<CommitterDisplayName> {

	/** {@link IndividualName#userName} */
	@JsonProperty("userName")
	public final String userName;

	/** {@link IndividualName#fullName} */
	@JsonProperty("fullName")
	public final String fullName;

	/** Comma-separated list of {@link IndividualName#alias}. */
	@JsonProperty("commaSeparatedAliases")
	public final String commaSeparatedAliases;

	/** Constructor. */
	public CommitterDisplayName(String userName, String fullName, List<String> aliases) {
		this.userName = userName;
		this.fullName = fullName;
		// Aliases are joined with a comma and a space. For example, ["a", "b"] gives "a, b", and
		// an empty list gives an empty string.
		this.commaSeparatedAliases = StringUtils.concat(aliases.listIterator(), ", ");
	}

	/** Constructor with only aliases; user name and full name are left empty. */
	public CommitterDisplayName(List<String> aliases) {
		// Empty strings rather than null keep equals, hashCode and compareTo usable.
		this.userName = "";
		this.fullName = "";
		this.commaSeparatedAliases = StringUtils.concat(aliases.listIterator(), ", ");
	}

	@Override
	public int compareTo(@NonNull CommitterDisplayName c) {
		// Ordering uses only the user name. Two names that differ only in full name or aliases
		// compare as 0 while not being equal.
		return userName.compareTo(c.userName);
	}

	@Override
	public boolean equals(Object c) {
		if (c == null || getClass() != c.getClass()) {
			return false;
		}
		// All three fields must match for two names to be equal.
		return userName.equals(((CommitterDisplayName) c).userName)
				&& fullName.equals(((CommitterDisplayName) c).fullName)
				&& commaSeparatedAliases.equals(((CommitterDisplayName) c).commaSeparatedAliases);
	}

	@Override
	public int hashCode() {
		// The hash is the sum of the three field hashes, so it covers the same fields as equals.
		return userName.hashCode() + fullName.hashCode() + commaSeparatedAliases.hashCode();
	}

}
