package com.melnevo.index.migration.finding;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.melnevo.core.migration.IJsonMigration;

import eu.cqse.check.framework.core.registry.CheckMapping;
import eu.cqse.check.framework.core.registry.OptionMapping;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.resources.Resource;

/**
 * Generates a {@link IJsonMigration} based on the old and new check mappings
 * for a rename/changed group of certain findings. It does this by creating
 * deletion/replacement migrations for all changed or removed checks.
 */
public class DataDrivenFindingMigration implements IJsonMigration {

	/**
	 * Name of the files that contain the check mappings for migrations. It expects
	 * that each new version of these mappings resides in the resources folder in a
	 * separate file that ends on `v{version}.tsv`. Where the `{version}` is the
	 * storage system version these mappings are for. For instance, if we had
	 * finished migrating to storage system version 66 then the original mappings
	 * file will remain on version 66. If we then need to change these mappings
	 * again to work with the next storage system version we can put the new
	 * mappings in a file called `check-mappings.v67.tsv` without touching the old
	 * v66 file.
	 */
	public static final String CHECK_MAPPINGS_MIGRATION_FILE_PREFIX = "check-mappings.v";
	/**
	 * Prefix of the mapping files used by migrateFromReadableNameToIds; the full name is this
	 * prefix, the storage system version and ".tsv", e.g. "check-mappings-rename-only.v70.tsv" for
	 * version 70.
	 */
	private static final String CHECK_MAPPINGS_RENAME_MIGRATION_FILE_PREFIX = "check-mappings-rename-only.v";

	/**
	 * Name of the files that contain the option mapping for migrations. It works
	 * similar to the {@link #CHECK_MAPPINGS_MIGRATION_FILE_PREFIX} but tracks
	 * option controlled migrations for checks and other resources.
	 */
	public static final String OPTION_MAPPING_MIGRATION_FILE_PREFIX = "option-mapping.v";

	/**
	 * The location for all migrations that are related to the internal checks
	 * (quality indicator, quality category).
	 */
	public static final String INTERNAL_CHECKS_MIGRATIONS_LOCATION = "/META-INF/migrations/internal-checks/";

	/**
	 * Sub-migrations in the order they were added; migrateJson applies them in this order, so
	 * option replacements for a check run before the replacement or deletion of the check itself.
	 */
	private final List<IJsonMigration> jsonMigrations = new ArrayList<>();

	/**
	 * Builds one group of sub-migrations per changed mapping pair, in the order of the pair list.
	 */
	private DataDrivenFindingMigration(PairList<CheckMapping, CheckMapping> changedMappings,
									ListMap<String, OptionMapping> optionMappings, boolean useFindingIds) {
		for (Pair<CheckMapping, CheckMapping> changedMapping : changedMappings) {
			addMigrations(changedMapping, optionMappings, useFindingIds);
		}
	}

	/**
	 * Adds migrations for one old/new mapping pair: first one replacement per option mapping of
	 * the old check, then either a deletion or a replacement of the check's own option.
	 */
	private void addMigrations(Pair<CheckMapping, CheckMapping> changedMapping,
							   ListMap<String, OptionMapping> optionMappings, boolean useFindingIds) {
		CheckMapping oldMapping = changedMapping.getFirst();
		CheckMapping newMapping = changedMapping.getSecond();
		// Option mappings are looked up by the old check id, so a renamed check still finds the
		// options recorded for its previous id.
		boolean hasCheckAnyOptionMapping = optionMappings.containsCollection(oldMapping.checkId);
		if (hasCheckAnyOptionMapping) {
			List<OptionMapping> checkOptionMappings = optionMappings.getCollection(oldMapping.checkId);
			// The option name is kept and only its group changes from the old group to the new
			// one.
			checkOptionMappings.forEach(
					mapping -> jsonMigrations.add(new ConfigurationOptionReplacement(mapping.optionName, oldMapping.group,
							mapping.optionName, newMapping.group)));
		}

		String oldCheck = oldMapping.readableCheckName;
		String newCheck = newMapping.readableCheckName;
		// With finding ids the configuration is keyed by check id instead of readable name; both
		// old and new keys switch together so the replacement stays consistent.
		if (useFindingIds) {
			oldCheck = oldMapping.checkId;
			newCheck = newMapping.checkId;

		}

		// A null default enablement in the new mapping marks the check as ignored, so its
		// configuration entry is removed rather than moved to the new group.
		if (newMapping.defaultEnablement == null) {
			// the check has no default enablement in the new mapping, so its option is
			// deleted
			jsonMigrations.add(new ConfigurationOptionDeletion(oldCheck, oldMapping.group));
		} else {
			jsonMigrations.add(
					new ConfigurationOptionReplacement(oldCheck, oldMapping.group, newCheck, newMapping.group));
		}
	}

	/**
	 * Applies all collected sub-migrations to the same JSON node, each one seeing the result of
	 * the previous.
	 */
	@Override
	public void migrateJson(ObjectNode json) {
		for (IJsonMigration migration : jsonMigrations) {
			migration.migrateJson(json);
		}
	}

