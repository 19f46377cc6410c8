package com.melnevo.index.check;

import eu.cqse.check.framework.core.CheckInstance;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.TwoDimHashMap;

/**
 * Stores check options per check identifier and option name, so that they can
 * be serialized and reapplied to the checks during the execution of the checks.
 */
public class CheckOptionStore implements Serializable {

	/** SUID */
	private static final long serialVersionUID = 1;
	/**
	 * Keyed first by check identifier, then by option name.
	 */
	private final TwoDimHashMap<String, String, Object> entries = new TwoDimHashMap<>();

	/** Puts {@code value} for {@code identifier} and {@code name}. */
	public <T> void putValue(String identifier, String name, Object value, Class<T> type) {
		// Null values are skipped, so the check keeps its default for that option.
		if (value == null) {
			return;
		}
		// The value must be an instance of the given type; a mismatch fails the assertion.
		T castedValue = CCSMAssert.checkedCast(value, type);
		entries.putValue(identifier, name, castedValue);
	}

	/** Serializes to string. */
	public String serializeToBase64String() {
		try {
			return Base64.encodeBase64String(StorageUtils.serialize(this));
		} catch (StorageException e) {
			// Serialization failure is treated as a programming error rather than a recoverable
			// condition.
			throw new AssertionError("Serializing to string failed: " + e.getMessage(), e);
		}
	}

	/** Deserializes from string. */
	public static CheckOptionStore deserializeFromBase64String(String string) {
		byte[] serialized = Base64.decodeBase64(string);
		try {
			return (CheckOptionStore) StorageUtils.deserialize(serialized);
		} catch (StorageException e) {
			throw new AssertionError("Deserializing from string failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Applies all options for the given check with the check ID.
	 */
	public void applyCheckOptions(CheckInstance check) {
		// Checks without declared options are skipped even if the store holds entries for them.
		if (check.getCheckInfo().getOptions().isEmpty()) {
			return;
		}

		// A check with no stored entries keeps all its defaults.
		Map<String, Object> checkOptions = entries.getSecondMap(check.getCheckInfo().getIdentifier());
		if (checkOptions == null) {
			return;
		}
		for (String optionName : checkOptions.keySet()) {
			check.setOption(optionName, checkOptions.get(optionName));
		}
	}
}
