package com.melnevo.index.admin.instance_comparison.snapshot.contributions.global;

import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributorBase;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class for global comparison contributors.
 */
public abstract class GlobalComparisonContributorBase extends InstanceComparisonContributorBase {

	/**
	 * @param indexLayer     index layer to read the contributed values from.
	 * @param endTimestamp   end of time period, for which data will be
	 *                       included.
	 * @param includeDetails true, if the comparison input should contain all details.
	 */
	protected GlobalComparisonContributorBase(IndexLayer indexLayer, long endTimestamp, boolean includeDetails) {
		// endTimestamp bounds the data read, so two instances compared at the same timestamp see
		// the same period.
		super(indexLayer, endTimestamp, includeDetails);
	}

	/**
	 * Creates a {@link GlobalComparisonContributionBase} to be used to compare to a later one.
	 */
	@Override
	public abstract GlobalComparisonContributionBase createComparisonInput() throws StorageException;
}
