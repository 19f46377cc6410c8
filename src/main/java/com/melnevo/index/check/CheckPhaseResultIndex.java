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
import org.solmerio.lib.commons.collections.PairList;

/** The values the global extraction phases of custom checks extracted, by phase and uniform path. */
@Index(name = CheckPhaseResultIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class CheckPhaseResultIndex extends CheckPhaseResultIndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "check-phase-results";

	/** Creates the index on the store. */
	public CheckPhaseResultIndex(IStore store) {
		super(store);
	}

	/** Stores the values extracted by each phase, by uniform path (replacing the values stored before). */
	public void storeValues(
			Map<Class<? extends IGlobalExtractionPhase<?, ?>>, PairList<String, List<? extends IExtractedValue<?>>>> valuesByPhase)
			throws StorageException {
		for (Map.Entry<Class<? extends IGlobalExtractionPhase<?, ?>>, PairList<String, List<? extends IExtractedValue<?>>>> entry : valuesByPhase
				.entrySet()) {
			PairList<String, List<? extends IExtractedValue<?>>> valuesByPath = entry.getValue();
			for (int i = 0; i < valuesByPath.size(); i++) {
				// The copy gives the list the element type serializeValueList expects. An empty
				// list still stores a zero count, which replaces the old value.
				List<IExtractedValue<?>> values = new ArrayList<>(valuesByPath.getSecond(i));
				// The additional information is cast to Serializable. An object that is not
				// serializable throws ClassCastException here.
				store.putWithString(makeKey(entry.getKey().getName(), valuesByPath.getFirst(i)), serializeValueList(
						values, IExtractedValue::getValue, value -> (Serializable) value.getAdditionalInformation()));
			}
		}
	}

	/** Removes the values of the paths for the phases. */
	public void remove(List<String> uniformPaths, List<? extends Class<?>> phaseClasses) throws StorageException {
		// One key is built per phase and path, so 2 phases and 3 paths give 6 removals.
		List<String> keys = new ArrayList<>();
		for (Class<?> phaseClass : phaseClasses) {
			for (String uniformPath : uniformPaths) {
				keys.add(makeKey(phaseClass.getName(), uniformPath));
			}
		}
		store.removeWithStrings(keys);
	}

	/** Returns the raw values the phase (by class name) extracted for the paths. */
	public List<RawExtractedValue<?>> getRawValues(String phase, List<String> uniformPaths) throws StorageException {
		List<RawExtractedValue<?>> values = new ArrayList<>();
		for (String uniformPath : uniformPaths) {
			byte[] data = store.getWithString(makeKey(phase, uniformPath));
			// Paths without stored data are skipped, so the result can hold fewer paths than were
			// asked for.
			if (data != null) {
				values.addAll(deserializeValueList(data, uniformPath));
			}
		}
		return values;
	}

	/** Returns the values the phase extracted for the path (cached). */
	@SuppressWarnings("unchecked")
	public <T extends IExtractedValue<D>, D extends Serializable> List<T> getValuesCached(
			Class<? extends IGlobalExtractionPhase<T, D>> phaseClass, String uniformPath) throws StorageException {
		// The cast is unchecked. It relies on the phase's createValue returning values of type T.
		return (List<T>) (List<?>) getValuesCachedInternal(phaseClass, uniformPath);
	}

	@Override
	protected <D extends Serializable> RawExtractedValue<D> createRawExtractedValue(String uniformPath, String value,
			D additionalInformation) {
		return new RawExtractedValue<>(uniformPath, value, additionalInformation);
	}
}
