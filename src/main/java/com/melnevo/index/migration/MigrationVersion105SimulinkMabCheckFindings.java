package com.melnevo.index.migration;

import com.melnevo.index.migration.finding.JsonFindingDeletion;
import com.melnevo.index.migration.finding.JsonFindingMigrationBase;
import com.melnevo.index.migration.finding.JsonFindingReplacement;

import java.util.Arrays;
import java.util.List;

/**
 * Handles the removal of outdated Simulink check findings and the replacement of renamed or re-categorized Simulink
 * check findings.
 */
public class MigrationVersion105SimulinkMabCheckFindings {

	/** List of all finding migrations for the renamed and deleted Simulink checks. */
	public static final List<JsonFindingMigrationBase> MIGRATION_105_FINDING_MIGRATIONS = Arrays
			.asList(new JsonFindingReplacement("cqse.jmaab.db_0042", "Naming", "cqse.jmaab.db_0042", "Formatting"),
					new JsonFindingReplacement("Check for duplicated inports", "Naming",
							"Check for duplicated inports", "Formatting"),
					new JsonFindingReplacement("Allowed bus name templates", "Discouraged APIs",
							"Allowed bus type name templates", "Discouraged APIs"),
					new JsonFindingReplacement("cqse.naab.jc_0201", "Naming", "cqse.maab.jc_0201", "Naming"),
					new JsonFindingDeletion("Allowed Block Types on Function Level", "Bad Practice"),
					new JsonFindingReplacement("Minimum length", "Naming", "Minimum length of port names", "Naming"),
					new JsonFindingReplacement("Maximum length", "Naming", "Maximum length of port names", "Naming"),
					new JsonFindingReplacement("Maximum parameter name length", "Naming",
							"Maximum length of parameter names", "Naming"),
					new JsonFindingReplacement("Signal and bus min name length", "Naming",
							"Minimum length of bus names", "Naming"),
					new JsonFindingReplacement("Signal and bus max name length", "Naming",
							"Maximum length of bus names", "Naming"),
					new JsonFindingReplacement("Maximum Stateflow data name length", "Naming",
							"Maximum length of Stateflow data names", "Naming"),
					new JsonFindingReplacement("Maximum subsystem name length", "Naming",
							"Maximum length of subsystem names", "Naming"),
					new JsonFindingDeletion("Tunable value regex", "Error-prone Practices"),
					new JsonFindingReplacement("Check if signals are split into multiple sublines", "Bad Practice",
							"Check whether signals split into more than two sub lines at an intersection",
							"Bad Practice"),
					new JsonFindingReplacement("Mixing basic blocks and subsystems", "Bad practice",
							"Mixing basic blocks and subsystems", "Bad Practice"),
					new JsonFindingDeletion(
							"Block types that require incoming signals to have a label if content preview is disabled",
							"Bad Practice"));
}
