package com.melnevo.index.repository.sap.abapsystem;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.project.ProjectConnectorStatus;
import org.solmerio.engine.index.project.ProjectConnectorStatus.EConnectorStatus;
import org.solmerio.engine.index.project.ProjectConnectorStatusIndex;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Mark ABAP connectors as up or down based on the success of the current
 * synchronization.
 */
public class AbapConnectorHealthStatusPersister {

	/**
	 * Switch status of every ABAP connectors using the SAP system whose name has been
	 * passed through the ABAP trigger to "eStatus". If eStatus is "healthy", then the last
	 * successful update timestamp is updated. Otherwise it stays unchanged.
	 */
	public static void setConnectionStatus(IndexLayer indexLayer, String sapSystemNameFromAbapTrigger,
			EConnectorStatus eStatus, String message) throws StorageException {

		// Project id to the ids of its matching connectors; a project may appear with several ids.
		Multimap<PublicProjectId, String> projectConnectorIds = getProjectConnectorsUsingSapSystem(indexLayer,
				sapSystemNameFromAbapTrigger);

		// No matching connector in any project means nothing is written.
		if (projectConnectorIds.isEmpty()) {
			return;
		}

		for (PublicProjectId publicProjectId : projectConnectorIds.keySet()) {
			// Each project's status index is opened once and used for all of its connectors.
			ProjectConnectorStatusIndex projectConnectorStatusIndex = indexLayer
					.openProjectIndex(publicProjectId, ProjectConnectorStatusIndex.class, null);

			List<String> repositoryConnectorIds = new ArrayList<>(projectConnectorIds.get(publicProjectId));
			for (String repositoryConnectorId : repositoryConnectorIds) {
				ProjectConnectorStatus currentConnectorStatus = prepareCurrentConnectorStatus(eStatus, message,
						projectConnectorStatusIndex, repositoryConnectorId);
				projectConnectorStatusIndex.setStatus(currentConnectorStatus);
			}
		}
	}

	/**
	 * The attempt time is always now. The success time becomes now only when healthy. Otherwise it
	 * keeps the stored value, or 0 when there is no earlier status.
	 */
	private static ProjectConnectorStatus prepareCurrentConnectorStatus(EConnectorStatus eStatus, String message,
			ProjectConnectorStatusIndex projectConnectorStatusIndex, String repositoryConnectorId)
					throws StorageException {
		// 0 means that no success has been recorded.
		Long lastSuccess = 0L;
		Long lastAttempt = System.currentTimeMillis();

		if (eStatus == EConnectorStatus.HEALTHY) {
			lastSuccess = lastAttempt;
		} else {
			ProjectConnectorStatus previousConnectorStatus = projectConnectorStatusIndex
					.getStatus(repositoryConnectorId);
			if (previousConnectorStatus != null) {
				lastSuccess = previousConnectorStatus.getLastSuccess();
			}
		}

		return new ProjectConnectorStatus(repositoryConnectorId, eStatus, lastSuccess, lastAttempt, message);
	}

	/**
	 * Return a mapping of project-ID --> connector IDs of ABAP connectors using the SAP
	 * system whose name has been passed through the ABAP trigger.
	 */
	private static Multimap<PublicProjectId, String> getProjectConnectorsUsingSapSystem(IndexLayer indexLayer,
			String sapSystemNameFromAbapTrigger) throws StorageException {
		Multimap<PublicProjectId, String> connectorIds = ArrayListMultimap.create();

		ProjectIndex projectIndex = indexLayer.openGlobalIndex(ProjectIndex.class);
		// Plain GIT connectors are included because they can point at the SAP system's git path.
		Set<String> abapConnectorTypes = CollectionUtils.asHashSet(ERepositoryConnector.ABAP_GIT.getReadableName(),
				ERepositoryConnector.GIT.getReadableName());

		// Looks through every primary project, so the cost grows with the number of projects and
		// connectors.
		for (PublicProjectId publicProjectId : projectIndex.getAllPrimaryPublicProjectIds()) {
			ProjectConfiguration projectConfiguration = ProjectConfigurationUtils
					.getProjectConfiguration(publicProjectId, indexLayer);

			for (ConnectorConfiguration connectorConfiguration : projectConfiguration.getConnectors()) {
				if (!abapConnectorTypes.contains(connectorConfiguration.getType())) {
					// We only interested in ABAP connectors.
					continue;
				}

				// For system "ABC" the expected suffix is "ABC/git".
				String gitConnectorPathSuffix = sapSystemNameFromAbapTrigger + "/git";

				// We only interested in connectors using the SAP system whose name has
				// been passed through
				// the ABAP trigger.
				if (!sapSystemNameFromAbapTrigger
						.equals(connectorConfiguration.getOptionValue("SAP connection"))
						&& !gitConnectorPathSuffix.equals(
								connectorConfiguration.getOptionValue("Path suffix"))) {
					// A connector is kept when either the SAP connection equals the system name or
					// the path suffix equals the git suffix.
					continue;
				}

				connectorIds.put(publicProjectId, connectorConfiguration.getIdentifier());
			}
		}

		return connectorIds;
	}
}
