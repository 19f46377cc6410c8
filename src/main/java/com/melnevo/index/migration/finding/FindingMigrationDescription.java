package com.melnevo.index.migration.finding;

/** Names a finding in an analysis profile for a migration: the finding's name and the name of its analysis group. */
public class FindingMigrationDescription {

	/** The name of the finding. */
	private final String name;

	/** The name of the analysis group of the finding. */
	private final String group;

	/** Constructor. */
	public FindingMigrationDescription(String name, String group) {
		// Neither name is checked, so null or a name missing from a profile is accepted here.
		this.name = name;
		this.group = group;
	}

	/** Returns the name of the finding. */
	public String getName() {
		return name;
	}

	/** Returns the name of the analysis group of the finding. */
	public String getGroup() {
		return group;
	}
}
