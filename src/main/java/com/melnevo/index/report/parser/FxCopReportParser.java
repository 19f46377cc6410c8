/*
 * Turns an FxCop report into findings in two phases: parseReport hands createFxCopFinding to
 * FxCopReportReader as a callback, which buffers each entry and records its stripped type name in
 * the two shared collections that resetState recreates. collectFindings later resolves the
 * buffered entries in one pass. Entries with a source path and file become line findings. Entries
 * without them are placed on the file that the type index maps to their type. Before an upload is
 * accepted, checkEnabledAnalysesAndTools requires both the FxCop tool and an "Architecture
 * Conformance" group in the profile.
 */
package com.melnevo.index.report.parser;

import com.melnevo.index.report.base.FindingCollectingReportParserBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.dotnet.fxcop.FxCopReportReader;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Parses findings from a FxCop report and collects them into the appropriate
 * {@link DetachedFinding}s.
 */
public class FxCopReportParser extends FindingCollectingReportParserBase {

	private static final String FXCOP = "FxCop";

	/**
	 * Buffered report entries, filled by the reader callback and only turned into findings in
	 * collectFindings.
	 */
	private List<FxCopFinding> fxCopFindings;

	/**
	 * Stripped type names of every entry, so the type index is queried once for all of them rather
	 * than once per finding.
	 */
	private Set<String> allEncounteredTypes;

	@Override
	protected void resetState() {
		fxCopFindings = new ArrayList<>();
		allEncounteredTypes = new HashSet<>();
	}

	@Override
	public void parseReport(String report, @Nullable String reportPath) throws ReportParserException {
		try {
			// The reader returns nothing; every entry it reports arrives through
			// createFxCopFinding and lands in this parser's state.
			new FxCopReportReader(this::createFxCopFinding).loadReport(report);
		} catch (SolmeRioException e) {
			throw new ReportParserException(e);
		}

	}

	@Override
	public void checkEnabledAnalysesAndTools(AnalysisProfile analysisProfile, PublicProjectId projectId)
			throws SolmeRioException {
		checkEnabledAnalysisTool(EAnalysisTool.FXCOP, analysisProfile, projectId);

		// The tool check alone is not enough, because type-located findings depend on architecture
		// data from the type index.
		boolean architectureEnabled = isArchitectureAnalysisEnabled(analysisProfile);

		if (!architectureEnabled) {
			throw new SolmeRioException("Upload failed. Architecture analysis is not enabled in the analysis "
					+ "configuration for project: " + projectId + ". In order for FxCop uploads to work, "
					+ "architecture analysis needs to be enabled.");
		}
	}

	private static boolean isArchitectureAnalysisEnabled(AnalysisProfile analysisProfile) {
		for (QualityIndicator qualityIndicator : analysisProfile
				.getQualityIndicators()) {
			for (AnalysisGroup analysisGroup : qualityIndicator
					.getGroups()) {
				// The group name must match exactly, including case; the first match in any
				// quality indicator ends the search.
				if ("Architecture Conformance"
						.equals(analysisGroup.getName())) {
					return true;
				}
			}
		}
		return false;
	}
	
	private void createFxCopFinding(String message, String path, String file, String ruleId, String type, int lineNumber,
			String checkId, String checkName) {
		fxCopFindings.add(new FxCopFinding(message, path, file, ruleId, type, lineNumber, checkId, checkName));
		// The type is stored already stripped, so it is the same key that createTypeFinding later
		// looks up in the map.
		allEncounteredTypes.add(stripTypeSuffix(type));
	}

	@Override
	protected void collectFindings() throws StorageException {
		Map<String, String> typePathMap = getTypeUniformPathMap();
		for (FxCopFinding fxCopFinding : fxCopFindings) {
			// Without both a path and a file there is no line to point at, so the finding falls
			// back to a file finding found through its type.
			if (StringUtils.isEmpty(fxCopFinding.getPath()) || StringUtils.isEmpty(fxCopFinding.getFile())) {
				createTypeFinding(fxCopFinding, typePathMap);
			} else {
				createLineLocationFinding(fxCopFinding);
			}
		}
	}