	/**
	 * The check mappings and option mapping for are expected to be in the given
	 * resources and with a file name that ends on `v{version}.tsv`. See
	 * {@link #CHECK_MAPPINGS_MIGRATION_FILE_PREFIX} for more details on the
	 * mapping.
	 */
	public static DataDrivenFindingMigration migrateQualityIndicatorAndCategory(Class<?> context, String basePath,
																		 int oldVersion, boolean useFindingIds) {
		// Both check mapping files are required, while the option mapping file may be absent. For
		// oldVersion 66 this reads "check-mappings.v66.tsv", the optional "option-mapping.v66.tsv"
		// and "check-mappings.v67.tsv" under basePath.
		Resource oldMappingsResources = Resource.of(context, basePath + CHECK_MAPPINGS_MIGRATION_FILE_PREFIX + oldVersion + ".tsv");
		Resource oldOptionsMappingResource = Resource
				.asOptional(context, basePath + OPTION_MAPPING_MIGRATION_FILE_PREFIX + oldVersion + ".tsv").orElse(null);
		Resource newMappingsResources = Resource.of(context, basePath + CHECK_MAPPINGS_MIGRATION_FILE_PREFIX + (oldVersion + 1) + ".tsv");
		return migrateQualityIndicatorAndCategory(oldMappingsResources, oldOptionsMappingResource,
				newMappingsResources, useFindingIds);
	}

	/**
	 * Migrates from readable check names to the finding ids in the configuration.
	 * The names in the
	 * {@link DataDrivenFindingMigration#CHECK_MAPPINGS_RENAME_MIGRATION_FILE_PREFIX}
	 * file have the version number appended at the end according to the
	 * {@link EStorageSystemVersion} value.
	 *
	 * @param context  location of the check mapping file
	 * @param basePath base path for the resources folder
	 * @param version  storage system version
	 * @return the configuration option replacements for the old configuration names
	 */
	public static List<IJsonMigration> migrateFromReadableNameToIds(Class<?> context, String basePath, int version) {
		// The rename file must exist for the given version, e.g.
		// "check-mappings-rename-only.v70.tsv" for version 70.
		Resource checkMappingsResources = Resource
				.of(context, basePath + CHECK_MAPPINGS_RENAME_MIGRATION_FILE_PREFIX + version + ".tsv");
		Map<String, CheckMapping> checkMappings = CheckMapping.readMappingsFromTsv(checkMappingsResources);
		// Every mapping in the file yields a replacement from readable name to check id within the
		// same group, whether or not the name actually differs from the id.
		return CollectionUtils.map(checkMappings.values(),
				mapping -> new ConfigurationOptionReplacement(mapping.readableCheckName, mapping.group, mapping.checkId,
						mapping.group));
	}

	@VisibleForTesting
	static DataDrivenFindingMigration migrateQualityIndicatorAndCategory(Resource oldMappingsResources,
																  Resource oldOptionsMappingResource, Resource newMappingsResources, boolean useFindingIds) {

		Map<String, CheckMapping> oldMappings = CheckMapping.readMappingsFromTsv(oldMappingsResources);
		Map<String, CheckMapping> newMappings = CheckMapping.readMappingsFromTsv(newMappingsResources);
		// Starts with an empty map so that a missing option file simply yields no option
		// replacements.
		ListMap<String, OptionMapping> oldOptionMappings = new ListMap<>();
		if (oldOptionsMappingResource != null) {
			oldOptionMappings = OptionMapping.readMappingsFromTsv(oldOptionsMappingResource);
		}

		return new DataDrivenFindingMigration(determineChangedMappings(oldMappings, newMappings), oldOptionMappings,
				useFindingIds);
	}

	/**
	 * Determine changed mappings i.e., the changed CAT or QI.
	 */
	@VisibleForTesting
	static PairList<CheckMapping, CheckMapping> determineChangedMappings(Map<String, CheckMapping> oldMappings,
																	   Map<String, CheckMapping> newMappings) {

		PairList<CheckMapping, CheckMapping> changedMappings = new PairList<>();
		// Only old check ids are visited, so checks that exist only in the new mapping produce no
		// migration.
		for (String checkId : oldMappings.keySet()) {
			CheckMapping oldMapping = oldMappings.get(checkId);
			CheckMapping newMapping = newMappings.get(checkId);
			// Every old check must still appear in the new mapping; otherwise the migration fails
			// instead of silently dropping the check's configuration.
			Preconditions.checkState(newMapping != null,
					"There is an old mapping for check " + checkId + " that is missing in the new version." +
							" If the check has been removed also remove the entry from the previous mapping file.");
			// A pair counts as changed when the group differs or when the check became ignored,
			// meaning its default enablement is null in the new mapping.
			if (oldMapping.group.equals(newMapping.group) && !isCheckIgnoredInNewMapping(oldMapping, newMapping)) {
				// both mapping to the same group and not ignored in the new mapping
				continue;
			}
			changedMappings.add(oldMapping, newMapping);
		}
		return changedMappings;
	}


	/**
	 * A check is ignored in the new mapping if its default enablement was removed and is now
	 * null in the new mapping.
	 */
	private static boolean isCheckIgnoredInNewMapping(CheckMapping oldMapping, CheckMapping newMapping) {
		// Identity comparison on the enablement values; the result is true only when the new value
		// is null and the old one is not.
		return oldMapping.defaultEnablement != newMapping.defaultEnablement
				&& newMapping.defaultEnablement == null;
	}
}
