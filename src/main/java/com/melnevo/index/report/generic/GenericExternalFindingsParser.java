package com.melnevo.index.report.generic;

import com.melnevo.index.configuration.tools.message.ExternalAnalysisToolMessageManager;
import com.melnevo.index.report.parser.ReportParserBase;
import com.melnevo.index.report.parser.ReportParserException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoFindings;
import org.solmerio.lib.commons.collections.CaseInsensitiveMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Report parser for a generic format of external findings.
 */
public class GenericExternalFindingsParser extends ReportParserBase {

	/** Max amount of message examples that are logged if there are some messages that are truncated. */
	private static final int MAX_TOO_LONG_MESSAGE_EXAMPLES = 10;

	/** Indicates whether we should look up the paths in the index or just assume them to be correct. */
	private final boolean shouldLookUpPaths;

	/** Manager for getting the category name. */
	private ExternalAnalysisToolMessageManager messageManager;

	/** The parsed findings. */
	private ExternalAnalysisImportInfos result;

	/** Amount of messages that exceeded the length limit and have been truncated. */
	private int tooLongMessageCount = 0;

	/**
	 * Messages that exceeded the length limit and have been truncated. Collects the first messages only so we have some
	 * examples to fix.
	 */
	private final List<String> tooLongMessageExamples = new ArrayList<>();

	/**
	 * Creates parser. If the shouldLookUpPaths flag is set, findings that
	 * can not be matched to a file in the index are ignored.
	 */
	public GenericExternalFindingsParser(boolean shouldLookUpPaths) {
		// When the flag is set, a finding file whose path has no best match in the index is
		// skipped with a warning instead of being imported under the uploaded path.
		this.shouldLookUpPaths = shouldLookUpPaths;
	}

	@Override
	protected void resetState() {
		// Clears the previous result so convertToImportInfos never returns findings from an
		// earlier report after a reset.
		result = null;
	}

	@Override
	protected void parseReport(String report, @Nullable String reportPath) throws ReportParserException {
		try {
			// A JSON top level of null is rejected here as a SolmeRioException, which is rethrown as
			// a ReportParserException.
			ExternalFindingFileData[] externalFindingData = JsonUtils.deserializeFromJsonWithNullCheck(report,
					ExternalFindingFileData[].class);
			parseReport(Arrays.asList(externalFindingData));
		} catch (SolmeRioException e) {
			throw new ReportParserException(e);
		}
	}

	/**
	 * Does the actual parsing of the whole report and stores the results
	 */
	public void parseReport(List<ExternalFindingFileData> externalFindingData) throws ReportParserException {
		try {
			// Replaces any earlier result completely; findings from successive calls are not
			// accumulated.
			result = extractFindings(externalFindingData);
		} catch (StorageException e) {
			throw new ReportParserException(e);
		}
	}

	/** Parses the given data and then makes the parsing results available to {@link #convertToImportInfos()}. */
	public void parse(List<ExternalFindingFileData> externalFindingData) throws ReportParserException {
		// we do not use the parseReport(String, String) as we already have the data as a Java object
		resetState();
		// The reset runs first so that state left over from an earlier parse does not leak into
		// this result.
		parseReport(externalFindingData);
	}

	@Override
	protected ExternalAnalysisImportInfos convertToImportInfos() {
		return result;
	}

	private ExternalAnalysisImportInfos extractFindings(List<ExternalFindingFileData> externalFindingData)
			throws StorageException, ReportParserException {
		// The message manager is created lazily on first use and then reused for later reports
		// parsed by the same instance.
		if (messageManager == null) {
			messageManager = ExternalAnalysisToolMessageManager.getInstance(EAnalysisTool.CUSTOM,
					externalFindingsGroupDescriptionIndex.getDescriptions(EAnalysisTool.CUSTOM));
		}

		ExternalAnalysisImportInfos result = new ExternalAnalysisImportInfos();
		// Case-insensitive keys make "A.java" and "a.java" collide, so their findings are merged
		// rather than stored as two infos with the same path.
		CaseInsensitiveMap<ExternalAnalysisImportInfoFindings> resultsByPath = new CaseInsensitiveMap<>();

		for (ExternalFindingFileData fileData : externalFindingData) {
			// Validation runs before the path lookup, so an invalid entry fails the whole report
			// even if its file would have been skipped.
			fileData.validate();
			String uploadedPath = fileData.getPath();
			String path = uploadedPath;
			if (shouldLookUpPaths) {
				Optional<String> lookedUpPath = matchingPathsLookup.lookupBestPath(uploadedPath);
				if (lookedUpPath.isEmpty()) {
					LOGGER.warn("Obtained external results for a file that is not in the index: " + uploadedPath);
					continue;
				}
				// The orElse fallback never applies here, because the empty case has already
				// continued.
				path = lookedUpPath.orElse(uploadedPath);
			}
			List<DetachedFinding> findings = getFindings(messageManager, fileData, path);
			ExternalAnalysisImportInfoFindings externalFindings = new ExternalAnalysisImportInfoFindings(path,
					findings, fileData.getContent());

			// When a path repeats, only the first entry's info object is kept in the result; later
			// findings are merged into it, and the later content is not added.
			if (resultsByPath.containsKey(path)) {
				LOGGER.warn("Received multiple uploads for '" + path + "' (Report path: " + uploadedPath + ")."
						+ " Same report uploaded twice or maybe the paths only differ in casing? "
						+ "Attempting to merge findings.");
				resultsByPath.get(path).mergeFindings(externalFindings);
			} else {
				result.addInfo(externalFindings);
				resultsByPath.put(path, externalFindings);
			}
		}
		return result;
	}

