/*
 * Gives coverage report parsers a shared two-phase flow: a subclass fills the
 * CoverageInfoRetriever in parseCoverageReport, and convertToImportInfos later turns its contents
 * into import infos keyed by paths of the token element index. Conversion first maps each report
 * path to one index path, keeping the best suffix match when several report paths resolve to the
 * same file. It then builds line coverage while looking up index elements in batches and drops
 * paths that have no element. Finally it builds probe and test-wise coverage from the reduced
 * mapping. The retriever is the state shared by both phases, so resetState has to run before
 * parsing.
 */
package com.melnevo.index.report.coverage;

import com.google.common.collect.Lists;
import com.melnevo.index.report.parser.ReportParserBase;
import com.melnevo.index.report.parser.ReportParserException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.logging.RateLimiting;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoLineCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoMultiFileRangeCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoProbeCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoTestDetails;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoTestExecution;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TestInfoContainer;
import org.solmerio.engine.sourcecode.coverage.TestUniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Extends {@link ReportParserBase} with general logic for parsing code coverage reports.
 */
public abstract class CoverageReportParserBase extends ReportParserBase {

    /**
     * Upper bound on paths per index lookup; 2500 paths, for example, become lookups of 1000, 1000
     * and 500.
     */
    private static final int MAX_BATCH_TOKEN_ELEMENTS_SIZE = 1000;

    /**
     * Holds everything the subclass parsed and is null until resetState runs, so parsing and
     * conversion depend on a prior reset.
     */
    private CoverageInfoRetriever coverageInfoRetriever;

    /** Limits repeated log messages of the same kind while a report is parsed. */
    protected final RateLimiting loggingRateLimiting = new RateLimiting(100);

    @Override
    protected void resetState() {
        // A fresh retriever on each reset keeps the coverage of one report out of the next;
        // subclasses choose the implementation through createCoverageInfoRetriever.
        coverageInfoRetriever = createCoverageInfoRetriever();
    }

    /**
     * Can be overwritten to instantiate different {@link CoverageInfoRetriever} implementations.
     */
    protected CoverageInfoRetriever createCoverageInfoRetriever() {
        return new CoverageInfoRetriever();
    }

    @Override
    protected PathMatchingPlausibilityCheck getPlausibilityCheck() {
        // A new check is built on every call from the current retriever, and getPathMapping asks
        // for one per report path.
        return new CoverageReportPathMatchingPlausibilityCheck(tokenElementIndex, coverageInfoRetriever);
    }

    @Override
    public final void parseReport(String report, @Nullable String reportPath) throws ReportParserException {
        // The report path argument is not used; subclasses only receive the content and the shared
        // retriever.
        parseCoverageReport(report, coverageInfoRetriever);
    }

    @Override
    public ExternalAnalysisImportInfos getInfos() throws ReportParserException {
        ExternalAnalysisImportInfos infos = super.getInfos();

        // getAllPaths is empty only when the parser recorded no file at all; the warning does not
        // stop the import, and the infos are returned unchanged.
        if (coverageInfoRetriever.getAllPaths().isEmpty()) {
            LOGGER.warn(getClass().getSimpleName() +
                    ": No coverage data imported. " +
                    "Either the report does not contain any valid coverage (please check report) or " +
                    "the data could not be mapped to the files in Melnevo (please check previous warnings).");
        }
        return infos;
    }

    /**
     * Parses the coverage report and saves found coverage into the given {@link CoverageInfoRetriever}
     */
    protected abstract void parseCoverageReport(String report, CoverageInfoRetriever coverageInfoRetriever)
            throws ReportParserException;

    @Override
    protected ExternalAnalysisImportInfos convertToImportInfos() throws StorageException {
        // Keys are index paths and values are report paths; after the best-match choice each index
        // path has exactly one report path.
        Map<String, String> pathInMelnevoToPathInReport = getPathMapping(coverageInfoRetriever);
        // Filled by the line coverage step with index paths for which the index returned no token
        // element.
        Set<String> nonExistentPaths = new HashSet<>();
        List<ExternalAnalysisImportInfo<?>> importInfos = createLineCoverageImportInfos(
                coverageInfoRetriever.getAllLineCoverage(), pathInMelnevoToPathInReport, nonExistentPaths);
        logNonExistentPaths(nonExistentPaths);
        // Removing these keys before probe and test-wise conversion keeps coverage for files
        // absent from the index out of those infos too. The set is only filled when line coverage
        // exists, so a report with only probe data keeps all mapped paths.
        pathInMelnevoToPathInReport.keySet().removeAll(nonExistentPaths);

        importInfos.addAll(createProbeCoverageImportInfos(
                coverageInfoRetriever.getAllProbeCoverage(), pathInMelnevoToPathInReport));
        importInfos
                .addAll(createTestwiseCoverageImportInfos(
                        coverageInfoRetriever.getAllTestwiseCoverage(), pathInMelnevoToPathInReport));
        return new ExternalAnalysisImportInfos(importInfos);
    }

