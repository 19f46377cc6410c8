package com.melnevo.index.tracking;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevo.index.blacklisting.BranchAgnosticFindingBlacklistIndex;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.code_change.ChangeRegion;
import com.melnevo.index.code_change.ChangeRegions;
import com.melnevo.index.code_change.CodeChangeIndex;
import com.melnevo.index.option.ProjectOptionIndex;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import eu.cqse.check.framework.scanner.ELanguage;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.service.shared.data.EFindingBlacklistType;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/** Runs the findings tracker on indexes filled by hand, its fields filled as the engine fills them. */
class FindingsTrackerTest {

	private static final String OLD_CONTENT = "class A {\n  void run() {\n    x = 1;\n  }\n}\n";

	private static final String NEW_CONTENT = "class A {\n  void run() {\n    x = 2;\n  }\n}\n";

	/**
	 * The long method moved from partition p1 to p2 of one tracking group keeps its id and, its code changed, is in
	 * changed code; the deep nesting is added; nothing is removed.
	 */
	@Test
	void tracksFindingAcrossGroupedPartitionsIntoChangedCode() throws Exception {
		CommitDescriptor parent = new CommitDescriptor("main", 1000);
		CommitDescriptor commit = new CommitDescriptor("main", 2000);
		FindingsTracker tracker = new FindingsTracker();
		Map<String, Object> indexes = new HashMap<>();
		indexes.put("findingsDelta", KeyDelta.fromStrings(List.of(PartitionIndexBase.makeKey("p2", "A.java")),
				List.of()));
		fillAsEngine(tracker, indexes);
		tracker.setSchedulingCommit(commit);

		((CommitDescriptorIndex) indexes.get("commitDescriptorIndex")).setDefaultBranchName("main");
		PartitionTrackingGroupsOption groups = new PartitionTrackingGroupsOption();
		groups.trackingGroups = "p1,p2";
		((ProjectOptionIndex) indexes.get("projectOptionIndex"))
				.setValue("<p>:" + PartitionTrackingGroupsOption.OPTION_NAME, groups);
		content(indexes, "parentContentIndexes", OLD_CONTENT);
		content(indexes, "contentIndex", NEW_CONTENT);
		((ElementHistoryIndex) indexes.get("historyIndex")).setValue("A.java",
				new ElementHistoryEntry(ERepositoryChangeType.EDIT, commit));
		ChangeRegions changeRegions = new ChangeRegions(1000);
		changeRegions.getRegions().add(new ChangeRegion(12, 38, 2000));
		((CodeChangeIndex) indexes.get("codeChangeIndex")).setValue("A.java", changeRegions);
		this.<TrackedFindingsIndex> first(indexes, "parentTrackedFindingsIndexes").setValue("A.java",
				new ArrayList<>(List.of(new TrackedFinding(longMethod(), "A1B2", parent, "p1", null))));
		((FindingsIndex) indexes.get("findingsIndex")).setFindings("p2", "A.java",
				new ArrayList<>(List.of(longMethod(), finding("Nesting", "Nesting depth 2 exceeds 1", 29, 34, 3, 3))),
				null);

		tracker.execute();

		FindingChurnList churn = ((FindingChurnListIndex) indexes.get("findingChurnListIndex")).getEntry(commit);
		assertEquals(List.of("Nesting depth 2 exceeds 1"),
				CollectionUtils.map(churn.getAddedFindings(), TrackedFinding::getMessage));
		assertEquals(List.of("A1B2"), CollectionUtils.map(churn.getFindingsInChangedCode(), TrackedFinding::getId));
		assertEquals(List.of(), churn.getRemovedFindings());
	}

