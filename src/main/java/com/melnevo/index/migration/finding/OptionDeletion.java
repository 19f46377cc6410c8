package com.melnevo.index.migration.finding;

/**
 * Removes the entry of an option from its analysis group. Options are stored as entries of the group just like
 * findings, so this removes them the same way.
 */
public class OptionDeletion extends FindingDeletion {

	/** Creates the migration that removes the option with the name from the analysis group. */
	public OptionDeletion(String name, String group) {
		// Nothing here is specific to options: the name and group reach the finding deletion
		// unchanged.
		super(name, group);
	}
}
