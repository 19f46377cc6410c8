/*
 * Validates configuration parts by building a throwaway index layer on in-memory storage, saving
 * the global schema into it, copying external finding group and metric descriptions from the real
 * global storage, and creating a project there with the configuration under test; any failure of
 * project creation becomes the validation error. Analysis profiles are checked with no threshold
 * configuration, and threshold configurations are checked against a profile covering every
 * language. Profile errors surface as StorageException, threshold errors as BadRequestException
 * with a 400 response. The public createDummyProject overloads and getDummyProjectPartition let
 * callers build and inspect a dummy project themselves, while connector validation runs against a
 * given index layer instead.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.project.ExternalMetricsDescriptionIndex;

import eu.cqse.check.framework.scanner.ELanguage;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Utility methods for validating project configuration parts by creating dummy
 * projects in an in-memory index.
 */
public class ProjectValidationUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Fixed id used as both the name (via toString) and the public id of the dummy project;
	 * getDummyProjectPartition finds a project only if it was created under this id.
	 */
	private static final PublicProjectId DUMMY_PROJECT_ID = new PublicProjectId("test");
	/**
	 * Profile enabling every ELanguage, used when only a metric threshold configuration is under
	 * test so the profile itself does not limit which languages are checked.
	 */
	private static final AnalysisProfile DUMMY_ANALYSIS_PROFILE = new AnalysisProfile("test-profile",
			EnumSet.allOf(ELanguage.class), CollectionUtils.emptySet());

	/** Validates an analysis profile configuration */
	public static void validateAnalysisProfile(AnalysisProfile analysisProfile,
			SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		try {
			// No threshold configuration is passed, so only the profile's own effect on project
			// creation is exercised.
			createDummyProject(analysisProfile, Optional.empty(), globalStorageSystem);
		} catch (TriggerCompilationException | ProjectConfigurationException e) {
			String errorMessage = "Error validating analysis profile '" + analysisProfile.getName() + "': "
					+ e.getMessage();
			LOGGER.error(errorMessage, e);
			// Both creation failures are wrapped in the already declared StorageException, so
			// callers handle a single checked type carrying the profile name and cause.
			throw new StorageException(errorMessage, e);
		}
	}

	/**
	 * Validates a metric threshold configuration by creating a dummy project.
	 */
	public static void validateMetricThresholdConfiguration(
			MetricThresholdConfiguration metricThresholdConfiguration, SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException {
		try {
			createDummyProject(DUMMY_ANALYSIS_PROFILE, Optional.of(metricThresholdConfiguration),
					globalStorageSystem);
		} catch (TriggerCompilationException | ProjectConfigurationException e) {
			LOGGER.error(e);
			String message = "Metric threshold configuration '" + metricThresholdConfiguration.getName() + "' is not " +
					"consistent: " + e.getMessage();
			// Unlike profile validation, the failure becomes an unchecked BadRequestException
			// whose 400 response body is the message, so a REST caller receives the reason.
			throw new BadRequestException(message,  Response.status(Response.Status.BAD_REQUEST).entity(message).build(), e);
		}
	}

	/** Creates/opens a dummy project for the given analysis profile. */
	public static IndexLayer createDummyProject(AnalysisProfile analysisProfile,
			Optional<MetricThresholdConfiguration> metricThresholdConfiguration,
			SchemaAwareStorageSystem globalStorageSystem) throws StorageException, TriggerCompilationException,
			ProjectConfigurationException {
		// One broker instance is shared by the cache provider and the index layer.
		LocalMessageBroker messageBroker = new LocalMessageBroker();
		IndexLayer dummyIndexLayer = new IndexLayer(new InMemoryStorageSystemProvider(),
				StorageCacheRegistry.createCacheProvider(messageBroker), messageBroker);

		// The fresh in-memory layer starts empty; the global schema is saved before the copy step
		// opens global indexes in it.
		dummyIndexLayer.saveGlobalIndexSchema(GlobalSchemaRegistry.getInstance().getSchema());
		copyExternalFindingsAndMetricsToIndex(dummyIndexLayer, globalStorageSystem);
		// Exceptions from project creation propagate unchanged; the validate methods rely on them
		// to detect an invalid configuration.
		createDummyProject(dummyIndexLayer, analysisProfile, metricThresholdConfiguration);
		// Returned so a caller can inspect the created project, for example through
		// getDummyProjectPartition.
		return dummyIndexLayer;
	}

	/**
	 * Gives the dummy project the same external finding group and metric descriptions as the real
	 * global storage, so configurations referring to them can be resolved during creation.
	 */
	private static void copyExternalFindingsAndMetricsToIndex(IndexLayer dummyIndexLayer,
															  SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		SchemaAwareStorageSystem dummySchemaAwareStorageSystem= dummyIndexLayer.openGlobalStorageSystem();

		ExternalFindingsGroupDescriptionIndex targetFindingsIndex =
				dummySchemaAwareStorageSystem.openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class);
		ExternalFindingsGroupDescriptionIndex sourceFindingsIndex =
				globalStorageSystem.openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class);
		// Finding group descriptions are copied as a whole index, while metrics are transferred by
		// reading every metric from the source and putting them into the target.
		targetFindingsIndex.copyContentFrom(sourceFindingsIndex);

		ExternalMetricsDescriptionIndex targetMetricxIndex =
				dummySchemaAwareStorageSystem.openGlobalIndex(ExternalMetricsDescriptionIndex.class);
		ExternalMetricsDescriptionIndex sourceMetricsIndex =
				globalStorageSystem.openGlobalIndex(ExternalMetricsDescriptionIndex.class);
		targetMetricxIndex.putMetrics(sourceMetricsIndex.getAllMetrics());
	}

	/**
	 * Uses DUMMY_PROJECT_ID for both name and id, which is what makes getDummyProjectPartition
	 * find the result.
	 */
	private static void createDummyProject(IndexLayer dummyIndexLayer,
			AnalysisProfile analysisProfile, Optional<MetricThresholdConfiguration> metricThresholdConfiguration)
			throws StorageException, TriggerCompilationException, ProjectConfigurationException {
		createDummyProject(DUMMY_PROJECT_ID.toString(), DUMMY_PROJECT_ID, dummyIndexLayer, analysisProfile,
				metricThresholdConfiguration);
	}

	/** Creates/opens a dummy project for the given analysis profile. */
	public static void createDummyProject(String name, PublicProjectId primaryId,
			IndexLayer dummyIndexLayer, AnalysisProfile analysisProfile,
			Optional<MetricThresholdConfiguration> metricThresholdConfiguration, PublicProjectId secondaryId)
			throws StorageException, TriggerCompilationException, ProjectConfigurationException {
		// Saved again here because callers of this public overload may pass their own index layer
		// that has no schema yet.
		dummyIndexLayer.saveGlobalIndexSchema(GlobalSchemaRegistry.getInstance().getSchema());

		// The primary id always comes first; a secondary id is appended only when non-null.
		ArrayList<PublicProjectId> publicIds = new ArrayList<PublicProjectId>();
		publicIds.add(primaryId);
		if (secondaryId != null) {
			publicIds.add(secondaryId);
		}
		ProjectConfiguration projectConfiguration = new ProjectConfiguration(name, null, publicIds, null);
		projectConfiguration.setEmbeddedProfile(analysisProfile);
		// A threshold configuration is set only when present; otherwise the project keeps whatever
		// default ProjectConfiguration provides.
		metricThresholdConfiguration.ifPresent(projectConfiguration::setMetricThresholdConfiguration);

		ProjectCreator projectCreator = new ProjectCreator(dummyIndexLayer, Optional.empty(),
				ConfigurationInitializationContext.EInitializationReason.OTHER);
		// Any trigger compilation or configuration error raised here propagates to the caller.
		projectCreator.createProject(projectConfiguration);
	}

	/** Creates/opens a dummy project for the given analysis profile. */
	public static void createDummyProject(String name, PublicProjectId id, IndexLayer indexLayer,
			AnalysisProfile analysisProfile, Optional<MetricThresholdConfiguration> metricThresholdConfiguration)
			throws StorageException, TriggerCompilationException, ProjectConfigurationException {
		// Delegates with a null secondary id, so the project gets exactly one public id.
		createDummyProject(name, id, indexLayer, analysisProfile, metricThresholdConfiguration, null);
	}

	/** Returns the dummy project partition in the database. */
	public static SchemaAwareStorageSystem getDummyProjectPartition(IndexLayer dummyIndexLayer)
			throws StorageException {
		// Opens the partition for DUMMY_PROJECT_ID only; a project created through the overloads
		// that take a name and id under another id is not reached.
		return dummyIndexLayer.openProjectStorageSystem(DUMMY_PROJECT_ID);
	}

	/**
	 * Validates all connectors in the given project and checks that their
	 * identifiers are unique.
	 */
	public static void validateConnectorsInProject(IProjectId projectName, IndexLayer indexLayer,
			ConfigurationInitializationContext context) throws StorageException, ProjectConfigurationException {
		ProjectConfiguration projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(projectName,
				indexLayer);

		// Tracks identifiers seen so far; connectors with a null identifier skip the check, so
		// several may lack one.
		Set<String> identifiers = new HashSet<>();

		for (ConnectorConfiguration connector : projectConfiguration.getConnectors()) {

			String identifier = connector.getIdentifier();
			// add returns false for a repeat, so for identifiers "a", null, null, "a" the fourth
			// connector throws, after the first three were already loaded and validated.
			if (identifier != null && !identifiers.add(identifier)) {
				throw new ProjectConfigurationException("Duplicate identifier in connectors: " + identifier);
			}

			// Each connector is validated against the internal id resolved from the given project
			// id.
			ConnectorUtils.loadAndValidateConnector(connector, context,
					indexLayer.resolveToInternalProjectId(projectName));
		}
	}
}
