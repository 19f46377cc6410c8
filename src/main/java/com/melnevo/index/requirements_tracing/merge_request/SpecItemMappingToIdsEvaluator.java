package com.melnevo.index.requirements_tracing.merge_request;

import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndex;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ComponentNode;
import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.issue.QueryableEntityUtils;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Evaluates mappings from component names to spec item IDs from an {@link ArchitectureDefinition}.
 */
public class SpecItemMappingToIdsEvaluator {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Component names to the IDs of mapped spec items. */
	private final Map<String, List<MelnevoIssueId>> componentToSpecItemIds = new HashMap<>();

	/** An index required for querying spec items. */
	private final SpecItemHistoryIndex specItemHistoryIndex;

	/** The global storage system, required for querying spec items, see {@link QueryableEntityUtils#runIssueQueryNow} */
	private final SchemaAwareStorageSystem globalStorageSystem;

	/** The project storage system, required for querying spec items, see {@link QueryableEntityUtils#runIssueQueryNow} */
	private final SchemaAwareStorageSystem projectStorageSystem;

	/** The user that runs the query mapping to spec items. */
	private final User currentUser;

	/**
	 * Only stores collaborators; no query runs until evaluate or evaluateMapping is called.
	 */
	public SpecItemMappingToIdsEvaluator(SpecItemHistoryIndex specItemHistoryIndex,
			SchemaAwareStorageSystem globalStorageSystem, SchemaAwareStorageSystem projectStorageSystem,
			User currentUser) {
		this.specItemHistoryIndex = specItemHistoryIndex;
		this.globalStorageSystem = globalStorageSystem;
		this.projectStorageSystem = projectStorageSystem;
		this.currentUser = currentUser;
	}

	/**
	 * Evaluates the mapping query for all components with a non-empty mapping and stores the results for later
	 * retrieval.
	 */
	public void evaluate(ArchitectureDefinition architectureDefinition) throws StorageException {
		// Components with null or empty mappings get no entry at all, so lookups for them return
		// null rather than an empty list.
		for (ComponentNode component : architectureDefinition.getAllComponents()) {
			if (StringUtils.isEmpty(component.getSpecItemMapping())) {
				continue;
			}

			List<MelnevoIssueId> specItemIds = evaluateMapping(component.getName(), component.getSpecItemMapping());
			// A component name seen twice keeps the ids of the last evaluated mapping.
			this.componentToSpecItemIds.put(component.getName(), specItemIds);
		}
	}

	/**
	 * Runs the mapping query on behalf of the stored user and converts internal ids to
	 * MelnevoIssueIds.
	 */
	public List<MelnevoIssueId> evaluateMapping(String componentName, String specItemMapping)
			throws StorageException {
		try {
			return QueryableEntityUtils.runIssueQueryNow(specItemHistoryIndex, specItemMapping, projectStorageSystem,
					globalStorageSystem, currentUser, MelnevoIssueId::fromInternalId);
		} catch (QueryCompilationException | QueryParsingException e) {
			// Only parse and compile errors are swallowed, so an invalid query yields an empty
			// list; storage failures still propagate to the caller.
			LOGGER.error(
					"Evaluating spec item mapping query " + specItemMapping + " for component " + componentName
							+ " failed badly.",
					e);
			return Collections.emptyList();
		}
	}

	/**
	 * Returns the live map, so entries added by later evaluate calls are visible to earlier
	 * callers.
	 */
	public Map<String, List<MelnevoIssueId>> getComponentToSpecItemIds() {
		return componentToSpecItemIds;
	}
}
