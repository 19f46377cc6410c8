package com.melnevo.index.migration.finding;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.melnevo.core.migration.IXmlMigration;
import com.melnevo.core.migration.MigrationException;

import eu.cqse.check.framework.core.registry.CheckMapping;
import eu.cqse.check.framework.core.registry.OptionMapping;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.resources.Resource;
import org.w3c.dom.Document;

/**
 * Finding migration driven by data from check mappings TSV files. This migration handles the following scenarios:
 * <ol>
 *     <li>
 *         Change finding category: searches through check mappings to find the findings that were moved to a
 *         different category/group. All findings that exist in the old group are moved to the new group.
 *     </li>
 *     <li>
 *         Change finding quality indicator: same approach as above, but for quality indicators
 *     </li>
 * </ol>
 *
 * In case a finding is moved between categories (or, most likely, simply renamed), one can optionally move the
 * existing options (for instance, exclusions) from the check using an option mapping file, by specifying the required
 * {@code option-mapping.vX.tsv} file when running the {@link #migrateQualityIndicatorAndCategory} method.
 */
public class DataDrivenFindingMigration implements IXmlMigration {

	/**
	 * Resource names are built as this prefix, the version number and ".tsv"; version 3 gives
	 * "check-mappings.v3.tsv" and its successor "check-mappings.v4.tsv".
	 */
	public static final String CHECK_MAPPINGS_MIGRATION_FILE_PREFIX = "check-mappings.v";

	/**
	 * The option mapping for a version is optional; when the file is absent no options are carried
	 * over for moved checks.
	 */
	public static final String OPTION_MAPPING_MIGRATION_FILE_PREFIX = "option-mapping.v";

	public static final String INTERNAL_CHECKS_MIGRATIONS_LOCATION = "/META-INF/migrations/internal-checks/";

	/**
	 * Applied in list order, one FindingReplacement per check whose group changed; each runs
	 * against the document as left by the ones before it.
	 */
	private final List<IXmlMigration> migrations = new ArrayList<>();


	/**
	 * Loads and processes all the relevant TSV files for the specified mapping version
	 * (and its successor version) and figures out which findings were moved into new groups.
	 */
	public static DataDrivenFindingMigration migrateQualityIndicatorAndCategory(Class<?> clazz, String classPath,
																				int from) {
		// The check mapping for the given version and for version from + 1 must both exist, while
		// the option mapping is looked up only for the given version.
		Resource previousFindingMappingsTsv = Resource
				.of(clazz, classPath + CHECK_MAPPINGS_MIGRATION_FILE_PREFIX + from + ".tsv");
		Resource optionalPreviousOptionMappingsTsv = Resource
				.asOptional(clazz, classPath + OPTION_MAPPING_MIGRATION_FILE_PREFIX + from + ".tsv").orElse(null);
		Resource currentFindingMappingsTsv = Resource
				.of(clazz, classPath + CHECK_MAPPINGS_MIGRATION_FILE_PREFIX + (from + 1) + ".tsv");
		return migrateQualityIndicatorAndCategory(previousFindingMappingsTsv, optionalPreviousOptionMappingsTsv,
				currentFindingMappingsTsv);
	}

	/**
	 * Takes resources directly so tests can pass their own TSV content; a null option mapping
	 * resource means no options are migrated.
	 */
	@VisibleForTesting
	/* package */ static DataDrivenFindingMigration migrateQualityIndicatorAndCategory(
			Resource previousFindingMappingsTsv, Resource optionalPreviousOptionMappingsTsv,
			Resource currentFindingMappingsTsv) {

		Map<String, CheckMapping> previousFindingMappings = CheckMapping.readMappingsFromTsv(previousFindingMappingsTsv);
		Map<String, CheckMapping> currentFindingMappings = CheckMapping.readMappingsFromTsv(currentFindingMappingsTsv);
		// Starts empty so that a missing option mapping file behaves like a file with no rows.
		ListMap<String, OptionMapping> previousOptionMappings = new ListMap<>();
		if (optionalPreviousOptionMappingsTsv != null) {
			previousOptionMappings = OptionMapping.readMappingsFromTsv(optionalPreviousOptionMappingsTsv);
		}
		return new DataDrivenFindingMigration(
				determineChangedMappings(previousFindingMappings, currentFindingMappings),
				previousOptionMappings);
	}

	/**
	 * Helper method that filters for those findings that were moved from one group/category to another, a case which
	 * we will intercept with a migration.
	 *
	 * @param previousFindingMappings Mapping from check id to finding for the previous version.
	 * @param currentFindingMappings Mapping from check id to finding for the current version.
	 * @return Class that maps from the check mapping in the previous version to the one at the current version for
	 * mappings that we want to migrate.
	 */
	@VisibleForTesting
	static PairList<CheckMapping, CheckMapping> determineChangedMappings(
			Map<String, CheckMapping> previousFindingMappings, Map<String, CheckMapping> currentFindingMappings) {
		PairList<CheckMapping, CheckMapping> changedMappings = new PairList<>();
		// Only checks known in the previous version are visited; checks that appear only in the
		// current version need no migration and are ignored.
		for (String checkId : previousFindingMappings.keySet()) {
			CheckMapping oldMapping = previousFindingMappings.get(checkId);
			CheckMapping newMapping = currentFindingMappings.get(checkId);

			// Fails the whole migration setup if a check disappeared, rather than silently
			// dropping its configured findings.
			Preconditions.checkState(newMapping != null, "There is an old mapping for check " + checkId + " "
					+ "that is missing in the new version. If the check has been removed also remove the entry from the previous "
					+ "mapping file.");

			// Only a group change triggers a migration; a check id that keeps its group yields
			// nothing, even if other columns changed.
			if (!oldMapping.group.equals(newMapping.group)) {
				changedMappings.add(oldMapping, newMapping);
			}
		}
		return changedMappings;
	}

	private DataDrivenFindingMigration(PairList<CheckMapping, CheckMapping> changedMappings,
									   ListMap<String, OptionMapping> optionMappings) {
		for (Pair<CheckMapping, CheckMapping> changedMapping : changedMappings) {
			CheckMapping oldMapping = changedMapping.getFirst();
			CheckMapping newMapping = changedMapping.getSecond();
			List<OptionReplacement> optionReplacements = new ArrayList<>();
			// Option names stay the same; only their group moves from the old to the new one, once
			// per option row listed for the old check id.
			if (optionMappings.containsCollection(oldMapping.checkId)) {
				optionReplacements = optionMappings.getCollection(oldMapping.checkId).stream()
						.map(optionMapping -> optionMapping.optionName)
						.map(optionName -> new OptionReplacement(optionName, oldMapping.group, optionName,
								newMapping.group)).collect(Collectors.toList());
			}
			migrations.add(new FindingReplacement(oldMapping.checkId, oldMapping.group, newMapping.checkId,
					newMapping.group, optionReplacements.toArray(new OptionReplacement[0])));
		}
	}

	@Override
	public void migrate(Document document) throws MigrationException {
		// Stops at the first migration that throws, leaving the document partly migrated.
		for (IXmlMigration migration : migrations) {
			migration.migrate(document);
		}
	}
}
