// Stand-in for the host engine's org.solmerio.engine.index.findings.FindingsIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.findings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;

/**
 * The findings of the files of a project, by partition (the analysis that reported them) and uniform path. Findings
 * whose type the findings schema does not know or has disabled are not stored (without schema all are stored); the
 * others take their type's assessment.
 */
@Index(name = "findings", options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class FindingsIndex extends PartitionedIndexBase<ArrayList<IndexFinding>> implements IProjectIndex {

	/** Creates the index on the store. */
	public FindingsIndex(IStore store) {
		super(store);
	}

	/** Sets the findings of the paths in the partition; returns how many findings of each type were dropped. */
	public CounterSet<String> setFindings(String partition, PairList<String, ArrayList<IndexFinding>> findingsByPath,
			@Nullable FindingsSchema schema) throws StorageException {
		CounterSet<String> dropped = new CounterSet<>();
		PairList<String, ArrayList<IndexFinding>> kept = new PairList<>();
		for (int i = 0; i < findingsByPath.size(); i++) {
			kept.add(findingsByPath.getFirst(i), filter(findingsByPath.getSecond(i), schema, dropped));
		}
		setValues(partition, kept);
		return dropped;
	}

	/** Sets the findings of the path in the partition; returns how many findings of each type were dropped. */
	public CounterSet<String> setFindings(String partition, String uniformPath, ArrayList<IndexFinding> findings,
			@Nullable FindingsSchema schema) throws StorageException {
		return setFindings(partition, PairList.from(uniformPath, findings), schema);
	}

	/** Sets the findings by partition and path; returns how many findings of each type were dropped. */
	public CounterSet<String> setFindings(Map<String, Map<String, ArrayList<IndexFinding>>> findingsByPartitionAndPath,
			@Nullable FindingsSchema schema) throws StorageException {
		CounterSet<String> dropped = new CounterSet<>();
		for (Map.Entry<String, Map<String, ArrayList<IndexFinding>>> partition : findingsByPartitionAndPath
				.entrySet()) {
			PairList<String, ArrayList<IndexFinding>> findings = new PairList<>();
			partition.getValue().forEach(findings::add);
			dropped.add(setFindings(partition.getKey(), findings, schema));
		}
		return dropped;
	}

	/** Returns the findings of the paths in the partition ({@code null} where a path has none). */
	public List<ArrayList<IndexFinding>> getFindings(String partition, List<String> uniformPaths)
			throws StorageException {
		return getValues(partition, uniformPaths);
	}

	/** Removes the findings of the paths in the partition. */
	public void removeFindings(String partition, List<String> uniformPaths) throws StorageException {
		removeValues(partition, uniformPaths);
	}

	/** Removes the findings of the paths in all partitions. */
	public void removeFindings(List<String> uniformPaths) throws StorageException {
		for (String partition : getPartitions()) {
			removeValues(partition, uniformPaths);
		}
	}

	/** Removes the findings of the partitions and paths. */
	public void removeFindings(Collection<PartitionAndPath> partitionAndPaths) throws StorageException {
		removeValues(partitionAndPaths);
	}

	/** Returns the findings whose type the schema enables, assessed (all without schema); counts the others by type. */
	private static ArrayList<IndexFinding> filter(List<IndexFinding> findings, @Nullable FindingsSchema schema,
			CounterSet<String> dropped) {
		ArrayList<IndexFinding> kept = new ArrayList<>();
		for (IndexFinding finding : findings) {
			if (schema == null) {
				kept.add(finding);
			} else if (schema.isEnabled(finding.getTypeId())) {
				schema.assess(finding);
				kept.add(finding);
			} else {
				dropped.inc(finding.getTypeId());
			}
		}
		return kept;
	}
}
