package com.melnevo.index.findings.calculation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.SetMap;

/** Summarizes findings of which only some map to a coding guideline, as the summary is written for a client. */
class FindingsSummaryCalculatorTest {

	/** Findings without a guideline mapping count in their group and type but in no guideline. */
	@Test
	void findingsWithoutGuidelineMapping() throws Exception {
		IndexFinding mapped = finding("Null pointer", ETrafficLightColor.RED);
		// Only this finding maps to a guideline; the other two have no mapping.
		mapped.setGuidelineMapping(SetMap.of("MISRA C:2012", "Rule 1.3"));
		List<TrackedFinding> findings = List.of(tracked(mapped, "1"),
				tracked(finding("Null pointer", ETrafficLightColor.YELLOW), "2"),
				tracked(finding("Unused variable", ETrafficLightColor.YELLOW), "3"));
		// Only the project storage, kept in memory, is given; the other arguments are null.
		FindingsCalculationInfo info = new FindingsCalculationInfo(null,
				new ProjectStorageSystem(new InMemoryStorageSystemProvider().openStorageSystem("p"), null), null);

		String summary = JsonUtils.serializeToJSON(FindingsSummaryCalculator.createFindingsSummary(findings, false,
				info));

		// "Null pointer" counts 2 with 1 red (one RED and one YELLOW finding); "Unused variable"
		// counts 1 with 0 red. The guideline lists only Rule 1.3, from the single mapped finding,
		// and carries no counts.
		assertEquals("{\"categoryInfos\":[{\"name\":\"Cppcheck\",\"groupInfos\":["
				+ "{\"name\":\"Null pointer\",\"count\":2,\"countRed\":1,\"typeIdInfos\":[{\"name\":\"Cppcheck/Null "
				+ "pointer\",\"typeId\":\"Cppcheck/Null pointer\",\"count\":2,\"countRed\":1}]},"
				+ "{\"name\":\"Unused variable\",\"count\":1,\"countRed\":0,\"typeIdInfos\":[{\"name\":\"Cppcheck/Unused"
				+ " variable\",\"typeId\":\"Cppcheck/Unused variable\",\"count\":1,\"countRed\":0}]}]}],"
				+ "\"guidelineInfos\":[{\"name\":\"MISRA C:2012\",\"ruleInfos\":[{\"name\":\"Rule 1.3\"}]}]}",
				summary);
	}

	/** Returns a finding of the group with the assessment. */
	private static IndexFinding finding(String group, ETrafficLightColor assessment) {
		// The category is "Cppcheck"; the type id becomes "Cppcheck/" plus the group.
		IndexFinding finding = new IndexFinding(group, "Cppcheck", "message", new ElementLocation("src/a.c"));
		finding.setAssessment(assessment);
		return finding;
	}

	/** Returns the finding as tracked since the first commit of main. */
	private static TrackedFinding tracked(IndexFinding finding, String id) {
		// Ids differ so that the three findings count separately.
		return new TrackedFinding(finding, id, new CommitDescriptor("main", 1), "upload", null);
	}
}
