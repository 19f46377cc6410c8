package com.melnevo.index.migration.finding;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.migration.IJsonMigration;

import eu.cqse.check.framework.core.EFindingEnablement;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Base for analysis profile migrations that move or delete one option of an analysis group.
 * Instances keep state from init, so they are meant for one profile at a time.
 */
public abstract class ConfigurationOptionMigrationBase implements IJsonMigration {

	/**
	 * Chooses what happens when the new option already exists. EXPECT_NO_CONFLICT throws,
	 * OVERWRITE replaces the value, and MERGE keeps the broader enablement.
	 */
	public enum EConflictResolutionStrategy {
		EXPECT_NO_CONFLICT, OVERWRITE, MERGE
	}

	/** The name of the old option */
	protected final String oldOptionName;
	/** The analysis group, that holds the old option. */
	private final String oldAnalysisGroup;
	/** The name of the new option */
	private final String newOptionName;
	/** The analysis group name, that holds the new option. */
	private final String newAnalysisGroup;
	/** The value of the old option, or null if it does not exist */
	private String optionValue;
	/** The analysis group (the second Pair entry), that contains the old option, inside the quality indicator (first
	 * Pair entry), that contains the analysis group.
	 */
	private Pair<ObjectNode, ObjectNode> qualityIndicatorAndAnalysisGroup;
	/** The options of the old analysis group */
	protected ObjectNode options;
	private final EConflictResolutionStrategy conflictResolutionStrategy;

	/**
	 * Creates a new {@link ConfigurationOptionMigrationBase}, that moves the value of the old option/analysis group to
	 * the new option/analysis group. The configuration will throw an {@link IllegalStateException} as soon as a
	 * migration of an analysis profile yields several mutually exclusive values for the new option.
	 */
	protected ConfigurationOptionMigrationBase(String oldOptionName, String oldAnalysisGroup, String newOptionName, String newAnalysisGroup) {
		this(oldOptionName, oldAnalysisGroup, newOptionName, newAnalysisGroup, EConflictResolutionStrategy.EXPECT_NO_CONFLICT);
	}

	/**
	 * Creates a new {@link ConfigurationOptionMigrationBase}, that moves the value of the old option/analysis group to
	 * the new option/analysis group. The passed {@link EConflictResolutionStrategy} defines its behaviour if a
	 * migration of an analysis profile does yield several mutually exclusive values for the new option.
	 */
	protected ConfigurationOptionMigrationBase(String oldOptionName, String oldAnalysisGroup, String newOptionName, String newAnalysisGroup, EConflictResolutionStrategy conflictResolutionStrategy) {
		this.oldOptionName = oldOptionName;
		this.oldAnalysisGroup = oldAnalysisGroup;
		this.newOptionName = newOptionName;
		this.newAnalysisGroup = newAnalysisGroup;
		this.conflictResolutionStrategy = conflictResolutionStrategy;
	}

	/**
	 * Creates a new {@link ConfigurationOptionMigrationBase}, that only removes the old finding/analysis group, but
	 * does not move its value.
	 */
	protected ConfigurationOptionMigrationBase(String oldOptionName, String oldAnalysisGroup) {
		this.oldOptionName = oldOptionName;
		this.oldAnalysisGroup = oldAnalysisGroup;
		this.conflictResolutionStrategy = EConflictResolutionStrategy.EXPECT_NO_CONFLICT;
		// Empty names mark a deletion; doMigrateJson implementations that use this constructor
		// must not create a new option.
		this.newOptionName = "";
		this.newAnalysisGroup = "";
	}

	@Override
	public void migrateJson(ObjectNode analysisProfile) {
		// Nothing happens if the old group or the old option is missing.
		if (!init(analysisProfile)) {
			return;
		}

		doMigrateJson(analysisProfile);
	}

	/**
	 * Allows compiling different implementations of the migration process based on the presence of
	 * <code>newOptionName</code> and <code>newAnalysisGroup</code>. For example: An implementation could take different
	 * approaches based on:
	 * <ol>
	 * <li>if existing analysis group is missing, create a new one</li>
	 * <li>if option exists in new analysis group</li>
	 * </ol>
	 */
	protected abstract void doMigrateJson(ObjectNode analysisProfile);

	/**
	 * Initialized this configuration upgrader and checks the prerequisites under which an upgrade
	 * is necessary and whether a migration is possible
	 *
	 * @param analysisProfile profile to migrate
	 * @return whether migration is necessary
	 */
	protected boolean init(ObjectNode analysisProfile) {
		qualityIndicatorAndAnalysisGroup = getAnalysisGroup(analysisProfile, oldAnalysisGroup);
		if (qualityIndicatorAndAnalysisGroup == null) {
			return false;
		}

		ObjectNode analysisGroup = qualityIndicatorAndAnalysisGroup.getSecond();
		// Assumes every analysis group has an "options" object; a missing one causes a
		// NullPointerException on the next line.
		options = (ObjectNode) analysisGroup.get("options");

		if (!options.has(oldOptionName)) {
			return false;
		}

		// Stores the text of the option, which may be empty; empty values are handled on merge.
		optionValue = options.get(oldOptionName).asText();
		return true;
	}

