package com.melnevo.index.findings.calculation;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.api.util.ResponseUtils;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.html.EHTMLAttribute;
import org.solmerio.lib.commons.html.EHTMLElement;
import org.solmerio.lib.commons.html.HTMLWriter;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * The various formats into which finding lists can be exported.
 */
@ExportToTypeScript
public enum EFindingsExportFormat {

	/** CSV */
	CSV(EMimeType.CSV, "csv") {

		@Override
		public String createPayload(List<TrackedFinding> findings, List<FindingBlacklistInfo> blacklistedFindingInfos,
				String findingsConsoleBaseUrl, PublicProjectId projectId) {
			// Each row ends with a ';' after every field, including the last one, and every field
			// is quoted. Consumers must therefore tolerate a trailing empty column.
			StringBuilder builder = new StringBuilder();
			List<Object> columns = new ArrayList<>(Arrays.asList(new String[] { "Finding ID", "Category", "Group",
					"Type", "Message", "Location", "Assessment", "Since", "Flag Type", "Flag Timestamp", "Flagged By",
					"Flag Rationale" }));
			// The property columns are the sorted union of all property keys across the findings.
			// The header and every row use the same order, so cells line up even when a finding
			// lacks some keys.
			List<String> allFindingProperties = getAllFindingProperties(findings);
			columns.addAll(allFindingProperties);
			writeCsvRow(builder, columns);

			for (int i = 0; i < findings.size(); i++) {
				TrackedFinding finding = findings.get(i);
				// The blacklist list is read by the same index as the findings, so it must be at
				// least as long and in the same order. An entry may be null for an unflagged
				// finding, and stringify turns that into empty cells.
				FindingBlacklistInfo blacklistInfo = blacklistedFindingInfos.get(i);

				List<Object> row = new ArrayList<>(Arrays.asList(new Serializable[] { finding.getId(),
						finding.getCategoryName(), finding.getGroupName(), finding.getTypeId(), finding.getMessage(),
						finding.getLocationString(), finding.getAssessment(), finding.getBirthCommit(),
						stringify(blacklistInfo, f -> f.getType().getReadableName()),
						stringify(blacklistInfo,
								f -> DateUtils.getUiFormattedDateString(f.getTimestamp())),
						stringify(blacklistInfo, FindingBlacklistInfo::getUser),
						stringify(blacklistInfo, FindingBlacklistInfo::getRationale) }));

				Map<String, Object> properties = finding.getProperties();
				// A finding without a given property gets an empty cell rather than a shifted row.
				row.addAll(CollectionUtils.map(allFindingProperties, key -> properties.getOrDefault(key, "")));
				writeCsvRow(builder, row);
			}
			return builder.toString();
		}

		private void writeCsvRow(StringBuilder builder, List<Object> entries) {
			for (Object entry : entries) {
				// Embedded quotes are doubled, for example a"b becomes "a""b". Null entries are
				// written as the text "null" by String.valueOf.
				String escapedValue = String.valueOf(entry).replace("\"", "\"\"");
				builder.append('"').append(escapedValue).append('"').append(';');
			}
			builder.append("\n");
		}

	},

