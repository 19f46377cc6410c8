/*
 * Creates a project contributor from the index layer, both project ids, the end timestamp and the
 * detailed flag. Its parameter list matches the metrics and parse-log contributor constructors, so
 * MetricsComparisonContributor::new fits.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/** Creates {@link ProjectComparisonContributorBase} for certain parameters. */
public interface ProjectComparisonContributorFactory {

	ProjectComparisonContributorBase create(IndexLayer indexLayer, InternalProjectId internalProjectId,
			PublicProjectId publicProjectId, long endTimestamp, boolean detailed) throws StorageException;
}