	/**
	 * It will use the broadest findings enablement previously set for this option
	 */
	protected void createNewOptionWithEnablement(ObjectNode analysisProfile) {
		JsonNodeFactory factory = JsonNodeFactory.instance;

		ObjectNode newGroupNode = getOrCreateNewAnalysisGroup(analysisProfile, factory, qualityIndicatorAndAnalysisGroup);

		ObjectNode newGroupOptions = (ObjectNode) newGroupNode.get("options");

		// Nothing is written if the new option exists and wins the merge, so the old value is
		// dropped in that case.
		if (shouldInsertFindingIntoNewGroup(newGroupOptions, newOptionName)) {
			newGroupOptions.set(newOptionName, factory.textNode(optionValue));
		}
	}

	protected void removeFindingFromOptions(String oldOptionName) {
		options.remove(oldOptionName);

		// A group left without options is removed from its quality indicator.
		if (options.isEmpty()) {
			removeAnalysisGroup(qualityIndicatorAndAnalysisGroup.getFirst(), oldAnalysisGroup);
		}
	}

	private static void removeAnalysisGroup(ObjectNode qualityIndicator, String groupName) {
		ArrayNode analysisGroups = CCSMAssert.checkedCast(qualityIndicator.get("groups"),
				ArrayNode.class);

		// Only the first group with this name is removed.
		for (int j = 0; j < analysisGroups.size(); j++) {
			if (analysisGroups.get(j).get("name").asText().equals(groupName)) {
				analysisGroups.remove(j);
				return;
			}
		}
	}

	private boolean shouldInsertFindingIntoNewGroup(ObjectNode newGroupOptions, String newOptionName) {
		if (!newGroupOptions.has(newOptionName) || conflictResolutionStrategy == EConflictResolutionStrategy.OVERWRITE) {
			return true;
		}

		if (conflictResolutionStrategy == EConflictResolutionStrategy.EXPECT_NO_CONFLICT) {
			throw new IllegalStateException("Failed to move " + oldAnalysisGroup + "/" + oldOptionName + " to " + newAnalysisGroup + "/" + newOptionName + "!");
		}

		EFindingEnablement currentEnablement = EFindingEnablement.valueOf(newGroupOptions.get(newOptionName).asText().toUpperCase());
		// With MERGE, an empty old value always replaces the current one.
		if (optionValue.isEmpty()) {
			return true;
		}
		EFindingEnablement mergedEnablement = EFindingEnablement.valueOf(optionValue.toUpperCase());

		// Take broadest enablement
		return EnablementPriorityComparator.INSTANCE.compare(currentEnablement, mergedEnablement) <= 0;
	}

	/**
	 * A missing new group is created in the quality indicator that holds the old group, with an
	 * empty options object.
	 */
	private ObjectNode getOrCreateNewAnalysisGroup(ObjectNode analysisProfile, JsonNodeFactory factory, Pair<ObjectNode, ObjectNode> qualityIndicatorAndAnalysisGroup) {
		Pair<ObjectNode, ObjectNode> newQualityIndicatorAndAnalysisGroup = getAnalysisGroup(analysisProfile, newAnalysisGroup);

		ObjectNode newGroupNode;
		if (newQualityIndicatorAndAnalysisGroup == null) {
			newGroupNode = factory.objectNode();
			newGroupNode.set("name", factory.textNode(newAnalysisGroup));

			ObjectNode newOptionsNode = factory.objectNode();
			newGroupNode.set("options", newOptionsNode);

			ArrayNode analysisGroups = CCSMAssert.checkedCast(qualityIndicatorAndAnalysisGroup.getFirst().get("groups"),
					ArrayNode.class);
			analysisGroups.add(newGroupNode);

		} else {
			newGroupNode = newQualityIndicatorAndAnalysisGroup.getSecond();
		}
		return newGroupNode;
	}

	/**
	 * Returns the first group with this name across all quality indicators, paired with its
	 * indicator, or null if none has it.
	 */
	private static Pair<ObjectNode, ObjectNode> getAnalysisGroup(ObjectNode analysisProfile, String analysisGroupName) {
		ArrayNode qualityIndicators = CCSMAssert.checkedCast(
				analysisProfile.get("qualityIndicators"),
				ArrayNode.class);
		for (int i = 0; i < qualityIndicators.size(); i++) {
			ArrayNode analysisGroups = CCSMAssert.checkedCast(
					qualityIndicators.get(i).get("groups"),
					ArrayNode.class
			);

			for (int j = 0; j < analysisGroups.size(); j++) {
				if (analysisGroups.get(j).get("name").asText().equals(analysisGroupName)) {
					return new Pair<>(
							CCSMAssert.checkedCast(qualityIndicators.get(i), ObjectNode.class),
							CCSMAssert.checkedCast(analysisGroups.get(j), ObjectNode.class)
					);
				}
			}
		}
		return null;
	}
}