	/** An HTML page linking findings to their source in MATLAB. */
	MATLAB(EMimeType.HTML, "matlab.html") {
		@Override
		public String createPayload(List<TrackedFinding> findings, List<FindingBlacklistInfo> blacklistedFindingInfos,
				String findingsConsoleBaseUrl, PublicProjectId projectId) {

			StringWriter stringWriter = new StringWriter();
			HTMLWriter writer = new HTMLWriter(new PrintWriter(stringWriter));
			writer.addStdHeader();
			writer.openElement(EHTMLElement.HTML);
			writer.openElement(EHTMLElement.BODY);

			writer.openElement(EHTMLElement.TABLE, EHTMLAttribute.BORDER, 1);
			writer.openElement(EHTMLElement.TR);
			writer.addClosedTextElement(EHTMLElement.TH, "Message");
			writer.addClosedTextElement(EHTMLElement.TH, "Location");
			writer.closeElement(EHTMLElement.TR);

			for (TrackedFinding finding : findings) {
				// Only findings in Simulink model paths get a row. All other findings are silently
				// dropped from this export.
				if (!SimulinkUtils.isSimulinkModelPath(finding.getLocation().getUniformPath())) {
					continue;
				}

				writer.openElement(EHTMLElement.TR);
				String findingUrl = StringUtils.ensureEndsWith(findingsConsoleBaseUrl, "/") + "findings.html"
						+ "#details/" + projectId + "/?id=" + finding.getId();
				writeLinkCell(finding.getMessage(), findingUrl, writer);
				writeLinkCell(finding.getLocationString(), getMatlabLocationUrl(finding.getLocation()), writer);
				writer.closeElement(EHTMLElement.TR);
			}

			writer.closeElement(EHTMLElement.TABLE);
			writer.closeElement(EHTMLElement.BODY);
			writer.closeElement(EHTMLElement.HTML);

			// Closing the writer flushes the PrintWriter into the StringWriter. Reading the buffer
			// before this could return incomplete HTML.
			writer.close();
			return stringWriter.toString();
		}

		/**
		 * Returns the external link to MATLAB corresponding to the location of the
		 * given finding. These links execute MATLAB commands to open the
		 * corresponding model and highlight the finding's location, if possible.
		 * 
		 * @param location
		 *            the finding's location in the model.
		 */
		private String getMatlabLocationUrl(ElementLocation location) {
			StringBuilder builder = new StringBuilder();
			builder.append("matlab:");
			// A qualified name such as model/sub/block opens model/sub and highlights the full
			// name. Other locations only open the model, whose name is the file name without its
			// extension.
			if (location instanceof QualifiedNameLocation) {
				String qualifiedName = ((QualifiedNameLocation) location).getQualifiedName();
				// remove the last part which is the highlighted object
				String modelName = StringUtils.removeLastPart(qualifiedName, '/');
				builder.append("open_system('").append(escapeMatlabString(modelName)).append("'); hilite_system('")
						.append(escapeMatlabString(qualifiedName)).append("', 'find')");
			} else {
				String modelName = StringUtils.removeLastPart(UniformPathUtils.getElementName(location.getUniformPath()),
						'.');
				builder.append("open_system('").append(escapeMatlabString(modelName)).append("')");
			}
			return builder.toString();
		}

		/** Escapes single quotes so the value stays inside a MATLAB string literal. */
		private String escapeMatlabString(String value) {
			// MATLAB doubles a single quote inside a quoted literal, so O'Neil becomes O''Neil.
			// Without this, a quote in a name would end the open_system or hilite_system argument
			// early.
			return value.replace("'", "''");
		}

		private void writeLinkCell(String finding, String matlabUrl, HTMLWriter writer) {
			writer.openElement(EHTMLElement.TD);
			writer.addClosedTextElement(EHTMLElement.A, finding, EHTMLAttribute.HREF, matlabUrl);
			writer.closeElement(EHTMLElement.TD);
		}

	},

