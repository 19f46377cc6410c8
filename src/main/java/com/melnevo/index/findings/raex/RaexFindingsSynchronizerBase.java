/*
 * Bridges the lint findings framework to raex for C# files. executeLint() runs a RaexExecutor over
 * the given token elements with a freshly written rule file and hands back its raw report.
 * parseReport() then turns that report into realtime findings grouped by uniform path. The rule
 * file is derived from the findings schema: each enabled finding type with the sonarlint/ prefix
 * contributes its rule ID on its own line. Subclasses supply only the finding partition.
 */
package com.melnevo.index.findings.raex;

import com.melnevo.index.findings.FileToDiskWriter;
import com.melnevo.index.findings.LintFindingsSynchronizerBase;
import com.melnevo.index.report.parser.RaexWarningsParser;
import com.melnevo.index.report.parser.ReportParserException;

import eu.cqse.check.framework.scanner.ELanguage;

import java.io.IOException;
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

/**
 * Findings synchronizer using RA&Euml;C# to run SonarLint findings for C# code.
 */
public abstract class RaexFindingsSynchronizerBase extends LintFindingsSynchronizerBase {

	/** Standard logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The type index to find all files belonging to a type for incremental analysis
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TypeIndex typeIndex;

	/**
	 * Limits the synchronizer to the C# file extensions; Set.of rejects duplicate or null entries,
	 * so such an extension list would fail at class initialization.
	 */
	private static final Set<String> SUPPORTED_FILE_EXTENSIONS = Set.of(ELanguage.CS.getFileExtensions());

	protected RaexFindingsSynchronizerBase(String findingPartition) {
		super(findingPartition, SUPPORTED_FILE_EXTENSIONS);
	}

	@Override
	protected Optional<String> executeLint(List<TokenElementInfo> tokenElements) throws SolmeRioException {
		try {
			// On success the Optional is always present; failures are never turned into an empty
			// result.
			return Optional.of(executeRaex(tokenElements));
		} catch (IOException | SolmeRioException e) {
			// Wrapping keeps the cause while naming every affected uniform path in the message.
			throw new SolmeRioException(getErrorMessage(tokenElements), e);
		}
	}

	private static String getErrorMessage(List<TokenElementInfo> tokenElementInfos) {
		return "Failed to execute RAEX for " + CollectionUtils.map(tokenElementInfos, BasicTokenElementInfo::getUniformPath);
	}

	/**
	 * Analyzes the given files with RA&Euml;C#.
	 */
	private String executeRaex(List<TokenElementInfo> tokenElements) throws SolmeRioException, IOException {
		TempFileFactory tempFileFactory = getTempFileFactory();
		FileToDiskWriter fileToDiskWriter = new FileToDiskWriter(getTempFileFactory());
		RaexExecutor raexExecutor = new RaexExecutor(tempFileFactory, tokenElements, fileToDiskWriter,
				writeRuleFile(tempFileFactory));
		raexExecutor.execute();
		return raexExecutor.getReportFileContent();
	}

	@Override
	protected ListMap<String, IndexFinding> parseReport(String report) throws SolmeRioException {
		RaexWarningsParser raexWarningsParser = new RaexWarningsParser(EAnalysisTool.SONAR_LINT);
		// Only the content, path lookup and type indexes are supplied; the remaining slots are
		// passed as null.
		raexWarningsParser.init(contentIndex, null, pathLookupIndex, null, typeIndex, null, null);
		ListMap<String, IndexFinding> findings = new ListMap<>();
		try {
			raexWarningsParser.parse(report);
			List<ExternalAnalysisImportInfoFindings> analysisImportInfos = raexWarningsParser.getInfos()
					.filterByType(ExternalAnalysisImportInfoFindings.class);
			for (ExternalAnalysisImportInfoFindings analysisImportInfo : analysisImportInfos) {
				// Findings are keyed by the import info's uniform path and converted to realtime
				// findings before storing.
				findings.addAll(analysisImportInfo.getUniformPath(),
						analysisImportInfo.getData().stream().map(IndexFinding::asRealtimeFinding).collect(
								Collectors.toList()));
			}
		} catch (ReportParserException e) {
			// A parse failure is logged, not rethrown, so the method returns whatever was
			// collected before it, possibly an empty map.
			LOGGER.error(e, e);
		}
		return findings;
	}

	/**
	 * Writes a rule file listing the SonarLint rules that are enabled in the
	 * findings schema. Returns null if the file could not be written.
	 */
	private CanonicalFile writeRuleFile(TempFileFactory tempFileFactory) {
		try {
			CanonicalFile rulesFile = tempFileFactory.getTempFile("", "rules.txt");
			FindingsSchema findingsSchema = findingsSchemaIndex.getFindingsSchema();
			// For example, enabled keys sonarlint/S1234 and other/X give the single line S1234;
			// with no matching keys an empty file is still written.
			String enabledRules = findingsSchema.getKeySet().stream()
					.filter(findingsSchema::isEnabled)
					.map(RaexFindingsSynchronizerBase::getToolIdFromFindingTypeId)
					.filter(Objects::nonNull)
					.collect(Collectors.joining("\n"));
			FileSystemUtils.writeFile(rulesFile, enabledRules);
			return rulesFile;
		} catch (StorageException | IOException e) {
			LOGGER.warn("Could not write a rules file for RAEX", e);
			// Null signals the caller to fall back to running without a rule file.
			return null;
		}
	}

	/**
	 * Maps from the Melnevo representation of a finding type to the ID of a SonarLint rule.
	 * Returns null on unsupported findings.
	 */
	private static String getToolIdFromFindingTypeId(String findingTypeId) {
		String sonarRulePrefix = "sonarlint/";
		// Only one prefix is checked; IDs such as sonarlint/S101 yield S101 and anything else
		// yields null, which writeRuleFile() filters out.
		if (StringUtils.startsWithOneOf(findingTypeId, sonarRulePrefix)) {
			return StringUtils.stripPrefix(findingTypeId, sonarRulePrefix);
		}
		return null;
	}

}
