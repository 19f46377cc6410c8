package com.melnevo.index.report.testexecution;

import com.google.common.base.Preconditions;
import com.melnevo.index.report.parser.IPathPrefixedReportParser;
import com.melnevo.index.report.parser.ReportParserBase;

import java.util.Optional;

import org.solmerio.engine.index.core.path_lookup.IMatchingPathsLookup;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoTestDetails;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoTestExecution;
import org.solmerio.engine.sourcecode.coverage.TestDetails;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Base class for all test result report parsers.
 */
public abstract class TestReportParserBase extends ReportParserBase implements IPathPrefixedReportParser {

    /**
     * Prefix to prepend to all paths in uploads.
     */
    private Optional<String> pathPrefix = Optional.empty();

    /**
     * The data set to which all information will be added. This's contents will get returned from
     * {@link #convertToImportInfos()}.
     */
    private ExternalAnalysisImportInfos importInfos = new ExternalAnalysisImportInfos();

    /**
     * Only the collected infos are reset here; the path prefix set through setPathPrefix stays for
     * later parses.
     */
    @Override
    protected void resetState() {
        importInfos = new ExternalAnalysisImportInfos();
    }

    @Override
    protected ExternalAnalysisImportInfos convertToImportInfos() {
        return importInfos;
    }

    /**
     * Constructs the test execution and details from the given builder and adds them to this parser's external
     * analysis import infos.
     */
    protected void reportTestExecution(TestExecution.Builder builder) {
        // The builder path is first placed under the test root, then the prefix is applied and the
        // result is matched against known test paths.
        UniformPath testExecutionPath = resolveTestPath(UniformPath.testRoot().resolve(builder.getAbsolutePath()),
                pathPrefix, testMatchingPathsLookup);
        // The builder is rebuilt from the resolved path, so the built execution refers to the
        // prefixed and matched path rather than the path from the report.
        builder = builder.fromBuilder(testExecutionPath.getSubPath(0));
        UniformPath testDetailPath = resolveTestDetailPath(testExecutionPath);
        builder.setTestDetailPath(testDetailPath.getSubPath(0));

        // The duplicate check runs after resolution, so two report entries that resolve to the
        // same path count as duplicates and only the first one is kept.
        if (importInfos.getContainedPaths().contains(testExecutionPath.toString())) {
            // This can be the case if a test report contains a test case multiple times.
            LOGGER.warn("Test cases with duplicate uniform path, ignoring all but one: " + testExecutionPath);
            return;
        }

        // Every execution is paired with a details entry under its detail path. Parameterized runs
        // share one detail path, for example "foo[1]" and "foo[2]" both map to "foo".
        importInfos.addInfo(
                new ExternalAnalysisImportInfoTestDetails(testDetailPath.toString(), new TestDetails(null), false));
        importInfos.addInfo(new ExternalAnalysisImportInfoTestExecution(testExecutionPath.toString(), builder.build()));
    }

    /** Resolves the actual path of the test element identified by the given path. */
    public static UniformPath resolveTestPath(UniformPath testPath, Optional<String> pathPrefix,
                                              IMatchingPathsLookup testMatchingPathsLookup) {
        // Callers must pass a path under the test root; anything else fails this precondition with
        // an IllegalArgumentException.
        Preconditions.checkArgument(testPath.isTestPath());

        UniformPath path = UniformPath.testRoot();
        if (pathPrefix.isPresent()) {
            path = path.resolve(UniformPathCompatibilityUtil.convertRelative(pathPrefix.get()));
        }

        // The test root segment of the input is dropped here so that the root is not repeated
        // after the prefix.
        path = path.resolve(testPath.getSubPath(0));

        /* Match paths against known ones where possible. */
        Optional<String> bestPath = testMatchingPathsLookup.lookupBestPath(path.toString());
        // When no known path matches, the prefixed path is used as it is.
        if (bestPath.isPresent()) {
            path = UniformPathCompatibilityUtil.convert(bestPath.get());
        }

        return path;
    }

    /**
     * Resolves the actual path of the test detail element identified by the given path. In case of parameterized
     * tests, this removes the parameter specification, and in case of a call signature, this removes the signature.
     *
     * @param testExecutionPath test execution path to resolve.
     * @return the modified test execution path, unmodified if there are no parameterized tests.
     */
    public static UniformPath resolveTestDetailPath(UniformPath testExecutionPath) {
        // Bracket parameters are checked before call signatures, so "test[a(b)]" becomes "test" by
        // cutting at the bracket.
        if (isParameterizedPath(testExecutionPath)) {
            String testNameWithoutParameter = StringUtils.getFirstPart(testExecutionPath.getLastSegment(), "[");
            return testExecutionPath.getParent()
                    .resolve(UniformPath.of(testNameWithoutParameter).getSubPath(0));
        } else if (containsCallSignature(testExecutionPath)) {
            String testNameWithoutSignature = StringUtils.getFirstPart(testExecutionPath.getLastSegment(), "(");
            return testExecutionPath.getParent()
                    .resolve(UniformPath.of(testNameWithoutSignature).getSubPath(0));
        } else {
            return testExecutionPath;
        }
    }

    /** Returns whether the last segment of the given path contains a square bracket after its first character. */
    private static boolean isParameterizedPath(UniformPath path) {
        int parameterIndex = path.getLastSegment().indexOf("[");
        // An index of 0 means the segment starts with the bracket and has no test name before it,
        // so such a segment is not treated as parameterized.
        return parameterIndex > 0;
    }

    /** Returns whether the path contains a call signature */
    private static boolean containsCallSignature(UniformPath path) {
        int parameterIndex = path.getLastSegment().indexOf("(");
        return parameterIndex > 0;
    }

    @Override
    public void setPathPrefix(Optional<String> pathPrefix) {
        this.pathPrefix = pathPrefix;
    }
}
