package com.melnevo.index.parse_log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Stores the {@link ParseLogEntry parse log entries} of the analysis tools, per file: the key is the uniform path (the
 * empty string for entries without file), the value the entries of the latest analysis of that file.
 */
@Index(name = ParseLogIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED })
public class ParseLogIndex extends SerializationBasedValueIndex<ArrayList<ParseLogEntry>> implements IProjectIndex {

	/** Index name. */
	public static final String INDEX_NAME = "parse-log";

	public ParseLogIndex(IStore store) {
		super(store);
	}

	/** Stores the entries; for each file they are about, they replace the entries stored before. */
	public void persistLogEntries(Collection<ParseLogEntry> entries) throws StorageException {
		// The LinkedHashMap keeps the files in the order they first appear in the input.
		Map<String, ArrayList<ParseLogEntry>> entriesByPath = new LinkedHashMap<>();
		for (ParseLogEntry entry : entries) {
			// All entries without a path share the "" key. Only the files in this batch are
			// overwritten; other files keep their stored entries.
			entriesByPath.computeIfAbsent(toKey(entry.getUniformPath()), key -> new ArrayList<>()).add(entry);
		}
		PairList<String, ArrayList<ParseLogEntry>> keysValues = new PairList<>();
		entriesByPath.forEach(keysValues::add);
		setValues(keysValues);
	}

	/** Removes the entries of the files with the given uniform paths. */
	public void removeLogEntries(List<String> uniformPaths) throws StorageException {
		removeValues(uniformPaths);
	}

	/** Returns all entries, sorted (latest commit first, then by file and line). */
	public List<ParseLogEntry> getAllParseLogEntries() throws StorageException {
		List<ParseLogEntry> result = new ArrayList<>();
		for (ArrayList<ParseLogEntry> entries : getAllEntries().extractSecondList()) {
			result.addAll(entries);
		}
		// A null comparator sorts by natural order, so ParseLogEntry must be Comparable, or this
		// throws ClassCastException.
		result.sort(null);
		return result;
	}

	/** Returns the number of stored entries. */
	public int getNumberOfEntries() throws StorageException {
		int count = 0;
		for (ArrayList<ParseLogEntry> entries : getAllEntries().extractSecondList()) {
			// This counts the entries, not the files.
			count += entries.size();
		}
		return count;
	}

	private static String toKey(String uniformPath) {
		// A null path is mapped to "" so that no key is null.
		if (uniformPath == null) {
			return "";
		}
		return uniformPath;
	}
}
