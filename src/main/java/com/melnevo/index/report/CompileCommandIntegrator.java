/*
 * Reads the report contents whose keys were added or changed in this step, parses only those in
 * the compilation-database format, and writes all resulting compilation commands to the compile
 * command index in a single call. Each report gets a fresh parser from ReportParserFactory. All
 * parsers in the step share one path lookup that is built on first use and cached in a field. The
 * outcome for every read content is recorded through AnalysisReportIntegrator.reportStatus: a null
 * throwable on success, or the caught throwable, which is then rethrown.
 */
package com.melnevo.index.report;

import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.report.parser.IReportParser;
import com.melnevo.index.report.parser.ReportParserException;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.path_lookup.IMatchingPathsLookup;
import org.solmerio.engine.index.core.path_lookup.PathLookupIndex;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.resource.CompileCommandIndex;
import org.solmerio.engine.index.resource.ReportContentIndex;
import org.solmerio.engine.index.resource.ReportContentIndex.ReportContent;
import org.solmerio.engine.index.shared.CompilationCommand;
import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoCompilationCommand;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Analysis step that processes {@link org.solmerio.engine.index.shared.EReportFormat#COMPILATION_DATABASE}
 * to create {@link CompilationCommand}s.
 */
public class CompileCommandIntegrator extends AnalysisStepBase {

    private static final Logger LOGGER = LogManager.getLogger();

    @IndexAccess(EIndexAccessMode.READ_ONLY)
    private ReportContentIndex reportContentIndex;

    /**
     * The changed report content keys.
     */
    @DeltaSource(ReportContentIndex.class)
    private KeyDelta reportContentDelta;

    /**
     * Reference to the path lookup index containing all paths in the build.
     */
    @IndexAccess(EIndexAccessMode.READ_ONLY)
    private PathLookupIndex pathLookupIndex;

    @IndexAccess(EIndexAccessMode.READ_WRITE)
    private CompileCommandIndex compileCommandIndex;

    @IndexAccess(EIndexAccessMode.READ_WRITE)
    private ExternalAnalysisStatusIndex statusIndex;

    /**
     * Stays null until getMatchingPathsLookup first needs it, then holds that lookup for every
     * later report parsed by this instance.
     */
    private IMatchingPathsLookup matchingPathsLookup = null;

    @Override
    public void execute() throws StorageException {
        // The loop below reads contents.get(i) as the content stored under changedPaths.get(i), so
        // it relies on getValues returning values in key order.
        List<String> changedPaths = reportContentDelta.getAddedOrChangedKeysAsStrings();
        List<ReportContent> contents = reportContentIndex.getValues(changedPaths);

        // The contents are read before this try, so a storage failure while reading them
        // propagates without any status being reported.
        try {
            PairList<String, CompilationCommand> pathAndCommand = new PairList<>();
            for (int i = 0; i < changedPaths.size(); i++) {
                // Contents in other formats are skipped here but still passed to reportStatus
                // below.
                if (contents.get(i).getFormat() == EReportFormat.COMPILATION_DATABASE) {
                    parseReport(changedPaths.get(i), contents.get(i), pathAndCommand);
                }
            }

            // Avoids a write to the compile command index when no report produced any command.
            if (!pathAndCommand.isEmpty()) {
                compileCommandIndex.putCommands(pathAndCommand);
            }

            AnalysisReportIntegrator.reportStatus(null, contents, getSchedulingCommit(), statusIndex);
        }catch (Throwable t){
            AnalysisReportIntegrator.reportStatus(t, contents, getSchedulingCommit(), statusIndex);
            throw t;
        }
    }

    private IMatchingPathsLookup getMatchingPathsLookup() throws StorageException {
        if (matchingPathsLookup == null) {
            // The preloaded lookup is built once and reused, so later reports in the same step
            // avoid rebuilding it.
            matchingPathsLookup = pathLookupIndex.createPreloadedLookup(true);
        }
        return matchingPathsLookup;
    }

    /** Parses a report and adds its compilation commands to the given list. */
    private void parseReport(String reportPath, ReportContent reportContent, PairList<String, CompilationCommand> pathAndCommand) throws StorageException{
        IReportParser parser = ReportParserFactory.createParser(reportContent.getFormat());
        // The matching paths lookup is the only argument given to init; every other argument is
        // null.
        parser.init(null, null, getMatchingPathsLookup(), null, null, null, null);

        try {
            parser.parse(reportContent.getContent(), reportPath);

            // combine results in one commit
            parser.getInfos()
                    .filterByType(ExternalAnalysisImportInfoCompilationCommand.class)
                    .forEach(cc -> pathAndCommand.add(cc.getUniformPath(), cc.getData()));

        } catch (ReportParserException exception) {
            // A parse failure is only logged. The other reports are still parsed, their commands
            // are still written, and the status for the batch is still reported as successful.
            LOGGER.error("Failed parsing " + reportPath + ": " + exception.getMessage(), exception);
        }
    }
}
