/*
 * Opens a test-wise coverage session against the one ABAP system configured for a project. The
 * constructor resolves that system's configuration ID, its connection description and its
 * namespace filters, and keeps them for the object's lifetime. Each public call then runs one
 * Z_CQSE_TIA_ function over RFC with these shared settings: START_REC begins recording, END_REC
 * ends it for a test and passes the test details and namespace filters, and GET_REPORT fetches a
 * report by test key. A fresh executer is built for each call, and RFC repository failures are
 * rethrown as SolmeRioException.
 */
package com.melnevo.index.repository.sap.abapsystem;

import com.melnevo.index.repository.sap.abapsystem.rfc.AbapTiaRfcExecuter;
import com.melnevo.index.testimpact.ManualSapTestInfo;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.text.StringEscapeUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;

public class SapTestwiseCoverageCommunicator {

	public static final String MESSAGE_COVERAGE_REPORT_NOT_GENERATED_YET = "Coverage report not yet generated.";

	/** The user initiating the recording. */
	private final String sapUser;

	/** ID of the SAP configuration */
	private final String sapConfigurationId;

	/** Global SAP server options. */
	private final ServerOptionIndex serverOptionIndex;

	/** Configuration for the SAP stack, e.g. to connect to the ABAP system. */
	private final AbapSystemDescription abapSystemDescription;

	/** SAP namespaces to include. */
	private Collection<String> includedNamespaces;

	/** SAP namespaces to exclude. */
	private Collection<String> excludedNamespaces;

	public SapTestwiseCoverageCommunicator(String projectId, String sapUser, IndexLayer indexLayer)
			throws StorageException {
		this.sapUser = sapUser;
		ProjectIndex projectIndex = indexLayer.openGlobalIndex(ProjectIndex.class);
		ExternalCredentialsIndex externalCredentialsIndex = indexLayer
				.openGlobalIndex(ExternalCredentialsIndex.class);
		serverOptionIndex = indexLayer.openGlobalIndex(ServerOptionIndex.class);

		Map<String, IncludeExcludeAntPatternSupport> abapSystemConfiguration = AbapProjectUtils
				.resolveSapConfigurationIdsWithNamespacesForProject(projectIndex, externalCredentialsIndex, indexLayer,
						projectId);
		// Exactly one configuration must resolve for the project; with zero or several the
		// assertion fails, so the single iterator().next() below only runs on a one-entry map.
		CCSMAssert.isTrue(abapSystemConfiguration.size() == 1,
				"SAP configuration ID is not unique for project '" + projectId + "' (has "
						+ abapSystemConfiguration.size() + " IDs).");
		Map.Entry<String, IncludeExcludeAntPatternSupport> sapConfig = abapSystemConfiguration.entrySet().iterator()
				.next();

		sapConfigurationId = sapConfig.getKey();
		abapSystemDescription = AbapSystemDescription.getInstanceFromOptionIndex(sapConfigurationId, serverOptionIndex);
		CCSMAssert.isNotNull(abapSystemDescription,
				"No SAP connection configuration found for id '" + sapConfigurationId + "'");

		// Must come after abapSystemDescription is assigned, because namespace inference reads its
		// custom-namespace settings.
		inferIncludedNamespaces(sapConfig);
	}

	/**
	 * Takes the excluded namespaces straight from the project's patterns. For the included ones,
	 * the project's include patterns win over the connector's comma list, e.g. additional
	 * namespaces "/A/, /B/" become {"/A/", "/B/"} only when the project defines no include
	 * patterns.
	 */
	private void inferIncludedNamespaces(Map.Entry<String, IncludeExcludeAntPatternSupport> sapConfig) {
		List<String> namespacesInAbapGitConnector = sapConfig.getValue().getIncludePatterns();
		excludedNamespaces = sapConfig.getValue().getExcludePatterns();
		Set<String> namespacesInAbapSystemConnector = Arrays
				.asList(abapSystemDescription.addtionalCustomNamespaces.split(",")).stream().map(String::trim)
				.collect(Collectors.toSet());
		includedNamespaces = preferNamespaceDefinedInProjectConfiguration(namespacesInAbapGitConnector,
				namespacesInAbapSystemConnector);
		// Y and Z are added to whichever collection was chosen above, whether the project's
		// pattern list or the connector's set.
		if (abapSystemDescription.includeDefaultCustomNamespace) {
			includedNamespaces.add("Y");
			includedNamespaces.add("Z");
		}
	}

	/** Starts SAP recording for a specific user */
	public String startCoverageRecordingForUser() throws SolmeRioException {
		// Sends no extra parameters; the executer still sets the user name for every call.
		return retrieveAbapTiaAnswer("START_REC", CollectionUtils.emptyMap());
	}

