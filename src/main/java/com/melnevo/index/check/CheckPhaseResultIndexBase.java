package com.melnevo.index.check;

import eu.cqse.check.framework.core.phase.IExtractedValue;
import eu.cqse.check.framework.core.phase.IGlobalExtractionPhase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for indices that store the results of check phases. This works by
 * associating either file-based or global results (specified by the received
 * strings) to a specific phase.
 */
public abstract class CheckPhaseResultIndexBase extends IndexBase {

	/** Separator between phase class name and uniform path in composite keys */
	private static final String KEY_SEPARATOR = "#";

	/** Phase creation cache */
	private final Map<Class<? extends IGlobalExtractionPhase<?, ?>>, IGlobalExtractionPhase<?, ?>> phasesCache = new HashMap<>();

	/**
	 * Per phase class and path or value, the raw values read from the store. An entry exists even
	 * when the store held no data, so each missing key is looked up only once.
	 */
	private final TwoDimHashMap<Class<? extends IGlobalExtractionPhase<?, ?>>, String, List<RawExtractedValue<?>>> cachedValues = new TwoDimHashMap<>();
	/**
	 * Per phase class, the key suffixes found by a prefix scan. The list is kept after the first
	 * scan and later store writes are not reflected in it.
	 */
	private final Map<Class<? extends IGlobalExtractionPhase<?, ?>>, List<String>> cachedKeys = new HashMap<>();

	protected CheckPhaseResultIndexBase(IStore store) {
		super(store);
	}

	/**
	 * Builds a key from the given parameters.
	 */
	protected static String makeKey(String fullyQualifiedPhaseName, String uniformPathOrValue) {
		// The phase name must not contain the separator, because splitKeys splits only at the
		// first "#". The path part may contain "#", e.g. "a.B#x#y" splits into "a.B" and "x#y".
		return fullyQualifiedPhaseName + KEY_SEPARATOR + uniformPathOrValue;
	}

	/**
	 * Splits the given keys that match the format used in
	 * {@link #makeKey(String, String)} and returns a mapping from phase class names
	 * to the uniform paths or values of the given keys.
	 */
	public static ListMap<String, String> splitKeys(List<String> keys) {
		ListMap<String, String> phaseToUniformPaths = new ListMap<>();
		for (String key : keys) {
			// The limit of 2 keeps any further separators inside the path part. A key without "#"
			// yields a one-element array, and the next line then throws.
			String[] phaseAndPath = key.split(KEY_SEPARATOR, 2);
			phaseToUniformPaths.add(phaseAndPath[0], phaseAndPath[1]);
		}
		return phaseToUniformPaths;
	}

