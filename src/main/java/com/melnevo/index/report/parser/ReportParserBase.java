package com.melnevo.index.report.parser;

import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.report.coverage.PathMatchingPlausibilityCheck;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.core.path_lookup.IMatchingPathsLookup;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;

/**
 * An abstract base class for parsers that perform the generation of {@link ExternalAnalysisImportInfos} and the
 * simplified {@link DetachedFinding} report format, based on information from an external analysis report.
 */
public abstract class ReportParserBase implements IReportParser {

	/**
	 * The logger.
	 */
	protected static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Looks up matching paths based on a full or relative
	 * input path.
	 */
	protected IMatchingPathsLookup matchingPathsLookup;

	/**
	 * Looks up matching test paths based on a full or relative
	 * input path.
	 */
	protected IMatchingPathsLookup testMatchingPathsLookup;

	/**
	 * Contains all known elements of a project.
	 */
	protected TokenElementIndex tokenElementIndex;

	/**
	 * Contains all known elements of a project.
	 */
	protected BinaryElementIndex binaryElementIndex;

	/**
	 * Contains all known elements of a project.
	 */
	protected TypeIndex typeIndex;

	/**
	 * Descriptions for external findings groups. May be {@code null}.
	 */
	protected ExternalFindingsGroupDescriptionIndex externalFindingsGroupDescriptionIndex;
	
	/** 
	 * Connector ID, necessary to create connector specific uniform paths. May be {@code null}.
	 */
	protected String connectorId;

	/**
	 * Must be called before parse or getInfos, because the lookups and indexes stored here are
	 * used by path resolution and the plausibility check. The group description index and
	 * connectorId may be null.
	 */
	@Override
	public void init(TokenElementIndex tokenElementIndex, BinaryElementIndex binaryElementIndex,
			IMatchingPathsLookup matchingPathsLookup, IMatchingPathsLookup testMatchingPathsLookup,
			TypeIndex typeIndex,
			ExternalFindingsGroupDescriptionIndex externalFindingsGroupDescriptionIndex, String connectorId) {
		this.tokenElementIndex = tokenElementIndex;
		this.binaryElementIndex = binaryElementIndex;
		this.matchingPathsLookup = matchingPathsLookup;
		this.testMatchingPathsLookup = testMatchingPathsLookup;
		this.typeIndex = typeIndex;
		this.externalFindingsGroupDescriptionIndex = externalFindingsGroupDescriptionIndex;
		this.connectorId = connectorId;
	}

	/** Returns the plausibility check to use. */
	protected PathMatchingPlausibilityCheck getPlausibilityCheck() {
		// A new check is created on each call, so no state is shared between calls.
		return new PathMatchingPlausibilityCheck(tokenElementIndex);
	}

	@Override
	public final void parse(String report, @Nullable String reportPath) throws ReportParserException {
		// Fixed order: state is cleared first so data from an earlier report does not leak in, and
		// prepared state must exist before parseReport reads it. Subclasses cannot reorder this
		// because the method is final.
		resetState();
		initializeState(report);
		parseReport(report, reportPath);
	}

	/**
	 * May be used if the {@link IReportParser} is used to parse multiple reports of the same format
	 * to avoid parsing the same logic multiple times (e.g. to parse txt naming convention files once
	 * and then only match the paths in each report et al). Implementations that do not need any storage
	 * should do nothing.
	 * <br><br>
	 * Default implementation does nothing.
	 */
	protected void initializeState(String report) {
		// does nothing as default implementation
	}

	/**
	 * Resets all internal state and data structures to prepare for parsing a new report.
	 */
	protected abstract void resetState();

	/**
	 * This method is in charge of parsing the actual file content.
	 *
	 * @param report     The report content that should be parsed.
	 * @param reportPath The optional path to the report file.
	 */
	protected abstract void parseReport(String report, @Nullable String reportPath) throws ReportParserException;

	@Override
	public ExternalAnalysisImportInfos getInfos() throws ReportParserException {
		// StorageException is wrapped so that callers only have to handle ReportParserException.
		// The message of the original exception is copied into the new one.
		try {
			return convertToImportInfos();
		} catch (StorageException e) {
			throw new ReportParserException("Failed to access storage: " + e.getMessage(), e);
		}
	}

	/**
	 * Converts all data collected through parsing into the {@link ExternalAnalysisImportInfos} format.
	 */
	protected abstract ExternalAnalysisImportInfos convertToImportInfos() throws StorageException;

	/**
	 * Searches the best match for the given path in the project and returns the matching path.
	 * <br>
	 * For details see {@link IMatchingPathsLookup#lookupBestPath(String, PathMatchingPlausibilityCheck)}
	 *
	 * @param pathFromReport The path reported in the analysis tool report either relative or absolute in the file
	 *                       system. May be null.
	 * @return The matching path inside the project or {@link Optional#empty()} if it cannot be matched.
	 */
	protected Optional<String> resolvePath(String pathFromReport) throws StorageException {
		// Passing a null plausibility check leaves the choice among candidates entirely to the
		// lookup.
		return resolvePath(pathFromReport, null);
	}

	/**
	 * Searches the best match for the given path in the project and returns the matching path.
	 * <br>
	 * For details see {@link IMatchingPathsLookup#lookupBestPath(String, PathMatchingPlausibilityCheck)}
	 *
	 * @param pathFromReport The path reported in the analysis tool report either relative or absolute in the file
	 *                       system. May be null.
	 * @return The matching path inside the project or {@link Optional#empty()} if it cannot be matched.
	 */
	protected Optional<String> resolvePath(String pathFromReport, PathMatchingPlausibilityCheck plausibilityCheck) throws StorageException {
		// An empty result means the path could not be matched. Callers are expected to skip such
		// entries rather than fail.
		return matchingPathsLookup.lookupBestPath(pathFromReport, plausibilityCheck);
	}

	/**
	 * Creates a new finding, which has its location attached as a child and the rule ID stored
	 * in the special "Rule ID" property, which also needs an assessment to ensure that it's
	 * supported and recognized by Melnevo.
	 */
	protected static DetachedFinding createFindingWithLocation(String ruleId, String groupName, String categoryName,
			String message, ElementLocation elementLocation) {
		DetachedFinding finding = new DetachedFinding(groupName, categoryName, message, elementLocation);
		// The rule ID is stored under the literal key "Rule ID", which readers of the finding rely
		// on.
		finding.setProperty("Rule ID", ruleId);
		return finding;
	}

	/**
	 * Checks if the given analysis and tools are enabled for this project.
	 *
	 * @throws SolmeRioException if the analysis tool is not enabled and a report of that type was uploaded
	 *                         for this project.
	 */
	@Override
	public void checkEnabledAnalysesAndTools(AnalysisProfile analysisProfile, PublicProjectId projectId) throws SolmeRioException {
		// By default, does nothing. Can be overridden to perform enablement checks before uploading
	}

	/**
	 * Checks if the given tool is enabled for this project.
	 *
	 * @throws SolmeRioException if the analysis tool is not enabled and a report of that type was uploaded
	 *                         for this project.
	 */
	protected static void checkEnabledAnalysisTool(EAnalysisTool tool, AnalysisProfile analysisProfile, PublicProjectId projectId) throws SolmeRioException {
		// Checks only membership of the tool in the profile's tool set, so any other profile
		// setting has no effect on the result.
		if (!analysisProfile.getTools().contains(tool)) {
			throw new SolmeRioException("Upload failed. " + tool.getName() + " analysis is not enabled in the analysis " +
					"configuration for project: " + projectId + ".");
		}
	}
}
