package com.melnevo.index.migration.finding;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.migration.IJsonMigration;

import eu.cqse.check.framework.core.EFindingEnablement;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;

/** Base class for JSON migrations of findings from one category to another. */
public abstract class JsonFindingMigrationBase implements IJsonMigration {

	/** Name of the old finding. */
	protected final String oldFindingName;

	/** Name of the analysis group of the old finding. */
	protected final String oldAnalysisGroup;

	/** Name of the new finding. */
	private final String newFindingName;

	/** The resulting analysis group. */
	private final String newAnalysisGroup;

	/** Enablement of old finding. */
	private String enablement;

	/** Holds the quality indicator and the analysis group {@link #oldAnalysisGroup}. */
	protected Pair<ObjectNode, ObjectNode> qualityIndicatorAndAnalysisGroup;

	/** JSON node corresponding to the options by finding enablements <code>{key: value}</code>. */
	protected ObjectNode options;

	/** see {@link EConflictResolutionStrategy} */
	private final EConflictResolutionStrategy conflictResolutionStrategy;

	/**
	 * Describes the approach in case of a conflict while inserting a finding with enablement into an analysis group,
	 * because there is already a specified enablement in the group.
	 */
	public enum EConflictResolutionStrategy {
		/**
		 * Throws an exception and the migration fails. If conflicts are unavoidable during the migration the
		 * {@link JsonFindingMigrationBase#conflictResolutionStrategy} should be changed.
		 */
		EXPECT_NO_CONFLICT,
		/**
		 * Overrides the existing enablement in the associated group. Use this strategy if you expect conflicts during a
		 * migration and the older enablement is not relevant.
		 */
		OVERWRITE,
		/**
		 * Keeps the enablement with the higher priority in the associated group.
		 */
		MERGE;
	}

	/**
	 * @param oldFindingName
	 *            the finding name that should be migrated. The finding must be present in the old findings, otherwise
	 *            the migration will do nothing
	 * @param oldAnalysisGroup
	 *            The analysis group of the old finding to be migrated
	 * @param newFindingName
	 *            The new name of the finding to be migrated.
	 * @param newAnalysisGroup
	 *            The analysis group of the new finding to be migrated.
	 */
	protected JsonFindingMigrationBase(String oldFindingName, String oldAnalysisGroup, String newFindingName,
			String newAnalysisGroup) {
		// Defaults to EXPECT_NO_CONFLICT, so any collision in the target group throws.
		this(oldFindingName, oldAnalysisGroup, newFindingName, newAnalysisGroup,
				EConflictResolutionStrategy.EXPECT_NO_CONFLICT);
	}

	/** Full constructor. See {@link #JsonFindingMigrationBase(String, String, String, String)}. */
	protected JsonFindingMigrationBase(String oldFindingName, String oldAnalysisGroup, String newFindingName,
			String newAnalysisGroup,
			EConflictResolutionStrategy conflictResolutionStrategy) {
		this.oldFindingName = oldFindingName;
		this.oldAnalysisGroup = oldAnalysisGroup;
		this.newFindingName = newFindingName;
		this.newAnalysisGroup = newAnalysisGroup;
		this.conflictResolutionStrategy = conflictResolutionStrategy;
	}

	/** {@inheritDoc} */
	@Override
	public void migrateJson(ObjectNode analysisProfile) {
		// A profile without the old group or old finding is left unchanged.
		if (!init(analysisProfile)) {
			return;
		}

		// Subclass steps run after init has set options and enablement and before the new entry is
		// written.
		specificMigrateJson();

		createNewFindingWithEnablement(analysisProfile);
	}

	/**
	 * If there are steps necessary that must precede the creation of the new finding, subclasses can perform them
	 * here.
	 */
	protected void specificMigrateJson() {
		// do nothing in here
	}

	/** Used to initialize the object to execute the migration. */
	protected boolean init(ObjectNode analysisProfile) {
		// Only the first group with this name, across all quality indicators, is considered.
		qualityIndicatorAndAnalysisGroup = getAnalysisGroup(analysisProfile, oldAnalysisGroup);
		if (qualityIndicatorAndAnalysisGroup == null) {
			return false;
		}
		ObjectNode analysisGroup = qualityIndicatorAndAnalysisGroup.getSecond();
		// Assumes every group has an "options" object; a missing one causes a NullPointerException
		// here.
		options = (ObjectNode) analysisGroup.get("options");
		if (!options.has(oldFindingName)) {
			return false;
		}
		// Records the old enablement so it can be written under the new finding name.
		enablement = options.get(oldFindingName).asText();
		return true;
	}

