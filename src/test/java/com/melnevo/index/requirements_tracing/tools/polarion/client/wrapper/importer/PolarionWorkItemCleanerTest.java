/*
 * Checks that a cleanup over two modules stops with the server exception when the work-item query
 * for the second module fails, and that both spec items stay in the index. An anonymous client
 * subclass fails only the query naming Doc2 and answers every other query with WI-1. A
 * configuration subclass turns cleanup on and hands out that client. The indexes come from a
 * project storage opened on a new project id, and WI-1 and WI-2 are stored in them before the
 * cleanup runs.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.importer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melnevo.index.IndexServerStart;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.requirements_tracing.model.SpecItem;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionServerException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.PolarionServiceClient;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionDocumentLocation;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemType;
import com.polarion.alm.ws.client.types.tracker.EnumOptionId;
import com.polarion.alm.ws.client.types.tracker.Module;
import com.polarion.alm.ws.client.types.tracker.WorkItem;

import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;
import org.solmerio.lib.commons.collections.TwoDimHashMap;

/** Runs the daily cleanup of a connector with two documents, Doc1 holding WI-1 and Doc2 holding WI-2. */
class PolarionWorkItemCleanerTest {

	/**
	 * The URL only feeds the constructors; the overridden query below answers without contacting
	 * it.
	 */
	private static final String URL = "http://localhost:1/polarion";

	/** When the query for Doc2 fails, WI-2 is not removed from the index as if it were deleted. */
	@Test
	void failedModuleQueryRemovesNothing() throws Exception {
		PolarionServiceClient client = new PolarionServiceClient(URL, "anna", "secret") {
			@Override
			public List<WorkItem> queryWorkItems(String query, String[] fieldsToFill) throws PolarionServerException {
				// The cleaner's query for a module is recognized by its folder and module id, as
				// set by module(), so only Doc2's query fails.
				if (query.contains("Specs/Doc2")) {
					throw new PolarionServerException("Doc2 cannot be read");
				}
				// Doc1's query finds WI-1 with the type configured as requirement, so WI-1 counts
				// as still present.
				WorkItem item = new WorkItem();
				item.setId("WI-1");
				item.setType(new EnumOptionId("requirement"));
				return List.of(item);
			}
		};
		PolarionImportConfiguration configuration = new PolarionImportConfiguration(
				new PolarionDocumentLocation("P", "Specs", List.of("Doc.*")),
				new PolarionServiceClient.Credentials(URL, "anna", "secret"),
				List.of(new PolarionWorkItemType("requirement", "Requirement", "REQ")),
				new PolarionImportConfiguration.CustomFieldConfiguration(new TwoDimHashMap<>(), List.of(), false),
				List.of(), List.of(), "polarion", Instant.EPOCH) {
			// Forced on so the cleanup is carried out here.
			@Override
			public boolean isCleanupEnabled() {
				return true;
			}

			@Override
			public PolarionServiceClient getServiceClient() {
				// Returns the stubbed client rather than one built from the credentials.
				return client;
			}
		};
		CommitResolvingStorageSystem storage = new IndexServerStart().getIndexLayer()
				.openProjectStorageSystem(InternalProjectId.create());
		SpecItemIndex specItemIndex = storage.openProjectIndex(SpecItemIndex.class, null);
		// WI-2 exists only in Doc2, so a cleanup that read Doc2's failed query as an empty result
		// would remove it.
		specItemIndex.setIssues(List.of(new SpecItem.SpecItemBuilder(new MelnevoIssueId("polarion", "WI-1")).build(),
				new SpecItem.SpecItemBuilder(new MelnevoIssueId("polarion", "WI-2")).build()));
		SpecItemHistoryIndex historyIndex = storage.openProjectIndex(SpecItemHistoryIndex.class, null);

		// The failure must propagate out of the cleanup rather than be swallowed.
		assertThrows(PolarionServerException.class, () -> new PolarionWorkItemCleaner(configuration)
				.performCleanupIfNecessary(new Module[] { module("Doc1"), module("Doc2") }, Instant.now(),
						specItemIndex, historyIndex));
		// Both keys still present show that the failed module read was not taken as its items
		// being deleted.
		assertEquals(List.of("polarion|WI-1", "polarion|WI-2"), specItemIndex.getAllKeysAsString());
	}

	/**
	 * The folder matches the "Specs" location of the configuration, so the stub's query check sees
	 * "Specs/Doc2" for the second module.
	 */
	private static Module module(String id) {
		Module module = new Module();
		module.setId(id);
		module.setModuleFolder("Specs");
		return module;
	}
}
