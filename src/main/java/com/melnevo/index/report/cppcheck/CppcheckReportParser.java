/*
 * Turns a Cppcheck XML report into findings. parseReport deserializes the XML and fetches the
 * shared message manager, keeping both in fields that collectFindings reads later, so parseReport
 * must run first. Each error becomes one finding at its primary location, with secondary locations
 * attached when their files resolve to project paths. An error produces no finding if it has no
 * primary location, its primary file cannot be resolved, or its rule is unknown to the message
 * manager.
 */
package com.melnevo.index.report.cppcheck;

import com.melnevo.index.configuration.tools.message.CppcheckMessageManager;
import com.melnevo.index.report.base.FindingCollectingReportParserBase;
import com.melnevo.index.report.parser.ReportParserException;
import com.melnevo.index.upload.cppcheck.data.CppcheckError;
import com.melnevo.index.upload.cppcheck.data.CppcheckLocation;
import com.melnevo.index.upload.cppcheck.data.CppcheckResults;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.XmlSerializationUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Parses a Cppcheck report and creates findings from it. */
public class CppcheckReportParser extends FindingCollectingReportParserBase {

	/**
	 * Set by parseReport; collectFindings asserts it is non-null.
	 */
	private CppcheckResults results;
	private CppcheckMessageManager messageManager;

	@Override
	public void parseReport(String report, @Nullable String reportPath) throws ReportParserException {
		try {
			results = XmlSerializationUtils.deserializeFromXML(report, CppcheckResults.class);
			messageManager = CppcheckMessageManager.getInstance();
		} catch (IOException e) {
			throw new ReportParserException("Error when parsing report.", e);
		} catch (ProjectConfigurationException exception) {
			throw new ReportParserException(
					"Problem occured when configuring message manager: " + exception.getMessage(),
					exception);
		}
	}

	@Override
	protected void collectFindings() throws StorageException {
		CCSMAssert.isNotNull(results);
		for (CppcheckError error : results.getErrors()) {
			addFindingFor(error);
		}
	}

	private void addFindingFor(CppcheckError error) throws StorageException {
		CppcheckLocation primaryLocation = error.getPrimaryLocation();
		// Without a primary location there is no line to attach the finding to, so the error is
		// logged and skipped.
		if (primaryLocation == null) {
			LOGGER.warn("No location provided for Cppcheck error with id '" + error.getId() + "'.");
			return;
		}

		Optional<String> pathInMelnevo = resolvePath(primaryLocation.getFile());
		String ruleId = error.getId();

		// An unresolvable file is skipped without a log message, unlike the other two skip cases.
		if (!pathInMelnevo.isPresent()) {
			return;
		}

		// The rule must be known because createFinding looks up its findings group name.
		if (!messageManager.hasRule(ruleId)) {
			LOGGER.warn("Unknown rule with id '" + ruleId + "' in uploaded Cppcheck report.");
			return;
		}

		addFindingForPath(pathInMelnevo.get(),
				createFinding(ruleId, error.getMessage(), pathInMelnevo.get(), primaryLocation,
						error.getSecondaryLocations()));
	}

	/**
	 * Creates a {@link DetachedFinding} located at the given line and containing secondary locations.
	 */
	public DetachedFinding createFinding(String ruleId, String message, String pathInMelnevo,
										 CppcheckLocation primaryLocation, List<CppcheckLocation> secondaryLocations)
			throws StorageException {
		DetachedFinding finding = createFindingWithLocation(ruleId,
				messageManager.getFindingsGroupNameFor(ruleId),
				messageManager.getFindingCategoryName(),
				message,
				createLineLocation(pathInMelnevo, primaryLocation.getLine()));

		// Secondary locations whose files do not resolve are dropped; the finding itself is still
		// returned.
		for (CppcheckLocation secondaryLocation : secondaryLocations) {
			Optional<String> secondaryFileInMelnevo = resolvePath(secondaryLocation.getFile());
			if (!secondaryFileInMelnevo.isPresent()) {
				continue;
			}
			finding.addSecondaryLocation(createLineLocation(secondaryFileInMelnevo.get(),
					secondaryLocation.getLine()));
		}
		return finding;
	}

}