    private static void logNonExistentPaths(Set<String> nonExistentPaths) {
        if (nonExistentPaths.isEmpty()) {
            return;
        }
        // The first 100 paths are logged as warnings and the rest at debug level; for 150 paths
        // that gives 100 warnings, one note about 50 more, and 50 debug lines.
        int numberOfNonExistentFilesToLog = 100;
        LOGGER.warn("Ignored coverage for " + nonExistentPaths.size() + " non-existent files!");
        int i = 0;
        for (String nonExistentPath : nonExistentPaths) {
            String message = "Ignored coverage for non-existent file: " + nonExistentPath;
            // True only once, just before the first path beyond the limit, so the summary appears
            // exactly once between the warnings and the debug lines.
            if (i == numberOfNonExistentFilesToLog) {
                LOGGER.warn("Ignored coverage for " + (nonExistentPaths.size() - numberOfNonExistentFilesToLog)
                        + " more non-existent files. To see all paths turn on debug logging.");
            }
            if (i < numberOfNonExistentFilesToLog) {
                LOGGER.warn(message);
            } else {
                LOGGER.debug(message);
            }
            i++;
        }
    }

    private List<ExternalAnalysisImportInfo<?>> createLineCoverageImportInfos(
            Map<String, LineCoverageInfo> lineCoverageData, Map<String, String> pathInMelnevoToPathInReport,
            Set<String> nonExistentPaths) throws StorageException {
        List<ExternalAnalysisImportInfo<?>> importInfos = new ArrayList<>();
        // Returns before any index lookup when nothing has line coverage, which also leaves
        // nonExistentPaths empty.
        if (lineCoverageData.size() == 0) {
            return importInfos;
        }

        // Every mapped index path is looked up, even one whose report path carries only probe or
        // test-wise data, and a null element marks the path as non-existent.
        lookupTokenElementsChunked(pathInMelnevoToPathInReport.keySet(), (pathInMelnevo, tokenElement) -> {
            if (tokenElement == null) {
                nonExistentPaths.add(pathInMelnevo);
                return;
            }

            // Line coverage is stored under the report path, so the mapping is followed back to
            // the report path to find it.
            String pathInReport = pathInMelnevoToPathInReport.get(pathInMelnevo);
            LineCoverageInfo lineCoverage = lineCoverageData.get(pathInReport);
            if (lineCoverage != null) {
                // Subclasses may reshape the line coverage against the file's entities before it
                // is wrapped; the base version leaves it unchanged.
                adjustCoverageToEntities(tokenElement, lineCoverage);

                importInfos.add(new ExternalAnalysisImportInfoLineCoverage(pathInMelnevo, lineCoverage));
            }
        });

        return importInfos;
    }

    /** Splits the given path in chunks and executes {@link TokenElementIndex#getValues(List)} for each chunk. */
    private void lookupTokenElementsChunked(
            Set<String> uniformPaths,
            BiConsumer<String, TokenElementInfo> callback)
            throws StorageException {
        // The set is copied to a list so it can be partitioned into consecutive sublists of at
        // most MAX_BATCH_TOKEN_ELEMENTS_SIZE paths.
        List<List<String>> uniformPathsInChunks =
                Lists.partition(new ArrayList<>(uniformPaths), MAX_BATCH_TOKEN_ELEMENTS_SIZE);

        for (List<String> keys : uniformPathsInChunks) {
            List<TokenElementInfo> tokenElementInfos = tokenElementIndex.getValues(keys);

            // Each path of the chunk is passed to the callback together with the element returned
            // for it; the callback treats a null element as a missing file.
            CollectionUtils.forEach(keys, tokenElementInfos, callback);
        }
    }

    private static List<ExternalAnalysisImportInfo<?>> createProbeCoverageImportInfos(
            Map<String, ProbeCoverageInfo> probeCoverageData, Map<String, String> pathInMelnevoToPathInReport) {
        List<ExternalAnalysisImportInfo<?>> importInfos = new ArrayList<>();

        if (probeCoverageData.size() == 0) {
            return importInfos;
        }

        // Iterates the mapping rather than the probe data, so probe coverage for a report path
        // that maps to no index path, or to one dropped as non-existent, is left out.
        for (Map.Entry<String, String> paths : pathInMelnevoToPathInReport.entrySet()) {
            String pathInMelnevo = paths.getKey();
            String pathInReport = paths.getValue();

            ProbeCoverageInfo probeCoverage = probeCoverageData.get(pathInReport);

            if (probeCoverage != null) {
                importInfos.add(new ExternalAnalysisImportInfoProbeCoverage(pathInMelnevo, probeCoverage));
            }
        }

        return importInfos;
    }

