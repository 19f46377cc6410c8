package com.melnevo.index.dashboard;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** Index for dashboards */
@Index(name = DashboardIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP })
public class DashboardIndex extends IndexBase implements IGlobalIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "dashboards";

	/** {@inheritDoc} */
	public DashboardIndex(IStore store) {
		super(store);
	}

	/**
	 * Stores the given dashboard.
	 *
	 * @param qualifiedDashboardName
	 *            the fully qualified name of the dashboard (owner and name combined)
	 */
	void storeDashboard(String qualifiedDashboardName, DashboardDescriptor descriptor) throws StorageException {
		// The key is the qualified name as bytes; storing under an existing name overwrites that
		// dashboard.
		store.put(StringUtils.stringToBytes(qualifiedDashboardName), StorageUtils.serialize(descriptor));
	}

	/**
	 * Fetches a number of dashboards.
	 *
	 * @param qualifiedDashboardNames
	 *            the list of the fully qualified dashboard names (owner and name combined)
	 * @return the dashboard descriptions.
	 * @throws StorageException
	 */
	public List<DashboardDescriptor> getDashboards(Set<String> qualifiedDashboardNames) throws StorageException {
		// All names are fetched in one store call, and each raw value is deserialized in the order
		// the store returns them.
		List<byte[]> rawDashboards = store.get(
				CollectionUtils.map(qualifiedDashboardNames, StringUtils::stringToBytes));
		List<DashboardDescriptor> result = new ArrayList<>();
		for (byte[] rawDasboard : rawDashboards) {
			// A name with no stored dashboard may show up as a null entry.
			result.add((DashboardDescriptor) StorageUtils.deserialize(rawDasboard));
		}

		return result;
	}

	/**
	 * Fetches a certain dashboard. Returns {@code null} if the dashboard doesn't exist.
	 *
	 * @param qualifiedDashboardName
	 *            the fully qualified the name of the dashboard (owner and name combined)
	 */
	public DashboardDescriptor getDashboard(String qualifiedDashboardName) throws StorageException {
		// Deserialization must return null for a missing key to keep the documented null result.
		return (DashboardDescriptor) StorageUtils.deserialize(store.get(StringUtils.stringToBytes(qualifiedDashboardName)));
	}

	/**
	 * Returns all dashboards.
	 *
	 * @return a pair list with the descriptor's fully qualified name as keys.
	 */
	public PairList<String, DashboardDescriptor> getAllDashboards() throws StorageException {
		PairList<String, DashboardDescriptor> result = new PairList<>();
		// Keys are decoded back to qualified names, so they must have been written with
		// stringToBytes.
		for (Pair<String, byte[]> dashboardNameAndRawDashboard : StorageUtils.listStringKeysAndValues(store)) {
			result.add(dashboardNameAndRawDashboard.getFirst(), (DashboardDescriptor) StorageUtils
					.deserialize(dashboardNameAndRawDashboard.getSecond()));
		}

		return result;
	}

	/** Removes a dashboard. */
	void removeDashboard(String qualifiedDashboardName) throws StorageException {
		// Only the dashboard itself is removed; project mappings are cleaned in
		// DashboardUtils.removeDashboardFromIndexes.
		store.remove(StringUtils.stringToBytes(qualifiedDashboardName));
	}

}
