package com.melnevo.index.configuration.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevo.index.IndexServerStart;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;

/** Tests {@link AnalysisToolsContributor}: every configuration it registers can be built. */
class AnalysisToolsContributorTest {

	/** Each registered factory creates its configuration, loading the rule and mapping files it names. */
	@Test
	void buildsEveryRegisteredConfiguration() throws Exception {
		IndexServerStart start = new IndexServerStart();
		List<String> failures = new ArrayList<>();
		// Each tool is built on its own, so one failing factory does not hide the others.
		for (EAnalysisTool tool : EAnalysisTool.values()) {
			try {
				new AnalysisToolsContributor().createConfigurations(EnumSet.of(tool),
						start.getIndexLayer().openGlobalStorageSystem());
			} catch (Throwable e) {
				failures.add(tool + ": " + e);
			}
		}
		// Comparing with an empty list puts all collected failures in the assertion message.
		assertEquals(List.of(), failures);
	}
}