	/**
	 * Stops SAP recording for a specific user and returns the answer of the SAP system.
	 */
	public String stopCoverageRecordingForUser(ManualSapTestInfo testInfo, boolean skipReport) throws SolmeRioException {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("I_TEST_KEY", testInfo.makeKey());
		// Formatted with the root locale, so the duration always has a dot as decimal separator,
		// whatever the server's default locale.
		parameters.put("I_DURATION", String.format(Locale.ROOT, "%f", testInfo.getDuration()));
		// A test without a result is reported to SAP as ERROR.
		parameters.put("I_RESULT",
				Optional.ofNullable(testInfo.getResult()).orElse(ETestExecutionResult.ERROR).toString());
		// Null output becomes an empty message; output and name are JSON-escaped, so a quote in
		// the text is sent as a backslash plus quote.
		parameters.put("I_MESSAGE", StringEscapeUtils.escapeJson(Optional.ofNullable(testInfo.getOutput()).orElse("")));
		parameters.put("I_TEST_NAME", StringEscapeUtils.escapeJson(testInfo.getName()));
		parameters.put("I_INCLUDED_NAMESPACES", formatNamespacesForRfcCall(includedNamespaces));
		parameters.put("I_EXCLUDED_NAMESPACES", formatNamespacesForRfcCall(excludedNamespaces));
		// Follows the ABAP flag convention: 'X' means true and a single blank means false.
		if (skipReport) {
			parameters.put("I_SKIP_REPORT", Character.toString('X'));
		} else {
			parameters.put("I_SKIP_REPORT", Character.toString(' '));
		}
		return retrieveAbapTiaAnswer("END_REC", parameters);
	}

	/** Returns the raw coverage report for the specified test together with the log. */
	public Pair<String, String> getCoverageReportWithLog(String testKey) throws SolmeRioException {
		// GET_REPORT returns the report in the return message and the debugging log in the E_LOG
		// export parameter.
		AbapTiaRfcExecuter tiaRfcExecuter = executeAbapTiaFunction("GET_REPORT",
				Collections.singletonMap("I_TEST_KEY", testKey));
		return new Pair<String, String>(tiaRfcExecuter.getReturnMessage(),
				tiaRfcExecuter.getStringExportParameter("E_LOG"));
	}

	private String retrieveAbapTiaAnswer(String functionPostfix, Map<String, String> parameters)
			throws SolmeRioException {
		return executeAbapTiaFunction(functionPostfix, parameters).getReturnMessage();
	}

	/**
	 * Runs the function Z_CQSE_TIA_ plus the postfix, and turns RFC failures into SolmeRioException
	 * so callers see one exception type.
	 */
	private AbapTiaRfcExecuter executeAbapTiaFunction(String functionPostfix, Map<String, String> parameters)
			throws SolmeRioException {
		try {
			// A new executer per call builds the function name from the prefix plus the postfix,
			// e.g. END_REC gives Z_CQSE_TIA_END_REC.
			AbapTiaRfcExecuter tiaRfcExecuter = new AbapTiaRfcExecuter(sapUser, functionPostfix, sapConfigurationId,
					abapSystemDescription, serverOptionIndex, parameters);
			tiaRfcExecuter.executeRfcFunction();
			return tiaRfcExecuter;
		} catch (RepositoryException e) {
			throw new SolmeRioException("Remote function call on SAP server failed.", e);
		}
	}

	private static String formatNamespacesForRfcCall(Collection<String> namespaces) {
		// For example {"Y", "Z"} becomes "Y,Z"; the order follows the collection's iteration,
		// which for a set is not fixed.
		return String.join(",", namespaces);
	}

	/** Returns project-specific namespaces if present, else the global namespaces. */
	private static Collection<String> preferNamespaceDefinedInProjectConfiguration(
			Collection<String> namespacesInProjectConfig, Collection<String> namespacesInAbapConnector) {
		// An empty project list, e.g. [] with connector {"/A/"}, yields {"/A/"}; any non-empty
		// project list is returned unchanged.
		if (namespacesInProjectConfig.isEmpty()) {
			return namespacesInAbapConnector;
		}
		return namespacesInProjectConfig;
	}

	/**
	 * Returns the field itself, so changes made by the caller affect the namespaces sent on later
	 * END_REC calls.
	 */
	public Collection<String> getIncludedNamespaces() {
		return includedNamespaces;
	}

	/**
	 * Returns the field itself, the project's exclude patterns as resolved in the constructor.
	 */
	public Collection<String> getExcludedNamespaces() {
		return excludedNamespaces;
	}
}
