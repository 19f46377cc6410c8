package com.melnevo.index.requirements_tracing.index;

import com.melnevo.index.requirements_tracing.model.SpecItem;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Utility class to initialize the {@link SpecItemDescriber}'s link roles in the {@link SpecItemHistoryIndex}. Link
 * roles are only generated during the import of Spec Items. To enable querying by Link roles before the first Spec
 * Item, which may never get imported, this class fetches the relevant information during startup of Melnevo.
 */
public class SpecItemDescriberInitializer {

	/**
	 * Used only to warn when initialization fails with a StorageException.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Guards against running twice in one JVM. Once set, it stays set even if the first attempt
	 * failed with a StorageException.
	 */
	private static final AtomicBoolean INITIALIZED = new AtomicBoolean();

	/**
	 * Add link roles to the {@link SpecItemHistoryIndex} describer. Without calling this, querying work items by link
	 * role may fail.
	 */
	public static void initializeDescriber(IndexLayer indexLayer) {
		if (INITIALIZED.getAndSet(true)) {
			// already initialized
			return;
		}

		try {
			// Roles come from the global Polarion link role index, including both name and
			// opposite name, and from every project's stored spec items.
			importRolesFromConfiguredPolarionLinkRoles(indexLayer);
			importRolesFromSpecItems(indexLayer);
		} catch (StorageException e) {
			LOGGER.warn(
					"Failed to initialize SpecItemDescriber. Spec Item Queries including relationships may fail until "
							+ "the next item with such a relationship is imported.", e);
		}
	}

	private static void importRolesFromConfiguredPolarionLinkRoles(IndexLayer indexLayer) throws StorageException {
		PolarionWorkItemLinkRoleIndex polarionCustomFieldIndex = indexLayer
				.openGlobalIndex(PolarionWorkItemLinkRoleIndex.class);
		// Entries without an opposite name yield null, which is filtered out before registration.
		Set<String> linkRoles = polarionCustomFieldIndex.getAllEntries().extractSecondList().stream()
				.flatMap(Collection::stream)
				.flatMap(entry -> Stream.of(entry.getName(), entry.getOppositeName()))
				.filter(Objects::nonNull)
				.collect(Collectors.toSet());
		SpecItemHistoryIndex.DESCRIBER.addLinkRolesMapping(linkRoles);
	}

	private static void importRolesFromSpecItems(IndexLayer indexLayer) throws StorageException {
		List<InternalProjectId> projects = indexLayer.openProjectIndex().getAllInternalProjectIds();
		for (InternalProjectId project : projects) {
			// Reads every issue of every project, so startup cost grows with the number of stored
			// spec items.
			SpecItemIndex specItemIndex = indexLayer.openProjectIndex(project, SpecItemIndex.class, null);
			Set<String> linkRoleNames = specItemIndex.getAllIssues().stream().map(SpecItem::getLinkRoles)
					.flatMap(Collection::stream).collect(Collectors.toSet());
			SpecItemHistoryIndex.DESCRIBER.addLinkRolesMapping(linkRoleNames);
		}
	}
}