	/** JSON */
	JSON(EMimeType.JSON, "json") {
		@Override
		public List<Map<String, Object>> createPayload(List<TrackedFinding> findings,
				List<FindingBlacklistInfo> blacklistedFindingInfos, String findingsConsoleBaseUrl,
				PublicProjectId projectId) {
			List<Map<String, Object>> findingsExport = new ArrayList<>();
			List<String> allFindingProperties = getAllFindingProperties(findings);
			for (int i = 0; i < findings.size(); i++) {
				// The map is added to the result before it is filled. Later puts still show up
				// because the same object is referenced.
				Map<String, Object> exportedFinding = new HashMap<>();
				findingsExport.add(exportedFinding);
				TrackedFinding finding = findings.get(i);
				FindingBlacklistInfo blacklistInfo = blacklistedFindingInfos.get(i);

				exportedFinding.put("Finding ID", finding.getId());
				exportedFinding.put("Category", finding.getCategoryName());
				exportedFinding.put("Group", finding.getGroupName());
				exportedFinding.put("Type", finding.getTypeId());
				exportedFinding.put("Message", finding.getMessage());
				exportedFinding.put("Location", finding.getLocationString());
				exportedFinding.put("Assessment", finding.getAssessment());
				exportedFinding.put("Since", finding.getBirthCommit());
				// Unlike CSV, unflagged findings simply omit the four flag keys instead of
				// carrying empty strings.
				if (blacklistInfo != null) {
					exportedFinding.put("Flag Type", blacklistInfo.getType().getReadableName());
					exportedFinding.put("Flag Timestamp",
							DateUtils.getUiFormattedDateString(blacklistInfo.getTimestamp()));
					exportedFinding.put("Flagged By", blacklistInfo.getUser());
					exportedFinding.put("Flag Rationale", blacklistInfo.getRationale());
				}
				Map<String, Object> properties = finding.getProperties();
				for (String findingProperty : allFindingProperties) {
					// Every exported object carries every property key seen in any finding,
					// defaulting to "". This keeps the key set uniform across entries.
					exportedFinding.put(findingProperty, properties.getOrDefault(findingProperty, ""));
				}
			}
			return findingsExport;
		}

	};

	/** The MIME type for this format to be used for the response header. */
	private final EMimeType mimeType;

	/** The extension a file in this format should have when downloaded. */
	private final String downloadExtension;

	/** Creates an enum value. */
	EFindingsExportFormat(EMimeType mimeType, String downloadExtension) {
		this.mimeType = mimeType;
		this.downloadExtension = downloadExtension;
	}

	/**
	 * @param findings
	 *            the finding who's data should be added to the payload
	 * @param blacklistedFindingInfos
	 *            a list of FindingFlags assigned to the findings
	 * @param findingsConsoleBaseUrl
	 *            server URL which is used for linking findings on the findings page
	 * @param projectId
	 *            the id used for linking to findings page
	 * @return the payload to be used when generating the file that the user can
	 *         download
	 */
	public abstract Object createPayload(List<TrackedFinding> findings,
			List<FindingBlacklistInfo> blacklistedFindingInfos, String findingsConsoleBaseUrl,
			PublicProjectId projectId);

	/**
	 * Creates an findings export in this format.
	 *
	 * @param findings
	 *            the finding who's data should be added to the payload
	 * @param blacklistedFindingInfos
	 *            a list of FindingFlags assigned to the findings
	 * @param findingsConsoleBaseUrl
	 *            server URL which is used for linking findings on the findings page
	 * @param projectId
	 *            the id used for linking to findings page
	 * @return a response that can be directly returned from the service.
	 */
	public Response createFindingsExportDownload(List<TrackedFinding> findings,
			List<FindingBlacklistInfo> blacklistedFindingInfos, String findingsConsoleBaseUrl,
			PublicProjectId projectId) {
		// A missing console base URL falls back to a local default, so the MATLAB links are still
		// well-formed.
		if (findingsConsoleBaseUrl == null) {
			findingsConsoleBaseUrl = "http://localhost:8080/";
		}

		return ResponseUtils.getFileDownloadResponse(
				createPayload(findings, blacklistedFindingInfos, findingsConsoleBaseUrl, projectId),
				MediaType.valueOf(mimeType.getType()), "findings-" + projectId + "." + downloadExtension);
	}

	private static String stringify(FindingBlacklistInfo findingBlacklistInfo,
			Function<FindingBlacklistInfo, Object> propertyExtractor) {
		// A null blacklist info means the finding is not flagged. It yields an empty cell instead
		// of a null-pointer failure.
		if (findingBlacklistInfo == null) {
			return "";
		}
		return String.valueOf(propertyExtractor.apply(findingBlacklistInfo));
	}

	/**
	 * Get a sorted list of all finding properties used in the findings
	 */
	private static List<String> getAllFindingProperties(List<TrackedFinding> findings) {
		// The keys are deduplicated and sorted so that both CSV and JSON get a stable,
		// deterministic property order.
		return findings.stream().flatMap(finding -> finding.getProperties().keySet().stream()).distinct().sorted()
				.collect(Collectors.toList());
	}
}
