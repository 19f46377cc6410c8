/*
 * Maps each EReportFormat to a supplier that builds a new IReportParser for that format. The map
 * is filled once in a static initializer and is only read afterwards. The mapping function passed
 * to computeIfAbsent always throws, so that call can never insert an entry. createParser invokes
 * the stored supplier on every call, so each caller gets its own parser instance, which it must
 * initialise itself. CompileCommandIntegrator, for example, calls init and then parse. A format
 * with no entry here fails at the call with an AssertionError rather than returning null.
 */
package com.melnevo.index.report;

import com.melnevo.index.report.astree.AstreeReportParser;
import com.melnevo.index.report.coverage.BullseyeReportParser;
import com.melnevo.index.report.coverage.CloverCoverageReportParser;
import com.melnevo.index.report.coverage.CoberturaReportParser;
import com.melnevo.index.report.coverage.CtcReportParser;
import com.melnevo.index.report.coverage.DotCoverReportParser;
import com.melnevo.index.report.coverage.GcovReportParser;
import com.melnevo.index.report.coverage.GolangCoverageReportParser;
import com.melnevo.index.report.coverage.IecCoverageReportParser;
import com.melnevo.index.report.coverage.IstanbulJsonReportParser;
import com.melnevo.index.report.coverage.JaCoCoReportParser;
import com.melnevo.index.report.coverage.LauterbachTrace32CoverageReportParser;
import com.melnevo.index.report.coverage.LcovReportParser;
import com.melnevo.index.report.coverage.LlvmCoverageReportParser;
import com.melnevo.index.report.coverage.MsCoverageReportParser;
import com.melnevo.index.report.coverage.OpenCoverCoverageReportParser;
import com.melnevo.index.report.coverage.SapCoverageReportParser;
import com.melnevo.index.report.coverage.SimpleCoverageReportParser;
import com.melnevo.index.report.coverage.VsCoverageReportParser;
import com.melnevo.index.report.coverage.XcodeCoverageReportParser;
import com.melnevo.index.report.coverage.XrBaboonReportParser;
import com.melnevo.index.report.coverage.testwise_coverage.TestwiseCoverageReportParser;
import com.melnevo.index.report.cppcheck.CppcheckReportParser;
import com.melnevo.index.report.generic.GenericExternalFindingsParser;
import com.melnevo.index.report.generic.GenericNonCodeMetricsParser;
import com.melnevo.index.report.parser.CSCompilerWarningsParser;
import com.melnevo.index.report.parser.ClangReportParser;
import com.melnevo.index.report.parser.CodeInspectorJsonParser;
import com.melnevo.index.report.parser.CompilationDatabaseReportParser;
import com.melnevo.index.report.parser.FindbugsReportParser;
import com.melnevo.index.report.parser.FxCopReportParser;
import com.melnevo.index.report.parser.IReportParser;
import com.melnevo.index.report.parser.IssueCsvReportParser;
import com.melnevo.index.report.parser.JQAssistantReportParser;
import com.melnevo.index.report.parser.ModelAdvisorReportParser;
import com.melnevo.index.report.parser.MypyReportParser;
import com.melnevo.index.report.parser.PCLintReportParser;
import com.melnevo.index.report.parser.ParasoftCppTestReportParser;
import com.melnevo.index.report.parser.PyLintReportParser;
import com.melnevo.index.report.parser.SPCopReportParser;
import com.melnevo.index.report.parser.SpecItemCsvReportParser;
import com.melnevo.index.report.roslyn.RoslynReportParser;
import com.melnevo.index.report.testexecution.junit.JUnitReportParser;
import com.melnevo.index.report.testexecution.mstest.MsTestReportParser;
import com.melnevo.index.report.testexecution.xunit.XUnitReportParser;

import java.util.EnumMap;
import java.util.function.Supplier;

import org.solmerio.engine.index.shared.EReportFormat;

/**
 * Creates {@link IReportParser}s for {@link EReportFormat}s.
 */
public class ReportParserFactory {

    /**
     * The factories.
     */
    private static final EnumMap<EReportFormat, Supplier<IReportParser>> FACTORIES = new EnumMap<>(
            EReportFormat.class);

