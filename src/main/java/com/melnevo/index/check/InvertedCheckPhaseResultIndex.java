package com.melnevo.index.check;

import eu.cqse.check.framework.core.phase.IExtractedValue;
import eu.cqse.check.framework.core.phase.IGlobalExtractionPhase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The values the global extraction phases of custom checks extracted, by phase and plain value (the inversion of the
 * {@link CheckPhaseResultIndex}): for each value the extracted values (with their uniform paths) of that value.
 */
@Index(name = InvertedCheckPhaseResultIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class InvertedCheckPhaseResultIndex extends CheckPhaseResultIndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "inverted-check-phase-results";

	/** Creates the index on the store. */
	public InvertedCheckPhaseResultIndex(IStore store) {
		super(store);
	}

	/** Stores the raw values of the phase by plain value (an empty list removes the value). */
	public void insertRawValues(String phase, Map<String, List<RawExtractedValue<?>>> rawValuesByPlainValue)
			throws StorageException {
		// Only the plain values in the map are touched. Stored values of other plain values stay
		// as they are.
		for (Map.Entry<String, List<RawExtractedValue<?>>> entry : rawValuesByPlainValue.entrySet()) {
			String key = makeKey(phase, entry.getKey());
			// The key is deleted instead of holding an empty list, so getRawValues later returns
			// null for it.
			if (entry.getValue().isEmpty()) {
				store.removeWithString(key);
			} else {
				store.putWithString(key, serializeValueList(entry.getValue(), RawExtractedValue::getUniformPath,
						RawExtractedValue::getAdditionalInformation));
			}
		}
	}

	/** Returns the raw values of the phase for each plain value ({@code null} where there are none). */
	public List<List<RawExtractedValue<?>>> getRawValues(String phase, List<String> plainValues)
			throws StorageException {
		List<List<RawExtractedValue<?>>> result = new ArrayList<>();
		for (String plainValue : plainValues) {
			// A missing key yields a null entry, so the result stays aligned with plainValues by
			// position.
			byte[] data = store.getWithString(makeKey(phase, plainValue));
			result.add(data == null ? null : deserializeValueList(data, plainValue));
		}
		return result;
	}

	/** Returns the values the phase extracted with the plain value (cached). */
	@SuppressWarnings("unchecked")
	public <T extends IExtractedValue<D>, D extends Serializable> List<T> getValuesCached(
			Class<? extends IGlobalExtractionPhase<T, D>> phaseClass, String value) throws StorageException {
		// The double cast is unchecked. It holds only if the values stored for this phase class
		// are of type T.
		return (List<T>) (List<?>) getValuesCachedInternal(phaseClass, value);
	}

	/** Returns all plain values of the phase (cached). */
	public List<String> getAllKeysCached(Class<? extends IGlobalExtractionPhase<?, ?>> phaseClass)
			throws StorageException {
		return getKeysCachedInternal(phaseClass);
	}

	/** The stored first part is the uniform path, the key the plain value. */
	@Override
	protected <D extends Serializable> RawExtractedValue<D> createRawExtractedValue(String plainValue,
			String uniformPath, D additionalInformation) {
		// The plain value comes from the key and the uniform path from the stored data. Swapping
		// them would attribute values to the wrong files.
		return new RawExtractedValue<>(uniformPath, plainValue, additionalInformation);
	}
}