	/**
	 * Used to create new finding with enablement. Should be the final step in the migration. It then creates the new
	 * group if necessary and inserts the moved finding there.
	 */
	protected void createNewFindingWithEnablement(ObjectNode analysisProfile) {
		// The false argument makes the factory create exact, non-normalized decimal nodes.
		JsonNodeFactory factory = new JsonNodeFactory(false);

		ObjectNode newGroupNode = getOrCreateNewAnalysisGroup(analysisProfile, factory,
				qualityIndicatorAndAnalysisGroup);
		ObjectNode newGroupOptions = (ObjectNode) newGroupNode.get("options");

		// The old entry is never removed here, so the finding may end up in both groups.
		if (shouldInsertFindingIntoNewGroup(newGroupOptions, newFindingName)) {
			newGroupOptions.set(newFindingName, factory.textNode(enablement));
		}
	}

	/**
	 * Returns true if a new finding and associated enablement should be set. Also checks if there is a conflict and
	 * throws an exception if so, handles conflict otherwise.
	 */
	private boolean shouldInsertFindingIntoNewGroup(ObjectNode newGroupOptions, String newFindingName) {
		// OVERWRITE always inserts, whether the name is already present or not.
		if (!newGroupOptions.has(newFindingName)
				|| conflictResolutionStrategy == EConflictResolutionStrategy.OVERWRITE) {
			return true;
		} else if (conflictResolutionStrategy == EConflictResolutionStrategy.EXPECT_NO_CONFLICT) {
			throw new IllegalStateException(
					"Failed to move " + oldAnalysisGroup + "/" + oldFindingName + " to " + newAnalysisGroup + "/"
							+ newFindingName + "!");
		} else {
			// MERGE: both values are parsed case-insensitively, and an unknown enablement throws
			// IllegalArgumentException.
			EFindingEnablement currentEnablement = EFindingEnablement
					.valueOf(newGroupOptions.get(newFindingName).asText().toUpperCase());
			EFindingEnablement mergedEnablement = EFindingEnablement.valueOf(enablement.toUpperCase());
			// The migrated value wins when the existing enablement's priority is not higher, and
			// also on a tie.
			return EnablementPriorityComparator.INSTANCE.compare(currentEnablement,
					mergedEnablement) <= 0;
		}
	}

	/**
	 * Creates or returns the analysis group with name {@link #newAnalysisGroup}.
	 */
	private ObjectNode getOrCreateNewAnalysisGroup(ObjectNode analysisProfile, JsonNodeFactory factory,
			Pair<ObjectNode, ObjectNode> qualityIndicatorAndAnalysisGroup) {
		Pair<ObjectNode, ObjectNode> newQualityIndicatorAndAnalysisGroup = getAnalysisGroup(analysisProfile,
				newAnalysisGroup);
		ObjectNode newGroupNode;
		// A missing target group is created under the quality indicator of the old group, with an
		// empty options object.
		if (newQualityIndicatorAndAnalysisGroup == null) {
			newGroupNode = factory.objectNode();
			newGroupNode.set("name",
					factory.textNode(newAnalysisGroup));

			ObjectNode newOptionsNode = factory.objectNode();
			newGroupNode.set("options", newOptionsNode);

			ArrayNode analysisGroups = CCSMAssert.checkedCast(
					qualityIndicatorAndAnalysisGroup.getFirst().get("groups"),
					ArrayNode.class);
			analysisGroups.add(newGroupNode);
		} else {
			newGroupNode = newQualityIndicatorAndAnalysisGroup.getSecond();
		}
		return newGroupNode;
	}

	/**
	 * Returns the analysis group corresponding to the given analysis group name, or null if not found.
	 */
	private static Pair<ObjectNode, ObjectNode> getAnalysisGroup(ObjectNode analysisProfile, String analysisGroupName) {
		ArrayNode qualityIndicators = CCSMAssert.checkedCast(analysisProfile.get("qualityIndicators"),
				ArrayNode.class);
		for (int i = 0; i < qualityIndicators.size(); i++) {
			ArrayNode analysisGroups = CCSMAssert.checkedCast(qualityIndicators.get(i).get("groups"),
					ArrayNode.class);
			for (int j = 0; j < analysisGroups.size(); j++) {
				// Matching is exact and case-sensitive; a group without "name" causes a
				// NullPointerException.
				if (analysisGroups.get(j).get("name").asText().equals(analysisGroupName)) {
					return new Pair<>(
							CCSMAssert.checkedCast(qualityIndicators.get(i), ObjectNode.class),
							CCSMAssert.checkedCast(analysisGroups.get(j), ObjectNode.class));
				}
			}
		}
		return null;
	}

}