    private static List<ExternalAnalysisImportInfo<?>> createTestwiseCoverageImportInfos(
            Map<String, TestInfoContainer> testwiseCoverageData, Map<String, String> pathInMelnevoToPathInReport) {
        if (testwiseCoverageData.size() == 0) {
            return new ArrayList<>();
        }

        // adjust file coverages in test-wise coverage
        for (TestInfoContainer testInfoContainer : testwiseCoverageData.values()) {
            // Every mapping is applied to every test's coverage, rewriting report paths to index
            // paths; this must happen before the range coverage infos below are created, since
            // they carry these same coverageInfo objects.
            for (Map.Entry<String, String> paths : pathInMelnevoToPathInReport.entrySet()) {
                String pathInMelnevo = paths.getKey();
                String pathInReport = paths.getValue();
                testInfoContainer.coverageInfo.changeFilePath(pathInReport, pathInMelnevo);
            }
        }

        List<ExternalAnalysisImportInfo<?>> importInfos = new ArrayList<>();
        for (Map.Entry<String, TestInfoContainer> testwiseCoverageEntry : testwiseCoverageData.entrySet()) {
            String testDetailPath = testwiseCoverageEntry.getKey();
            TestInfoContainer testInfoContainer = testwiseCoverageEntry.getValue();
            if (testInfoContainer.hasTestExecution() && testInfoContainer.getTestExecution().isParameterizedTest()) {
                // we need to adjust the test detail path of parameterized tests to match the parameterized name
                testDetailPath = TestUniformPathUtils.convertToTestUniformPath(
                        testInfoContainer.getTestExecution().getTestDetailPath()).toString();
            }
            // Test details use the possibly rewritten path, while range coverage and test
            // execution below keep the original map key, so for a parameterized test the two paths
            // can differ.
            importInfos
                    .add(new ExternalAnalysisImportInfoTestDetails(testDetailPath, testInfoContainer.getTestDetails(),
                            testInfoContainer.isPartOfPartialReport()));
            if (testInfoContainer.hasCoverage()) {
                importInfos.add(new ExternalAnalysisImportInfoMultiFileRangeCoverage(testwiseCoverageEntry.getKey(),
                        testInfoContainer.coverageInfo));
            }
            if (testInfoContainer.hasTestExecution()) {
                importInfos
                        .add(new ExternalAnalysisImportInfoTestExecution(testwiseCoverageEntry.getKey(),
                                testInfoContainer.getTestExecution()));
            }
        }
        return importInfos;
    }

    /**
     * Maps the file paths used for coverage uploads to the file paths stored in the index. With the assumption that the
     * longer the suffixes of both paths match, the better the match of the paths in the upload as well as in the index
     * is.
     */
    private Map<String, String> getPathMapping(CoverageInfoRetriever coverageInfoRetriever) throws StorageException {
        Collection<String> reportPaths = coverageInfoRetriever.getAllPaths();
        Map<String, String> pathInMelnevoToPathInReport = new HashMap<>();

        // Report paths that resolve to no index path are skipped; when two resolve to the same
        // index path, isBetterPathMapping decides which one stays.
        for (String reportPath : reportPaths) {
            Optional<String> pathInMelnevoOptional = resolvePath(reportPath, getPlausibilityCheck());
            if (pathInMelnevoOptional.isEmpty()) {
                continue;
            }

            String pathInMelnevo = pathInMelnevoOptional.get();
            if (pathInMelnevoToPathInReport.containsKey(pathInMelnevo)) {
                String existingMappedPath = pathInMelnevoToPathInReport.get(pathInMelnevo);
                if (isBetterPathMapping(reportPath, pathInMelnevo, existingMappedPath)) {
                    pathInMelnevoToPathInReport.put(pathInMelnevo, reportPath);
                }
            } else {
                pathInMelnevoToPathInReport.put(pathInMelnevo, reportPath);
            }
        }
        return pathInMelnevoToPathInReport;
    }

    /**
     * Prefers the report path with the longer case-insensitive common suffix. For index path
     * src/a/Foo.java, an existing mapping x/b/foo.java shares /foo.java (9 characters), while a
     * candidate lib/a/Foo.java shares /a/foo.java (11), so the candidate wins. On a tie the
     * shorter report path wins, and with equal lengths as well the existing one stays.
     */
    private static boolean isBetterPathMapping(String lowerCasedReportPath, String pathInMelnevo,
                                               String existingMappedPath) {
        // Measures how well the existing report path matches the index path, both in lower case, so
        // case differences do not shorten the match.
        int existingSuffixLength =
                StringUtils.longestCommonSuffix(pathInMelnevo.toLowerCase(), existingMappedPath.toLowerCase()).length();
        // The report path is lower-cased here as well, so case differences do not shorten the
        // candidate's match either.
        int candidateSuffixLength =
                StringUtils.longestCommonSuffix(lowerCasedReportPath.toLowerCase(), pathInMelnevo.toLowerCase()).length();
        if (existingSuffixLength != candidateSuffixLength) {
            return candidateSuffixLength > existingSuffixLength;
        }
        // if two report paths match the same path in Melnevo equally well, we prefer the shorter one
        return lowerCasedReportPath.length() < existingMappedPath.length();
    }

    /**
     * Associates a line range with a set of entities.
     */
    protected void adjustCoverageToEntities(TokenElementInfo element, LineCoverageInfo lineCoverage) {
        // Default does nothing
    }

    /**
     * Returns {@link CoverageInfoRetriever} containing parser output.
     */
    CoverageInfoRetriever getCoverageInfoRetriever() {
        // Exposes the retriever filled by the last parse to classes in this package.
        return coverageInfoRetriever;
    }
}
