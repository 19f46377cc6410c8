/*
 * Builds a global contributor for an index layer, end timestamp and detail flag without naming its
 * concrete class; creation may throw a storage error.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.global;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Factory to create a {@link GlobalComparisonContributorBase} instance.
 */
public interface GlobalComparisonContributorFactory {

	GlobalComparisonContributorBase create(IndexLayer indexLayer, long endTimestamp, boolean includeDetails) throws StorageException;
}
