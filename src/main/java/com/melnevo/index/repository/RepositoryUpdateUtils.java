/*
 * Schedules the externally started triggers of every project whose repository-to-trigger mapping
 * lists a given repository URL. extractAndScheduleAffectedTriggers first gathers trigger names per
 * project through determineExternalTriggers. That method walks all project infos in the project
 * index, skips projects that are being deleted or reanalyzed, and asks each project's mapping
 * index for the URL. An optional permission checker then sees the whole set of affected project
 * ids before any trigger is scheduled. After that, each project and trigger-name pair goes to the
 * scheduler.
 */
package com.melnevo.index.repository;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.repository.base.RepositoryToTriggerMappingIndex;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;

/** Utilities for scheduling triggers affected by a repository update. */
public class RepositoryUpdateUtils {

	/**
	 * Extracts trigger names based on the given repository URL and schedules them on the given
	 * {@link IndexLayer}.
	 */
	public static <X extends Exception> void extractAndScheduleAffectedTriggers(String repository,
			IndexLayer indexLayer, CollectionUtils.ConsumerWithException<Set<InternalProjectId>, X> permissionChecker)
			throws StorageException, X {
		SetMap<InternalProjectId, String> triggerNamesByProjectId = determineExternalTriggers(repository,
				indexLayer);

		// A null checker skips the check; a checker that throws stops the method before any
		// trigger is scheduled.
		if (permissionChecker != null) {
			permissionChecker.accept(triggerNamesByProjectId.getKeys());
		}

		for (InternalProjectId project : triggerNamesByProjectId.getKeys()) {
			for (String triggerName : triggerNamesByProjectId.getCollection(project)) {
				SchedulerCommunicator.scheduleExternallyStartedTrigger(indexLayer, project, triggerName);
			}
		}
	}

	/**
	 * Returns a map of project to externally started trigger name that should be scheduled to run based on the
	 * given repository URL.
	 */
	private static SetMap<InternalProjectId, String> determineExternalTriggers(String repository,
			IndexLayer indexLayer)
			throws StorageException {
		SetMap<InternalProjectId, String> triggerNamesByProjectId = new SetMap<>();
		ProjectIndex projectIndex = indexLayer.openProjectIndex();
		for (ProjectInfo projectInfo : projectIndex.getAllProjectInfos()) {
			// Projects being deleted or reanalyzed get no triggers scheduled, even if their
			// mapping lists the URL.
			if (projectInfo.isDeletingOrReanalyzing()) {
				continue;
			}

			for (String triggerName : getTriggerNamesForProject(projectInfo, repository, indexLayer)) {
				triggerNamesByProjectId.add(projectInfo.getInternalId(), triggerName);
			}
		}
		return triggerNamesByProjectId;
	}

	private static List<String> getTriggerNamesForProject(ProjectInfo project, String repository, IndexLayer indexLayer)
			throws StorageException {
		// The mapping is kept per project, so one index is opened for each project that is not
		// skipped.
		RepositoryToTriggerMappingIndex mappingIndex = indexLayer.openNonHistorizedProjectIndex(RepositoryToTriggerMappingIndex.class, project);
		return mappingIndex.getTriggerNamesForURL(repository);
	}
}
