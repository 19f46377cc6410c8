/*
 * Turns storage operation rates into system-info rows, with the base class given
 * UPDATE_INTERVAL_MILLIS. Each OperationRates entry yields three rows named after it: operations
 * per second, keys per second and average operation time in ms.
 */
package com.melnevo.index.utils;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.system_info.SystemInfoEntry;
import org.solmerio.engine.index.system_info.SystemInfoFragmentBase;
import org.solmerio.engine.persistence.store.monitoring.OperationMonitor;

/**
 * Fragment that contains information about the storage system in the system information view.
 */
public class StorageSystemPerformanceInfoFragment extends SystemInfoFragmentBase {

	private static final long serialVersionUID = 1L;

	/**
	 * How often the system information tab should be updated, in ms.
	 */
	public static final long UPDATE_INTERVAL_MILLIS = 5000;

	private final List<OperationMonitor.OperationRates> rates;

	public StorageSystemPerformanceInfoFragment(List<OperationMonitor.OperationRates> rates) {
		super(UPDATE_INTERVAL_MILLIS);
		// Keeps the caller's list reference, so each convertToKeyValuePairs call reports whatever
		// the list holds at that moment.
		this.rates = rates;
	}

	@Override
	public String getFragmentCaption() {
		return "Storage System Performance";
	}

	@Override
	public List<SystemInfoEntry> convertToKeyValuePairs() {
		ArrayList<SystemInfoEntry> result = new ArrayList<>();

		for (OperationMonitor.OperationRates rate : rates) {
			result.add(new SystemInfoEntry(rate.getName() + " operations per second", rate.getOperationsPerSecond()));
			result.add(new SystemInfoEntry(rate.getName() + " keys per second", rate.getKeysPerSecond()));
			// Converts the average from seconds to ms; for example, 0.0025 s is shown as 2.5.
			result.add(new SystemInfoEntry(rate.getName() + " average operation time (ms)", rate.getAverageOperationSeconds() * 1000));
		}

		return result;
	}
}
