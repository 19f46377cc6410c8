/*
 * Builds a project's metrics contribution from two project indexes opened on one storage system.
 * The first gives the public metric schema, read with the unbranched history option. The second
 * gives a value from the metric directory index, read on the default branch as of the end
 * timestamp.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/** Collects {@link MetricsComparisonContribution} inputs for {@link InstanceComparisonContributionBase}s. */
public class MetricsComparisonContributor extends ProjectComparisonContributorBase {

	public MetricsComparisonContributor(IndexLayer indexLayer, InternalProjectId internalProjectId,
			PublicProjectId publicProjectId, long endTimestamp, boolean detailed) {
		// The base constructor takes its arguments in a different order (index layer, timestamp,
		// detailed, internal id, public id) than this constructor.
		super(indexLayer, endTimestamp, detailed, internalProjectId, publicProjectId);
	}

	@Override
	public MetricsComparisonContribution createComparisonInput() throws StorageException {
		// One storage system is opened and reused for both index reads.
		SchemaAwareStorageSystem projectStorageSystem = getProjectStorageSystem();
		// The public project id labels the contribution, which makes it comparable across
		// instances.
		return new MetricsComparisonContribution("Metrics", publicProjectId.toString(),
				projectStorageSystem
						.openProjectIndex(MetricSchemaIndex.class, "metric-schema",
								getHistoryAccessOptionUnbranched())
						.getPublicSchema(),
				projectStorageSystem
						.openProjectIndex(MetricDirectoryIndex.class, "metrics-dir",
								getHistoryAccessOption())
						.getValue(""));
	}
}
