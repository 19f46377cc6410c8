package com.melnevo.index.migration.finding;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.IXmlMigration;
import com.melnevo.core.migration.MigrationException;

import eu.cqse.check.framework.core.registry.CheckMapping;
import eu.cqse.check.framework.core.registry.OptionMapping;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.resources.Resource;
import org.w3c.dom.Document;

/**
 * Migrates findings of quality-indicator and/or analysis-group analyses from a previous version of the analysis to
 * another without manual effort. The migration works based on data files, which may be used to guide the migrations
 * from previous to newer analysis versions.
 */
public class DataDrivenFindingMigration implements IXmlMigration, IJsonMigration {

	/**
	 * The file prefix for the category mapping files. The full file name looks like
	 * <code>check-mappings.v19.tsv</code>. The prefix is followed by the version number of the current check name
	 * structure and the <code>.tsv</code> file suffix.
	 */
	public static final String CHECK_MAPPINGS_MIGRATION_FILE_PREFIX = "check-mappings.v";

	/**
	 * The file prefix for the category mapping files that perform "rename only migrations". A rename only migration has
	 * the same old and new group. A rename-only mapping exists both in the current version ("old version") as well as
	 * the next version ("new version"). Only the old/new name of the checks has been changed. The full file name looks
	 * like <code>check-mappings-rename-only.v19.tsv</code>. The prefix is followed by the version number of the current
	 * check name structure and the <code>.tsv</code> file suffix.
	 * <p>
	 * The main difference to {@link #CHECK_MAPPINGS_MIGRATION_FILE_PREFIX} is that in this case no rename mapping files
	 * are required for the new version bundle. It is sufficient to create this mapping file for the last version (see
	 * example). For an actual migration see
	 * {@link DataDrivenFindingMigration#migrateQualityIndicatorAndCategory(Class, String, int, boolean)}
	 * <p>
	 * Example: have have 3 versions: v20 (current version), v19, and v18. We recently decided to migrate from name x1
	 * to y1 and x2 to y2.
	 * <ul>
	 * <li>create a rename only mapping file for v20, e.g., <code>check-mappings-rename-only.v20.tsv</code>
	 * <li>create rename mapping files for only the versions v18 and v19 with, e.g., <code>check-mappings.v19.tsv</code>
	 * , and define the group mapping. : x1:someGroup->y1:someGroup, x2:someOtherGroup-->y1:someOtherGroup
	 * </ul>
	 * See {@link #migrateFromReadableNameToIds(Class, String, int)}, for an example call. Use this type of migration
	 * when you do not need to move checks across groups, e.g., when you introduce checkIds. If you face any issues, you
	 * can extend the rename migration from above to v19: x1:someGroup->y1:someGroup, x2:someOtherGroup-->y1:someOtherGroup,
	 * x1:someGroup->x1:someGroup, x2:someGroup->x2:someOtherGroup
	 * <p>
	 */
	private static final String CHECK_MAPPINGS_RENAME_MIGRATION_FILE_PREFIX = "check-mappings-rename-only.v";

	/**
	 * The file prefix for the option mapping files. The full file name looks like
	 * <code>option-mapping.v19.tsv</code>. The prefix is followed by the version number of the current check name
	 * structure and the <code>.tsv</code> file suffix.
	 */
	public static final String OPTION_MAPPING_MIGRATION_FILE_PREFIX = "option-mapping.v";

	/** The directory containing the migration files for internal checks. */
	public static final String INTERNAL_CHECKS_MIGRATIONS_LOCATION = "/META-INF/migrations/internal-checks/";

	/**
	 * XML migrations, applied in the order they were added.
	 */
	private final List<IXmlMigration> migrations = new ArrayList<>();

	/** The Json migrations to apply. */
	private final List<IJsonMigration> jsonMigrations = new ArrayList<>();

	private DataDrivenFindingMigration(PairList<CheckMapping, CheckMapping> changedMappings,
			ListMap<String, OptionMapping> optionMappings, boolean useFindingIds) {

		// One XML and one JSON migration is created per check whose group changed, in the
		// iteration order of the pair list.
		for (Pair<CheckMapping, CheckMapping> changedMapping : changedMappings) {
			addMigrations(changedMapping, optionMappings, useFindingIds);
		}
	}

	/**
	 * Given the old and new check to category mapping, determines the nodes that will be "moved" and adds a
	 * {@link FindingReplacement} to the list of migrations.
	 */
	private void addMigrations(Pair<CheckMapping, CheckMapping> changedMapping,
			ListMap<String, OptionMapping> optionMappings, boolean useFindingIds) {
		CheckMapping oldMapping = changedMapping.getFirst();
		CheckMapping newMapping = changedMapping.getSecond();

		List<OptionReplacement> optionReplacements = new ArrayList<>();
		// Option migrations are looked up by the old check id; checks without options get an empty
		// replacement array.
		if (optionMappings.containsCollection(oldMapping.checkId)) {
			List<OptionMapping> checkOptionMappings = optionMappings.getCollection(oldMapping.checkId);
			// Options keep their names and move only from the old group to the new group.
			optionReplacements = checkOptionMappings.stream().map(mapping -> mapping.optionName).map(
					name -> new OptionReplacement(name, oldMapping.group, name, newMapping.group))
					.collect(Collectors.toList());
			// Option JSON migrations are added before the check's own JSON migration, so they run
			// first.
			checkOptionMappings.forEach(mapping -> jsonMigrations.add(new JsonFindingReplacement(mapping.optionName,
					oldMapping.group, mapping.optionName, newMapping.group)));
		}

		String oldCheck = oldMapping.readableCheckName;
		String newCheck = newMapping.readableCheckName;
		// With finding ids, both sides are matched by check id instead of readable name.
		if (useFindingIds) {
			oldCheck = oldMapping.checkId;
			newCheck = newMapping.checkId;
		}
		migrations.add(new FindingReplacement(oldCheck, oldMapping.group, newCheck, newMapping.group,
				optionReplacements.toArray(new OptionReplacement[0])));
		jsonMigrations.add(new JsonFindingReplacement(oldCheck, oldMapping.group, newCheck, newMapping.group));
	}

