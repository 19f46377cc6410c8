package com.melnevo.index.report.parser;

import java.util.Arrays;
import java.util.Collection;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.shared.PublicProjectId;

/**
 * Parser for RAËX warnings.
 */
public class RaexWarningsParser extends CSCompilerWarningsLikeParserBase {

	@Override
	protected String getInternalFindingsCategoryName() {
		// Group name under which the produced findings are reported.
		return "RAËX";
	}

	@Override
	protected Collection<String> getSupportedWarningsTypePrefixes() {
		// Only warnings whose type begins with "SCS" are taken from the compiler-style output.
		return Arrays.asList("SCS");
	}

	@Override
	public void checkEnabledAnalysesAndTools(AnalysisProfile analysisProfile, PublicProjectId projectId)
			throws SolmeRioException {
		// Rejects the upload unless RAEX is enabled in the project's analysis profile.
		checkEnabledAnalysisTool(EAnalysisTool.RAEX, analysisProfile, projectId);
	}

	@Override
	protected boolean expectEmptyFindings() {
		return true;
	}
}
