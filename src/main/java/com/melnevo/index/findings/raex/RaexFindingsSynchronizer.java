package com.melnevo.index.findings.raex;

import com.melnevo.index.findings.FileToDiskWriter;
import com.melnevo.index.findings.LintFindingsSynchronizerBase;
import com.melnevo.index.report.parser.RaexWarningsParser;
import com.melnevo.index.report.parser.ReportParserException;

import eu.cqse.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.findings.FindingsSchema;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.util.TempFileFactory;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoFindings;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Synchronizes {@link org.solmerio.engine.index.shared.RealtimeFinding}s. */
public class RaexFindingsSynchronizer extends LintFindingsSynchronizerBase {
	private static final Logger LOGGER = LogManager.getLogger();

	/** Type index. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TypeIndex typeIndex;

	/** The file extensions supported by RAËX. */
	private static final Set<String> SUPPORTED_FILE_EXTENSIONS = Set.of(ELanguage.CS.getFileExtensions());

	/**
	 * Create RAËXFindingsSynchronizer
	 */
	public RaexFindingsSynchronizer() {
		super("RAËX", SUPPORTED_FILE_EXTENSIONS);
	}

	/** {@inheritDoc} */
	@Override
	protected Optional<String> executeLint(List<TokenElementInfo> tokenElements) throws SolmeRioException {
		try {
			return Optional.of(executeRaex(tokenElements));
		} catch (IOException | SolmeRioException e) {
			throw new SolmeRioException(getErrorMessage(tokenElements), e);
		}
	}

	/**
	 * Returns an error message describing a failed RAËX analysis.
	 *
	 * @param tokenElementInfos The files that RAËX failed to analyze.
	 */
	private static String getErrorMessage(List<TokenElementInfo> tokenElementInfos) {
		return "Failed to execute RAËX for " + CollectionUtils.map(tokenElementInfos, BasicTokenElementInfo::getUniformPath);
	}

	/**
	 * Runs RAËX to analyze the given files.
	 *
	 * @param tokenElements The files to analyze.
	 * @return analysis report.
	 * @throws SolmeRioException if RAËX could not be run
	 */
	private String executeRaex(List<TokenElementInfo> tokenElements) throws SolmeRioException, IOException {
		TempFileFactory tempFileFactory = getTempFileFactory();
		FileToDiskWriter fileToDiskWriter = new FileToDiskWriter(getTempFileFactory());

		// The rule file may be null; the executor then omits the --rule-file option.
		RaexExecutor raexExecutor = new RaexExecutor(tempFileFactory, tokenElements, fileToDiskWriter, writeRuleFile(tempFileFactory));
		raexExecutor.execute();

		return raexExecutor.getReportFileContent();
	}

	/** {@inheritDoc} */
	@Override
	protected ListMap<String, IndexFinding> parseReport(String report) throws SolmeRioException {
		// Findings are attributed to the SonarLint and StyleCop tools, unlike the legacy step,
		// which uses RAEX.
		RaexWarningsParser raexWarningsParser = new RaexWarningsParser(
				EnumSet.of(EAnalysisTool.SONAR_LINT, EAnalysisTool.STYLECOP));
		raexWarningsParser.init(contentIndex, null, pathLookupIndex, null, typeIndex, null, null);
		ListMap<String, IndexFinding> findings = new ListMap<>();
		try {
			raexWarningsParser.parse(report);

			List<ExternalAnalysisImportInfoFindings> analysisImportInfos = raexWarningsParser.getInfos()
					.filterByType(ExternalAnalysisImportInfoFindings.class);

			for (ExternalAnalysisImportInfoFindings analysisImportInfo : analysisImportInfos) {
				findings.addAll(analysisImportInfo.getUniformPath(),
						analysisImportInfo.getData().stream().map(IndexFinding::asRealtimeFinding)
								.collect(Collectors.toList()));
			}
		} catch (ReportParserException e) {
			// A parse error is logged, and whatever findings were collected before it are still
			// returned.
			LOGGER.error(e, e);
		}
		return findings;
	}

	/**
	 * Writes a file with the rules that should be considered by RaEx.
	 *
	 * @return The file with the rule list for RaEx. Null if the Findings Schema is not available or the file could not
	 *         be written.
	 */
	private CanonicalFile writeRuleFile(TempFileFactory tempFileFactory) {
		try {
			FindingsSchema findingsSchema = findingsSchemaIndex.getFindingsSchema();

			// Without a schema, no rule file is written, which leaves rule selection to RAËX.
			if (findingsSchema == null) {
				return null;
			}

			// Only enabled finding types with the "RAËX/" prefix are kept, one rule ID per line.
			// For example, "RAËX/CA1000" becomes "CA1000". If nothing matches, the file is empty,
			// which is different from having no file at all.
			String enabledRules = findingsSchema.getKeySet().stream()
					.filter(findingsSchema::isEnabled)
					.map(RaexFindingsSynchronizer::getToolIdFromFindingTypeId)
					.filter(Objects::nonNull)
					.collect(Collectors.joining("\n"));

			// The empty prefix and the "rules.txt" suffix are passed unchanged to the temp file
			// factory.
			CanonicalFile rulesFile = tempFileFactory.getTempFile("", "rules.txt");

			FileSystemUtils.writeFile(rulesFile, enabledRules);

			return rulesFile;
		} catch (StorageException | IOException e) {
			LOGGER.warn("Could not write a rules file for RAËX", e);
			return null;
		}
	}

	/**
	 * Returns the tool ID for {@link RaexFindingsSynchronizer} from the findingType.
	 *
	 * @param findingTypeID The findingType from a {@link FindingsSchema} for RAËX Findings
	 */
	private static String getToolIdFromFindingTypeId(String findingTypeID) {
		String raexRulePrefix = "RAËX/";
		// Finding types without the prefix map to null and are filtered out by the caller.
		if (StringUtils.startsWithOneOf(findingTypeID, raexRulePrefix)) {
			return StringUtils.stripPrefix(findingTypeID, raexRulePrefix);
		}
		return null;
	}
}