	/**
	 * Serializes the given values into a byte array containing the count for all
	 * values followed by the first and the second part of each extracted value
	 * encoded by the given accessors. The first part is encoded s.t. it can be
	 * decoded directly into a string in
	 * {@link #deserializeValueList(byte[], String)}.
	 */
	protected static <T> byte[] serializeValueList(List<T> values, Function<T, String> firstPartAccessor,
			Function<T, Serializable> secondPartAccessor) throws StorageException {
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos)) {
			// The count is written first so the reader knows how many entries follow. An empty
			// list gives just the four bytes of a zero count.
			dos.writeInt(values.size());
			for (T value : values) {
				String firstPart = firstPartAccessor.apply(value);
				// writeUTF would throw on null, so a null first part is rejected here with the
				// offending value in the message.
				CCSMAssert.isNotNull(firstPart, "Got null from accessor for value " + value);
				// writeUTF uses a two-byte length prefix, so the encoded first part is limited to
				// 65535 bytes.
				dos.writeUTF(firstPart);
				byte[] additionalInformation = StorageUtils.serialize(secondPartAccessor.apply(value));
				// The second part is length-prefixed because its size cannot be known from the
				// serialized bytes alone when reading.
				dos.writeInt(additionalInformation.length);
				dos.write(additionalInformation);
			}
			dos.flush();
			return baos.toByteArray();
		} catch (IOException e) {
			// Byte-array streams throw no IOException, so reaching this branch points to a broken
			// invariant rather than a storage error.
			throw new AssertionError("Can not happen as we work in memory!", e);
		}
	}

	/**
	 * Deserializes the byte array into an extracted value list. The second part of each extracted
	 * value is deserialized via {@link StorageUtils#deserialize(byte[])}.
	 */
	protected List<RawExtractedValue<?>> deserializeValueList(byte[] data, String pathOrValue)
			throws StorageException {
		List<RawExtractedValue<?>> result = new ArrayList<>();
		// The reads here must mirror serializeValueList exactly: count, then per entry a UTF
		// string, a length and that many bytes.
		try (DataInputStream din = new DataInputStream(new ByteArrayInputStream(data))) {
			int count = din.readInt();
			for (int i = 0; i < count; i++) {
				String value = din.readUTF();
				int additionalInformationLength = din.readInt();
				byte[] additionalInformation = new byte[additionalInformationLength];
				// A single read may return fewer bytes than requested. Here that only happens when
				// the data is truncated, and the assertion below then reports both lengths.
				int actualInformationLength = din.read(additionalInformation);
				CCSMAssert.isTrue(actualInformationLength == additionalInformationLength,
						"Unable to deserialize the additional data in " + pathOrValue + ", because the length differs ("
								+ additionalInformationLength + " vs. " + actualInformationLength + ").");
				// The stored first part becomes the value, and pathOrValue becomes the uniform
				// path of every entry in this list.
				result.add(createRawExtractedValue(pathOrValue, value, StorageUtils.deserialize(additionalInformation)));
			}
		} catch (IOException e) {
			throw new AssertionError("Can not happen as we work in memory!", e);
		}
		return result;
	}

	/**
	 * Builds the raw entry for one deserialized record. Subclasses decide how the path and value
	 * are placed in it.
	 */
	protected abstract <D extends Serializable> RawExtractedValue<D> createRawExtractedValue(String uniformPath,
			String value, D additionalInformation);

	/**
	 * Returns the phase instance for the given phase class. The instance is created
	 * via the default constructor on first request and cached afterwards.
	 */
	private IGlobalExtractionPhase<?, ?> getPhaseFromClass(
			Class<? extends IGlobalExtractionPhase<?, ?>> phaseClass) throws StorageException {
		// Phase classes must have a public no-argument constructor, which is reflected in the
		// exceptions caught below. Each class is instantiated at most once per index object.
		if (!phasesCache.containsKey(phaseClass)) {
			try {
				phasesCache.put(phaseClass, phaseClass.getConstructor().newInstance());
			} catch (InstantiationException | IllegalAccessException | IllegalArgumentException
					| InvocationTargetException | NoSuchMethodException | SecurityException e) {
				throw new StorageException("Error when creating phase class " + phaseClass + ": " + e.getMessage(), e);
			}
		}
		return phasesCache.get(phaseClass);
	}

	/**
	 * Returns the check phase value from the store using the given uniform path and the
	 * given phase class. If the requested value is not yet cached, it performs a
	 * lookup in the store.
	 */
	@SuppressWarnings("unchecked")
	protected <T extends IExtractedValue<D>, D extends Serializable> List<IExtractedValue<D>> getValuesCachedInternal(
			Class<? extends IGlobalExtractionPhase<?, ?>> phaseClass, String pathOrValue) throws StorageException {
		// Missing keys are cached as an empty list so that repeated queries for absent data do not
		// go back to the store.
		if (!cachedValues.containsKey(phaseClass, pathOrValue)) {
			byte[] data = store.getWithString(makeKey(phaseClass.getName(), pathOrValue));
			List<RawExtractedValue<?>> valueList = Collections.emptyList();
			if (data != null) {
				valueList = deserializeValueList(data, pathOrValue);
			}
			cachedValues.putValue(phaseClass, pathOrValue, valueList);
		}
		// The raw values are converted into the value type of the phase.
		IGlobalExtractionPhase<T, D> phase = (IGlobalExtractionPhase<T, D>) getPhaseFromClass(phaseClass);
		// The double cast is unchecked. It relies on the stored entries having been written with
		// this phase's additional information type D.
		return CollectionUtils.map((List<RawExtractedValue<D>>) (List<?>) cachedValues.getValue(phaseClass, pathOrValue),
				rawValue -> phase.createValue(rawValue.getUniformPath(), rawValue.getValue(),
						rawValue.getAdditionalInformation()));
	}

	/**
	 * Returns all keys for which a value is set for the given phase class.
	 */
	protected List<String> getKeysCachedInternal(Class<? extends IGlobalExtractionPhase<?, ?>> phaseClass)
			throws StorageException {
		if (cachedKeys.containsKey(phaseClass)) {
			return cachedKeys.get(phaseClass);
		}

		List<String> result = new ArrayList<>();
		String prefix = phaseClass.getName() + KEY_SEPARATOR;
		// Only the keys are used. Each one is reduced to the part after "phaseName#", which gives
		// the same form makeKey accepts.
		store.scanKeys(prefix, (key, value) -> result.add(StringUtils.stripPrefix(StringUtils.bytesToString(key), prefix)));
		
		cachedKeys.put(phaseClass, result);

		return result;
	}

	/** Simplistic data container. */
	/* package */static class RawExtractedValue<D extends Serializable>
			implements Comparable<RawExtractedValue<?>>, IExtractedValue<D> {

		private final String uniformPath;
		private final String value;
		private final D additionalInformation;

		public RawExtractedValue(String uniformPath, String value, D additionalInformation) {
			this.uniformPath = uniformPath;
			this.value = value;
			this.additionalInformation = additionalInformation;
		}

		/** {@inheritDoc} */
		@Override
		public String getUniformPath() {
			return uniformPath;
		}

		/** {@inheritDoc} */
		@Override
		public String getValue() {
			return value;
		}

		/** {@inheritDoc} */
		@Override
		public D getAdditionalInformation() {
			return additionalInformation;
		}

		/** {@inheritDoc} */
		@Override
		public int compareTo(RawExtractedValue<?> other) {
			// Ordering is by uniform path, then value. The additional information is ignored, so
			// compareTo can return 0 for objects that equals treats as different.
			int uniformPathResult = uniformPath.compareTo(other.uniformPath);
			if (uniformPathResult != 0) {
				return uniformPathResult;
			}
			return value.compareTo(other.value);
		}

		/** {@inheritDoc} */
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof RawExtractedValue)) {
				return false;
			}
			RawExtractedValue<?> other = (RawExtractedValue<?>) obj;
			return Objects.equals(uniformPath, other.uniformPath)
					&& Objects.equals(value, other.value)
					&& isAdditionalInformationEqual(other);
		}

		/**
		 * Additional information require a deep compare of their serialized forms.
		 */
		private boolean isAdditionalInformationEqual(RawExtractedValue<?> other) {
			try {
				// Compared through their serialized bytes, so types that do not override equals
				// are still compared by content. If serialization fails, the objects count as
				// unequal.
				return Arrays.equals(SerializationUtils.serializeToByteArray(additionalInformation),
						SerializationUtils.serializeToByteArray(other.additionalInformation));
			} catch (IOException e) {
				return false;
			}
		}

		/** {@inheritDoc} */
		@Override
		public int hashCode() {
			// Hashing uses the additional information's own hashCode, which only agrees with the
			// byte comparison in equals if that type's hashCode is content-based.
			return Objects.hash(uniformPath, value, additionalInformation);
		}
	}

	/** For debugging purposes. */
	public PairList<String, Object> debugGetEntries(String keyPrefix) throws StorageException {
		PairList<String, Object> result = new PairList<>();
		ExceptionHandlingKeyValueCallbackBase callbackWrapper = new ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				String stringKey = StringUtils.bytesToString(key);
				// In case of future parallelizing we must synchronize on result
				// here.
				synchronized (result) {
					// Splits the single key and takes its path part, which deserializeValueList
					// then uses as the uniform path of every entry.
					String path = CheckPhaseResultIndexBase
							.splitKeys(Collections.singletonList(stringKey))
							.getValues().get(0);
					result.add(stringKey, deserializeValueList(value, path));
				}
			}
		};

		store.scan(keyPrefix, callbackWrapper);
		// Store callbacks cannot throw checked exceptions, so the wrapper keeps the first failure
		// and it is rethrown here after the scan.
		callbackWrapper.throwCaughtException();
		return result;
	}
}
