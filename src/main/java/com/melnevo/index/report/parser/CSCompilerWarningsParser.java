/*
 * Specializes the C# compiler-like warning parser for CSC output: only warning ids starting with
 * CS match, findings get the CSCompiler category, and the CS compiler tool must be enabled.
 */
package com.melnevo.index.report.parser;

import java.util.Arrays;
import java.util.Collection;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.shared.PublicProjectId;

/**
 * A parser for Microsoft CSC (C# Compiler) warnings.
 */
public class CSCompilerWarningsParser extends CSCompilerWarningsLikeParserBase {

	@Override
	protected String getInternalFindingsCategoryName() {
		return "CSCompiler";
	}

	@Override
	protected Collection<String> getSupportedWarningsTypePrefixes() {
		// The base class builds its line pattern from this during construction, so the result must
		// not depend on subclass fields.
		return Arrays.asList("CS");
	}

	@Override
	public void checkEnabledAnalysesAndTools(AnalysisProfile analysisProfile, PublicProjectId projectId) throws SolmeRioException {
		checkEnabledAnalysisTool(EAnalysisTool.CS_COMPILER, analysisProfile, projectId);
	}

}