	private List<DetachedFinding> getFindings(ExternalAnalysisToolMessageManager messageManger,
			ExternalFindingFileData externalFindingFileData, String path) throws ReportParserException {
		List<DetachedFinding> findings = new ArrayList<>();
		for (ExternalFindingData externalFindingData : externalFindingFileData.getFindings()) {
			if (externalFindingData != null) {
				findings.add(createFinding(path, externalFindingData, messageManger));
			} else {
				LOGGER.warn("Unexpected external finding null.");
			}
		}
		// The counter and examples are fields that are never reset, so this warning repeats for
		// every later file and reports the running total across all files.
		if (tooLongMessageCount > 0) {
			LOGGER.warn(tooLongMessageCount + " finding messages have been truncated as they "
					+ "exceeded the limit of 1000"
					+ " characters! "
					+ "Examples are logged below.");
			tooLongMessageExamples.forEach(message -> LOGGER.warn("Too long message: " + message));
		}
		return findings;
	}

	/** Factory for creating the {@link DetachedFinding} from the {@link ExternalFindingData}. */
	private DetachedFinding createFinding(String path, ExternalFindingData externalFindingData,
			ExternalAnalysisToolMessageManager messageManger) throws ReportParserException {
		checkTypeIdAndMessagePresent(externalFindingData);
		ElementLocation location;
		// Offsets are used only when both are present; missing lines then become 0 through
		// handleNull.
		if (externalFindingData.getEndOffset() != null && externalFindingData.getStartOffset() != null) {
			location = new TextRegionLocation(path,
					externalFindingData.getStartOffset(),
					externalFindingData.getEndOffset(),
					handleNull(externalFindingData.getStartLine()),
					handleNull(externalFindingData.getEndLine()));
		} else if (externalFindingData.getStartLine() != null) {
			// A single start line with no end line gives a one-line region, e.g. start 12 yields
			// lines 12 to 12.
			Integer endLine = externalFindingData.getEndLine();
			if (endLine == null) {
				endLine = externalFindingData.getStartLine();
			}
			// An offset of -1 marks a region that has lines but no character offsets.
			location = new TextRegionLocation(path, -1, -1, externalFindingData.getStartLine(), endLine);
		} else if (!StringUtils.isEmpty(externalFindingData.getIdentifier())) {
			location = new QualifiedNameLocation(externalFindingData.getIdentifier(), path);
		} else {
			location = new ElementLocation(path);
		}

		return createFinding(externalFindingData, location, messageManger);
	}

	/** Creates a {@link DetachedFinding}. */
	private DetachedFinding createFinding(ExternalFindingData externalFindingData,
			ElementLocation location, ExternalAnalysisToolMessageManager messageManger) {
		String message = externalFindingData.getMessage();

		// Messages over 1000 characters are truncated with an ellipsis; only the first
		// MAX_TOO_LONG_MESSAGE_EXAMPLES of them are kept as examples, but every one is counted.
		if (message.length() > 1000) {
			if (tooLongMessageExamples.size() < MAX_TOO_LONG_MESSAGE_EXAMPLES) {
				tooLongMessageExamples.add(message);
			}
			tooLongMessageCount++;
			message = StringUtils.truncateWithEllipsis(message, 1000);
		}
		return new DetachedFinding(externalFindingData.getFindingTypeId(), messageManger.getFindingCategoryName(),
				message, location, externalFindingData.getAssessment(), externalFindingData.getProperties());
	}

	/**
	 * Ensure that both id and message are not empty.
	 *
	 * @throws ReportParserException when either id or message are empty.
	 */
	private static void checkTypeIdAndMessagePresent(ExternalFindingData externalFindingData)
			throws ReportParserException {
		// An empty or null type id or message aborts the whole report instead of skipping the
		// single finding.
		if (StringUtils.isEmpty(
				externalFindingData.getFindingTypeId()) || StringUtils
				.isEmpty(externalFindingData.getMessage())) {
			throw new ReportParserException("Finding data is not complete: " + externalFindingData);
		}
	}

	/**
	 * Turns an absent line into 0 so TextRegionLocation always receives an int.
	 */
	private static int handleNull(Integer line) {
		if (line == null) {
			return 0;
		}
		return line;
	}
}
