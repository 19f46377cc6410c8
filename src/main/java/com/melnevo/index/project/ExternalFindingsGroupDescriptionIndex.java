package com.melnevo.index.project;

import com.melnevo.index.configuration.ExternalAnalysisGroup;
import com.melnevo.index.configuration.ExternalFindingsDescription;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/** Holds, per external analysis tool, the descriptions of its finding types and the groups of findings. */
@Index(name = ExternalFindingsGroupDescriptionIndex.NAME, options = EStorageOption.BACKUP)
public class ExternalFindingsGroupDescriptionIndex extends IndexBase implements IGlobalIndex {

	/** The name of the index. */
	public static final String NAME = "external-findings-groups-descriptions";

	/** Creates the index. */
	public ExternalFindingsGroupDescriptionIndex(IStore store) {
		super(store);
	}

	/** Returns the finding descriptions of the tool. */
	public List<ExternalFindingsDescription> getDescriptions(EAnalysisTool tool) throws StorageException {
		// The key is the kind plus the tool's enum name, so renaming an EAnalysisTool constant
		// leaves its stored data unreachable.
		return read("descriptions:" + tool.name());
	}

	/** Replaces the finding descriptions of the tool. */
	public void storeDescriptions(List<ExternalFindingsDescription> descriptions, EAnalysisTool tool)
			throws StorageException {
		// Copying into an ArrayList makes the stored value an ArrayList whatever list type is
		// passed. Its elements must be serializable.
		store.putWithString("descriptions:" + tool.name(), StorageUtils.serialize(new ArrayList<>(descriptions)));
	}

	/** Returns the groups of the tool. */
	public List<ExternalAnalysisGroup> getGroups(EAnalysisTool tool) throws StorageException {
		return read("groups:" + tool.name());
	}

	/** Replaces the groups of the tool. */
	public void storeGroups(List<ExternalAnalysisGroup> groups, EAnalysisTool tool) throws StorageException {
		store.putWithString("groups:" + tool.name(), StorageUtils.serialize(new ArrayList<>(groups)));
	}

	/** Replaces the content of this index with the content of the other. */
	public void copyContentFrom(ExternalFindingsGroupDescriptionIndex other) throws StorageException {
		StorageUtils.copyStore(other.store, store);
	}

	private <T> List<T> read(String key) throws StorageException {
		byte[] value = store.getWithString(key);
		// A tool with nothing stored reads as an empty, modifiable list rather than null.
		if (value == null) {
			return new ArrayList<>();
		}
		// The cast to List<T> is unchecked, so a wrong element type fails only when an element is
		// used.
		return StorageUtils.deserialize(value);
	}
}