	/** Applies all migrations to the given document. */
	@Override
	public void migrate(Document document) throws MigrationException {
		for (IXmlMigration migration : migrations) {
			migration.migrate(document);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void migrateJson(ObjectNode json) {
		for (IJsonMigration migration : jsonMigrations) {
			migration.migrateJson(json);
		}
	}

	/**
	 * Divides the provided file set into old mappings, old options mappings and new mappings and finally creates a
	 * new migration with these.
	 * @param context
	 *            the class from which to load the resource, in most cases you can provide "this" here.
	 * @param basePath
	 *            The path to the directory in which the resources are located
	 * @param oldVersion
	 *            The last version of the quality indicator and category id structure (that will be migrated from)
	 * @param useFindingIds
	 *            true, if checks are refactored from readable names to ids.
	 */
	public static DataDrivenFindingMigration migrateQualityIndicatorAndCategory(Class<?> context, String basePath,
			int oldVersion, boolean useFindingIds) {
		// Both check mapping files are required. The new mapping is read from the file for
		// oldVersion + 1, e.g. v19 to v20.
		Resource oldMappingsResources = Resource.of(context,
				basePath + CHECK_MAPPINGS_MIGRATION_FILE_PREFIX + oldVersion + ".tsv");
		// The option mapping file is optional; when it is missing the value is null and no option
		// migrations are created.
		Resource oldOptionsMappingResource = Resource.asOptional(context,
				basePath + OPTION_MAPPING_MIGRATION_FILE_PREFIX + oldVersion + ".tsv").orElse(null);
		Resource newMappingsResources = Resource.of(context,
				basePath + CHECK_MAPPINGS_MIGRATION_FILE_PREFIX + (oldVersion + 1) + ".tsv");

		return migrateQualityIndicatorAndCategory(oldMappingsResources, oldOptionsMappingResource, newMappingsResources,
				useFindingIds);
	}

	/**
	 * Renames all occurrences of check readable names in old json files. See
	 * {@link #CHECK_MAPPINGS_RENAME_MIGRATION_FILE_PREFIX}
	 * @param context
	 *            the class from which to load the resource, in most cases you can provide "this" here.
	 * @param basePath
	 *            The path to the directory in which the resources are located
	 * @param version
	 *            The changes in the upcoming version that will be migrated.
	 */
	public static List<IJsonMigration> migrateFromReadableNameToIds(Class<?> context, String basePath, int version) {
		Resource checkMappingsResources = Resource.of(context,
				basePath + CHECK_MAPPINGS_RENAME_MIGRATION_FILE_PREFIX + version + ".tsv");
		Map<String, CheckMapping> checkMappings = CheckMapping.readMappingsFromTsv(checkMappingsResources);
		// A rename-only migration keeps the group and swaps the readable name for the check id.
		return CollectionUtils.map(checkMappings.values(),
				mapping -> new JsonFindingReplacement(mapping.readableCheckName, mapping.group, mapping.checkId,
						mapping.group));
	}

	/**
	 * Creates a {@link DataDrivenFindingMigration} from the given mapping resources. See
	 * {@link #migrateQualityIndicatorAndCategory(Class, String, int, boolean)}.
	 */
	@VisibleForTesting
	static DataDrivenFindingMigration migrateQualityIndicatorAndCategory(Resource oldMappingsResources,
			Resource oldOptionsMappingResource, Resource newMappingsResources, boolean useFindingIds) {
		Map<String, CheckMapping> oldMappings = CheckMapping.readMappingsFromTsv(oldMappingsResources);
		Map<String, CheckMapping> newMappings = CheckMapping.readMappingsFromTsv(newMappingsResources);
		ListMap<String, OptionMapping> oldOptionMappings = new ListMap<>();
		// Without an option file, an empty map makes addMigrations skip all option replacements.
		if (oldOptionsMappingResource != null) {
			oldOptionMappings = OptionMapping.readMappingsFromTsv(oldOptionsMappingResource);
		}

		return new DataDrivenFindingMigration(determineChangedMappings(oldMappings, newMappings), oldOptionMappings,
				useFindingIds);
	}

	/**
	 * Determines the checks whose group differs between the old and new mappings. Every check of the old mappings must
	 * still be mapped in the new mappings, otherwise the removal of the entry from the previous version's mapping file
	 * is recommended.
	 */
	@VisibleForTesting
	static PairList<CheckMapping, CheckMapping> determineChangedMappings(Map<String, CheckMapping> oldMappings,
			Map<String, CheckMapping> newMappings) {
		PairList<CheckMapping, CheckMapping> changedMappings = new PairList<>();
		for (String checkId : oldMappings.keySet()) {
			CheckMapping oldMapping = oldMappings.get(checkId);
			CheckMapping newMapping = newMappings.get(checkId);
			// Every old check must still appear in the new mapping; otherwise the whole migration
			// fails with IllegalStateException.
			Preconditions.checkState(newMapping != null,
					"There is an old mapping for check " + checkId + " that is missing in the new version."
							+ " If the check has been removed also remove the entry from the previous mapping file.");
			// Checks whose group is unchanged produce no migration, even when their readable name
			// changed.
			if (!oldMapping.group.equals(newMapping.group)) {
				changedMappings.add(oldMapping, newMapping);
			}
		}

		return changedMappings;
	}

}