    /**
     * Fill the map of {@link #FACTORIES}.
     */
    static {
        // Most entries are no-argument constructor references. Each key can hold only one
        // supplier, so a second put for the same format would replace the first one.
        FACTORIES.put(EReportFormat.ASTREE, AstreeReportParser::new);
        FACTORIES.put(EReportFormat.JACOCO, JaCoCoReportParser::new);
        FACTORIES.put(EReportFormat.COBERTURA, CoberturaReportParser::new);
        FACTORIES.put(EReportFormat.GCOV, GcovReportParser::new);
        FACTORIES.put(EReportFormat.LCOV, LcovReportParser::new);
        FACTORIES.put(EReportFormat.CTC, CtcReportParser::new);
        FACTORIES.put(EReportFormat.XR_BABOON, XrBaboonReportParser::new);
        FACTORIES.put(EReportFormat.MS_COVERAGE, MsCoverageReportParser::new);
        FACTORIES.put(EReportFormat.VS_COVERAGE, VsCoverageReportParser::new);
        FACTORIES.put(EReportFormat.DOT_COVER, DotCoverReportParser::new);
        FACTORIES.put(EReportFormat.ROSLYN, RoslynReportParser::new);
        // Every format used at runtime needs exactly one line like these, because createParser has
        // no default parser to fall back on.
        FACTORIES.put(EReportFormat.SIMPLE, SimpleCoverageReportParser::new);
        FACTORIES.put(EReportFormat.CPPCHECK, CppcheckReportParser::new);
        FACTORIES.put(EReportFormat.PCLINT, PCLintReportParser::new);
        FACTORIES.put(EReportFormat.CLANG, ClangReportParser::new);
        FACTORIES.put(EReportFormat.PYLINT, PyLintReportParser::new);
        FACTORIES.put(EReportFormat.FINDBUGS, FindbugsReportParser::new);
        FACTORIES.put(EReportFormat.BULLSEYE, BullseyeReportParser::new);
        FACTORIES.put(EReportFormat.FXCOP, FxCopReportParser::new);
        FACTORIES.put(EReportFormat.SPCOP, SPCopReportParser::new);
        FACTORIES.put(EReportFormat.JUNIT, JUnitReportParser::new);
        FACTORIES.put(EReportFormat.XUNIT, XUnitReportParser::new);
        FACTORIES.put(EReportFormat.MS_TEST, MsTestReportParser::new);
        FACTORIES.put(EReportFormat.CS_COMPILER_WARNING, CSCompilerWarningsParser::new);
        FACTORIES.put(EReportFormat.ISSUE_CSV, IssueCsvReportParser::new);
        FACTORIES.put(EReportFormat.REQUIREMENTS_CSV, SpecItemCsvReportParser::new);
        FACTORIES.put(EReportFormat.ISTANBUL, IstanbulJsonReportParser::new);
        FACTORIES.put(EReportFormat.MODEL_ADVISOR, ModelAdvisorReportParser::new);
        FACTORIES.put(EReportFormat.SAP_CODE_INSPECTOR, CodeInspectorJsonParser::new);
        FACTORIES.put(EReportFormat.SAP_COVERAGE, SapCoverageReportParser::new);
        FACTORIES.put(EReportFormat.TESTWISE_COVERAGE, TestwiseCoverageReportParser::new);
        FACTORIES.put(EReportFormat.XCODE, XcodeCoverageReportParser::new);
        FACTORIES.put(EReportFormat.CLOVER, CloverCoverageReportParser::new);
        FACTORIES.put(EReportFormat.OPEN_COVER, OpenCoverCoverageReportParser::new);
        FACTORIES.put(EReportFormat.IEC_COVERAGE, IecCoverageReportParser::new);
        FACTORIES.put(EReportFormat.LLVM, LlvmCoverageReportParser::new);
        // This is the only entry that passes a constructor argument, so a lambda is needed instead
        // of a constructor reference. Every parser it builds receives the value true.
        FACTORIES.put(EReportFormat.GENERIC_FINDINGS, () -> new GenericExternalFindingsParser(true));
        FACTORIES.put(EReportFormat.GENERIC_NON_CODE, GenericNonCodeMetricsParser::new);
        FACTORIES.put(EReportFormat.PARASOFT_CPP_TEST, ParasoftCppTestReportParser::new);
        // CompileCommandIntegrator asks for this format, and it collects only the
        // ExternalAnalysisImportInfoCompilationCommand infos that the resulting parser produces.
        FACTORIES.put(EReportFormat.COMPILATION_DATABASE, CompilationDatabaseReportParser::new);
        FACTORIES.put(EReportFormat.MYPY, MypyReportParser::new);
        FACTORIES.put(EReportFormat.GOLANG_COVERAGE, GolangCoverageReportParser::new);
        FACTORIES.put(EReportFormat.LAUTERBACH_TRACE32, LauterbachTrace32CoverageReportParser::new);
        // When a constant is added to EReportFormat, it also needs an entry in this block, or
        // createParser throws for that format.
        FACTORIES.put(EReportFormat.JQASSISTANT, JQAssistantReportParser::new);
    }

    /** Create a new parser. */
    public static IReportParser createParser(EReportFormat format) {
        // computeIfAbsent returns the registered supplier when one exists. Otherwise it runs the
        // mapping function, which throws, so the map is left unchanged. The trailing get() then
        // builds a new parser on each call.
        return FACTORIES.computeIfAbsent(format, f -> {
            // AssertionError is an Error, not an exception, so catch blocks that handle only
            // Exception will not catch it; CompileCommandIntegrator catches Throwable and
            // therefore still records it.
            throw new AssertionError("Missing factory for report format " + f);
        }).get();
    }

}
