package com.melnevo.index.testgap.abap;

import com.melnevo.index.testgap.MethodLocation;

import eu.cqse.solmerio.engine.testgap.analysis.feature.abap.ScovIdFeature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.StringIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Maps SCOV-Ids to methods.
 * <p>
 * In case there are multiple methods the packed value always starts with the string "##" and the actual method keys are separated
 * by "##".
 */
@Index(name = AbapScovMethodMappingIndex.INDEX_NAME, options = {
		EStorageOption.BRANCHED,
		EStorageOption.COMPRESSED
})
public class AbapScovMethodMappingIndex extends StringIndex implements IProjectIndex {

	/** Index name. */
	public static final String INDEX_NAME = "abap-method-mappings";

	// A single location is stored unprefixed, so a stored value starting with this marker is read
	// as a packed list.
	private static final String MULTI_VALUE_MARKER = "##";

	/** Constructor. */
	public AbapScovMethodMappingIndex(IStore store) {
		super(store);
	}

	/**
	 * Store the mappings for SCOV-Ids to a set of methods.
	 */
	public void putMappings(SetMap<ScovIdFeature, MethodLocation> mappings) throws StorageException {
		PairList<String, String> keyValues = new PairList<>();
		for (ScovIdFeature feature : mappings.getKeys()) {
			Set<MethodLocation> values = mappings.getCollection(feature);
			String value;
			if (values.size() == 1) {
				// Exactly one location is stored as its plain index key, and any other count goes
				// through pack. For an empty set pack returns just the marker.
				value = CollectionUtils.getAny(values).toIndexKey();
			} else {
				value = pack(values);
			}
			keyValues.add(feature.toString(), value);
		}
		setValues(keyValues);
	}

	/**
	 * Returns all method locations that are mapped to each of the requested SCOV-IDs.
	 */
	public List<Set<MethodLocation>> getMappings(List<String> features) throws StorageException {
		List<Set<MethodLocation>> sets = new ArrayList<>();
		for (String value : getValues(features)) {
			if (value == null) {
				// Ids with no stored value give an empty set, so the result keeps one entry per
				// requested id, in request order.
				sets.add(CollectionUtils.emptySet());
			} else if (value.startsWith(MULTI_VALUE_MARKER)) {
				sets.add(unpack(value));
			} else {
				sets.add(Collections.singleton(MethodLocation.fromIndexKey(value)));
			}
		}
		return sets;
	}

	/**
	 * Remove all mappings from SCOV-Ids to methods of the given object.
	 */
	public void removeMappingsByObjectName(String objectName) throws StorageException {
		// Keys start with the object name in upper case followed by "#", so this removes every
		// SCOV-Id of that object at once.
		String prefix = objectName.toUpperCase() + "#";
		store.removeByPrefix(StringUtils.stringToBytes(prefix));
	}

	private static String pack(Set<MethodLocation> locations) {
		// Sorting makes the packed string the same for equal sets. For keys b and a the result is
		// "##a##b".
		return locations.stream().map(MethodLocation::toIndexKey).sorted()
				.collect(Collectors.joining(MULTI_VALUE_MARKER, MULTI_VALUE_MARKER, ""));
	}

	private static Set<MethodLocation> unpack(String packedValue) {
		// Strip the leading marker before splitting. Otherwise the split would yield an empty
		// first element that is not a valid key.
		String[] unpackedValues = StringUtils.stripPrefix(packedValue, MULTI_VALUE_MARKER).split(MULTI_VALUE_MARKER);
		return Stream.of(unpackedValues).filter(value -> !value.isEmpty()).map(MethodLocation::fromIndexKey)
				.collect(Collectors.toSet());
	}
}