	/**
	 * The long method, gone after the first commit, comes back and gets its old id again: the blacklist info that id
	 * got in another branch before the commit is carried over to this branch.
	 */
	@Test
	void transfersBlacklistOfReusedIdFromOtherBranch() throws Exception {
		FindingsTracker tracker = new FindingsTracker();
		Map<String, Object> indexes = new HashMap<>();
		indexes.put("findingsDelta", KeyDelta.fromStrings(List.of(PartitionIndexBase.makeKey("p", "A.java")),
				List.of()));
		fillAsEngine(tracker, indexes);
		((CommitDescriptorIndex) indexes.get("commitDescriptorIndex")).setDefaultBranchName("main");
		content(indexes, "contentIndex", OLD_CONTENT);
		((ElementHistoryIndex) indexes.get("historyIndex")).setValue("A.java",
				new ElementHistoryEntry(ERepositoryChangeType.ADD, new CommitDescriptor("main", 1000)));
		((FindingsIndex) indexes.get("findingsIndex")).setFindings("p", "A.java",
				new ArrayList<>(List.of(longMethod())), null);
		tracker.setSchedulingCommit(new CommitDescriptor("main", 1000));
		tracker.execute();
		String id = ((TrackedFindingsIndex) indexes.get("trackedFindingsIndex")).getValue("A.java").get(0).getId();
		((TrackedFindingsByIdIndex) indexes.get("trackedFindingsByIdIndex")).removeValues(List.of(id));
		((BranchAgnosticFindingBlacklistIndex) indexes.get("crossBranchBlacklistIndex"))
				.setIfNewer(new FindingBlacklistInfo(id, 1500, "bob", "ok", EFindingBlacklistType.TOLERATION));

		tracker.setSchedulingCommit(new CommitDescriptor("main", 2000));
		tracker.execute();

		assertEquals(id, ((TrackedFindingsIndex) indexes.get("trackedFindingsIndex")).getValue("A.java").get(0).getId());
		assertEquals("bob", ((FindingBlacklistIndex) indexes.get("blacklistIndex")).getValue(id).getUser());
	}

	/** Returns the long method finding of the method run. */
	private static IndexFinding longMethod() {
		return finding("Long Methods", "Method `run` has 3 lines", 12, 38, 2, 4);
	}

	/** Returns a structure finding of the group in A.java, without statement path. */
	private static IndexFinding finding(String group, String message, int startOffset, int endOffset, int startLine,
			int endLine) {
		IndexFinding finding = new IndexFinding(group, "Structure", message,
				new TextRegionLocation("A.java", startOffset, endOffset, startLine, endLine));
		finding.setStatementPath(new ArrayList<>());
		return finding;
	}

	/** Stores the content of A.java in the (first) content index of the field. */
	private void content(Map<String, Object> indexes, String field, String text) throws Exception {
		Object index = indexes.get(field);
		if (index instanceof List) {
			index = ((List<?>) index).get(0);
		}
		((TokenElementIndex) index).setValue("A.java",
				TokenElementInfo.createWithLocalPreprocessing("A.java", ELanguage.JAVA, text));
	}

	/** Returns the first index of the list field. */
	@SuppressWarnings("unchecked")
	private <T> T first(Map<String, Object> indexes, String field) {
		return ((List<T>) indexes.get(field)).get(0);
	}

	/**
	 * Fills the fields as the engine does: each delta source with the delta kept under its name, each index access
	 * with an index on its own store (a list of one for the parent revisions), each step parameter object field by
	 * field; keeps the indexes by field name.
	 */
	private static void fillAsEngine(Object target, Map<String, Object> indexes) throws Exception {
		for (Field field : target.getClass().getDeclaredFields()) {
			field.setAccessible(true);
			if (field.isAnnotationPresent(StepParameterObject.class)) {
				fillAsEngine(field.get(target), indexes);
			} else if (field.isAnnotationPresent(IndexAccess.class)) {
				Object index;
				if (field.getType() == List.class) {
					Class<?> type = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
					index = List.of(type.getConstructor(IStore.class).newInstance(new InMemoryStore()));
				} else {
					index = field.getType().getConstructor(IStore.class).newInstance(new InMemoryStore());
				}
				field.set(target, index);
				indexes.put(field.getName(), index);
			} else if (field.isAnnotationPresent(DeltaSource.class)) {
				field.set(target, indexes.get(field.getName()));
			}
		}
	}
}