	private void createTypeFinding(FxCopFinding fxCopFinding, Map<String, String> typePathMap)
			throws StorageException {
		String type = stripTypeSuffix(fxCopFinding.getType());
		String targetUniformPath = typePathMap.get(type);
		// Types the index does not know are logged and dropped, so one unknown type does not fail
		// the whole upload.
		if (targetUniformPath == null) {
			LOGGER.warn("No uniform path was matched to the C# type: " + type + ". FxCop finding could not be created.");
			return;
		}

		// A path that does not resolve to a project file is skipped silently, unlike an unknown
		// type.
		Optional<String> resolvedTargetUniformPath = resolvePath(targetUniformPath);
		if (resolvedTargetUniformPath.isPresent()) {
			DetachedFinding finding = createFileFinding(resolvedTargetUniformPath.get(), fxCopFinding.getRuleId(),
					FXCOP, fxCopFinding.getMessage());
			setFindingPropertiesAndAddFinding(fxCopFinding, resolvedTargetUniformPath.get(), finding);
		}
	}

	private void createLineLocationFinding(FxCopFinding fxCopFinding) throws StorageException {
		// A line finding must carry a real line number; 0 means the report gave none.
		CCSMAssert.isTrue(fxCopFinding.getLineNumber() != 0,
				"Expected non-0 line number for finding: " + fxCopFinding);
		// The report splits the location into a directory and a file name, joined here with a
		// backslash; for example, "src\Core" and "A.cs" become "src\Core\A.cs", which resolvePath
		// then maps to a uniform path.
		String fxCopFindingPath = fxCopFinding.getPath().concat("\\").concat(fxCopFinding.getFile());
		Optional<String> uniformPath = resolvePath(fxCopFindingPath);
		if (uniformPath.isPresent()) {
			DetachedFinding finding = createLineFinding(fxCopFinding.getLineNumber(), uniformPath.get(),
					fxCopFinding.getRuleId(), FXCOP, fxCopFinding.getMessage());
			setFindingPropertiesAndAddFinding(fxCopFinding, uniformPath.get(), finding);
		}
	}

	private void setFindingPropertiesAndAddFinding(FxCopFinding fxCopFinding, String uniformPath,
			DetachedFinding finding) {
		// The check id and name are attached as properties; ruleId was already passed to the
		// finding factory.
		finding.setProperty("Rule ID", fxCopFinding.getCheckId());
		finding.setProperty("Rule name", fxCopFinding.getCheckName());
		addFindingForPath(uniformPath, finding);
	}

	private static String stripTypeSuffix(String type) {
		// strips everything after the last '+' (nested part of the type name)
		// and then everything after the last '`' (type parameters, e.g. "Foo`1")
		return StringUtils.removeLastPart(StringUtils.removeLastPart(type, '+'), '`');
	}

	/** Returns a map from all collected types to their corresponding file path. */
	private Map<String, String> getTypeUniformPathMap() throws StorageException {
		// Results are paired with types by position, so the i-th list must belong to the i-th type
		// in this set's iteration order.
		List<List<String>> uniformPathsForTypes = typeIndex.getFilesForTypes(allEncounteredTypes);
		
		Map<String, String> typePathMap = new HashMap<>();
		int i = 0;
		for (String type : allEncounteredTypes) {
			List<String> paths = uniformPathsForTypes.get(i);
			// Types with no matching file get no map entry, and createTypeFinding later logs and
			// skips their findings.
			if (!paths.isEmpty()) {
				// only the first matching path is used
				typePathMap.put(type, paths.get(0));
			}
			i++;
		}
		return typePathMap;
	}

	/**
	 * Holds one report entry unchanged until collectFindings runs; toString feeds the line-number
	 * assertion message.
	 */
	private class FxCopFinding {

		private final String message;

		private final String path;

		private final String file;

		private final String ruleId;

		private final String type;

		private final int lineNumber;

		private final String checkId;

		private final String checkName;

		public FxCopFinding(String message, String path, String file, String ruleId, String type, int lineNumber,
				String checkId, String checkName) {
			this.message = message;
			this.path = path;
			this.file = file;
			this.ruleId = ruleId;
			this.type = type;
			this.lineNumber = lineNumber;
			this.checkId = checkId;
			this.checkName = checkName;
		}

		public String getType() {
			return type;
		}

		public String getRuleId() {
			return ruleId;
		}

		public String getMessage() {
			return message;
		}

		public int getLineNumber() {
			return lineNumber;
		}

		public String getPath() {
			return path;
		}

		public String getFile() {
			return file;
		}

		public String getCheckId() {
			return checkId;
		}

		public String getCheckName() {
			return checkName;
		}

		@Override
		public String toString() {
			return "FxCopFinding [message=" + message + ", path=" + path + ", file="
					+ file + ", ruleId=" + ruleId + ", type=" + type + ", lineNumber="
					+ lineNumber + ", checkId=" + checkId + ", checkName=" + checkName
					+ "]";
		}
	}
}
