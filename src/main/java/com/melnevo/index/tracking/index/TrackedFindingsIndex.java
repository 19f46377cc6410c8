package com.melnevo.index.tracking.index;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Branch aware index of the {@link TrackedFinding}s of each file: the key is the uniform path, the value the list
 * of the file's findings (written with {@link FindingSerializationUtils}).
 */
@Index(name = TrackedFindingsIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class TrackedFindingsIndex extends ValueIndexBase<ArrayList<TrackedFinding>> implements IProjectIndex {

	/** Index name constant */
	public static final String INDEX_NAME = "tracked-findings";

	/** Constructor */
	public TrackedFindingsIndex(IStore store) {
		super(store);
	}

	/** Returns the findings of the files, in their order; {@code null} for a file without an entry. */
	public List<ArrayList<TrackedFinding>> getValuesForUniformPaths(List<UniformPath> uniformPaths)
			throws StorageException {
		// Keys are the string forms of the uniform paths. The result lists the values in the order
		// of the given paths.
		List<String> keys = new ArrayList<>(uniformPaths.size());
		for (UniformPath uniformPath : uniformPaths) {
			keys.add(uniformPath.toString());
		}
		return getValues(keys);
	}

	@Override
	protected byte[] valueToByteArray(ArrayList<TrackedFinding> findings) throws StorageException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the stream in try-with-resources flushes it before toByteArray below reads the
		// bytes.
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			FindingSerializationUtils.serializeFindingsList(findings, out);
		} catch (IOException e) {
			throw new StorageException("Could not serialize findings", e);
		}
		return bytes.toByteArray();
	}

	@Override
	protected ArrayList<TrackedFinding> byteArrayToValue(byte[] bytes) throws StorageException {
		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
			// This must read exactly the format serializeFindingsList writes, otherwise stored
			// lists cannot be read back.
			return FindingSerializationUtils.deserializeFindingsList(in);
		} catch (IOException e) {
			throw new StorageException("Could not deserialize findings", e);
		}
	}
}
