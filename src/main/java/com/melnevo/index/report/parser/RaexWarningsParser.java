package com.melnevo.index.report.parser;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.shared.PublicProjectId;

/**
 * Parser for RAËX warnings.
 */
public class RaexWarningsParser extends CSCompilerWarningsLikeParserBase {

	/** The tools whose findings RAËX reports; each must be enabled for uploads. */
	private final Set<EAnalysisTool> tools;

	/** Creates a parser for findings of RAËX itself. */
	public RaexWarningsParser() {
		this(EnumSet.of(EAnalysisTool.RAEX));
	}

	/** Creates a parser for findings RAËX reports for the given tools (e.g. SonarLint rules). */
	public RaexWarningsParser(Set<EAnalysisTool> tools) {
		this.tools = EnumSet.copyOf(tools);
	}

	/** Creates a parser for findings RAËX reports for the given tool. */
	public RaexWarningsParser(EAnalysisTool tool) {
		this(EnumSet.of(tool));
	}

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
		for (EAnalysisTool tool : tools) {
			checkEnabledAnalysisTool(tool, analysisProfile, projectId);
		}
	}

	@Override
	protected boolean expectEmptyFindings() {
		return true;
	}
}
