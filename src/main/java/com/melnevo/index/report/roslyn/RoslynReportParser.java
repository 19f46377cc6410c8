/*
 * Imports the JSON analysis reports of Roslyn as findings. parseReport deserializes the report
 * into a RoslynReport and creates a new message manager provider, and collectFindings then walks
 * each run, its results and each result's locations. For each location it finds a message manager
 * by rule id, resolves the file path, converts the region into a text region location and adds the
 * finding under the resolved path. parseReport must run first, because collectFindings asserts
 * that the stored report is non-null and the provider is used for every lookup.
 */
package com.melnevo.index.report.roslyn;

import com.melnevo.index.configuration.tools.message.IMessageManager;
import com.melnevo.index.report.base.OffsetConvertingFindingReportParserBase;
import com.melnevo.index.report.parser.ReportParserException;
import com.melnevo.index.upload.roslyn.data.RoslynAnalysisToolRun;
import com.melnevo.index.upload.roslyn.data.RoslynLocation;
import com.melnevo.index.upload.roslyn.data.RoslynPhysicalLocation;
import com.melnevo.index.upload.roslyn.data.RoslynReport;
import com.melnevo.index.upload.roslyn.data.RoslynResult;
import com.melnevo.index.upload.roslyn.data.RoslynTextRegion;

import java.util.List;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Parser to import external findings in Melnevo from Roslyn analysis reports.
 */
public class RoslynReportParser extends OffsetConvertingFindingReportParserBase {

    /**
     * Set by each parseReport call and read by collectFindings, so a new parse replaces the
     * previous report.
     */
    private RoslynReport roslynReport;
    private RoslynMessageManagerProvider messageManagerProvider;

    @Override
    public void parseReport(String report, @Nullable String reportPath) throws ReportParserException {
        try {
            // The provider is rebuilt on every parse, so rule lookups for one report never reuse
            // state from an earlier one.
            messageManagerProvider = new RoslynMessageManagerProvider();
            roslynReport = JsonUtils.deserializeFromJsonWithNullCheck(report, RoslynReport.class);
        } catch (ProjectConfigurationException exception) {
            throw new ReportParserException(
                    "Problem occured when configuring message manager provider: " + exception.getMessage(), exception);
        } catch (SolmeRioException exception) {
            throw new ReportParserException("Error when parsing report JSON: " + exception.getMessage(), exception);
        }
    }

    @Override
    protected void collectFindings() throws StorageException {
        CCSMAssert.isNotNull(roslynReport);
        List<RoslynAnalysisToolRun> runs = roslynReport.getRuns();
        // A report whose JSON has no runs array yields null here; this is logged and nothing is
        // imported, rather than failing.
        if (runs == null) {
            LOGGER.warn("Report has no runs to import.");
        } else {
            for (RoslynAnalysisToolRun run : roslynReport.getRuns()) {
                addFindings(run);
            }
        }
    }

    /**
     * Adds all findings in the given {@link RoslynAnalysisToolRun} to this parser.
     */
    private void addFindings(RoslynAnalysisToolRun run) throws StorageException {
        for (RoslynResult result : run.getResults()) {
            String ruleId = result.getRuleId();
            IMessageManager messageManager = null;
            try {
                // A failed lookup is logged and only this result is skipped, so the other results
                // of the run are still imported.
                messageManager = messageManagerProvider.getMessageManger(ruleId, externalFindingsGroupDescriptionIndex);
            } catch (SolmeRioException e) {
                // Log the problem and skip this result
                LOGGER.error(e);
                continue;
            }
            // A null manager means the rule id is not known to the provider, so the result cannot
            // get a group or category and is skipped.
            if (messageManager == null) {
                LOGGER.warn("Rule id '" + ruleId + "' from Roslyn analysis tool '" + run.getTool().getName()
                        + "' unknown.");
                continue;
            }
            List<RoslynLocation> locations = result.getLocations();
            if (locations == null) {
                LOGGER.warn("Encountered rule with id '" + ruleId + "' without a corresponding code location.");
                continue;
            }
            // One finding is created per location, so a result with two locations yields two
            // findings with the same rule and message.
            for (RoslynLocation location : result.getLocations()) {
                addFinding(messageManager, result, location);
            }
        }
    }

    /** Adds the given finding to this parser. */
    private void addFinding(IMessageManager messageManager, RoslynResult result, RoslynLocation reportLocation)
            throws StorageException {
        String pathFromReport = reportLocation.getResultLocation().getFullUri();
        Optional<String> pathInMelnevo = resolvePath(pathFromReport);
        // Paths that do not resolve to a file in Melnevo are dropped silently, without any log
        // entry.
        if (!pathInMelnevo.isPresent()) {
            return;
        }

        String ruleId = result.getRuleId();
        Optional<TextRegionLocation> location = createTextRegionLocation(pathInMelnevo.get(),
                reportLocation.getResultLocation());

        // An empty location means the region could not be turned into a text region, and the
        // finding is logged with its result and physical location, then dropped.
        if (!location.isPresent()) {
            LOGGER.error("Ignored finding '" + result + "' at '" + reportLocation.getResultLocation() + "'");
            return;
        }

        // Group name and category come from the rule's message manager, while the message text
        // comes from the report result.
        DetachedFinding finding = createFindingWithLocation(ruleId, messageManager.getFindingsGroupNameFor(ruleId),
                messageManager.getFindingCategoryName(), result.getMessage(), location.get());
        finding.setProperty("Rule name", messageManager.getReadableNameFor(ruleId));

        // The finding is stored under the resolved path, not under the URI given in the report.
        addFindingForPath(pathInMelnevo.get(), finding);
    }

    /**
     * Creates a text region location in the given path from the region of the given physical location.
     */
    private Optional<TextRegionLocation> createTextRegionLocation(String pathInMelnevo,
            RoslynPhysicalLocation location) throws StorageException {
        RoslynTextRegion textRegion = location.getRegion();
        // The region's start and end lines and columns are passed unchanged to the inherited
        // overload, which builds the location.
        return createTextRegionLocation(pathInMelnevo, textRegion.getStartLine(), textRegion.getStartColumn(),
                textRegion.getEndLine(), textRegion.getEndColumn());
    }

}
