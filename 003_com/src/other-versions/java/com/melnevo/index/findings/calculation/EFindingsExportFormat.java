/*
 * Turns a list of tracked findings into an export payload in one of three formats and wraps it in
 * a file download response. createFindingsExportDownload fills in a default base URL, calls the
 * constant's createPayload, and builds the file name from the project ID and the constant's
 * extension. CSV and JSON write fixed columns plus the property keys that every finding shares,
 * computed by getCommonFindingProperties, and read flag info from the same index as each finding.
 * MATLAB writes an HTML table of links, but only for findings located in Simulink model paths.
 */
package com.melnevo.index.findings.calculation;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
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

/** Format in which findings lists can be exported. */
@ExportToTypeScript
public enum EFindingsExportFormat {

	CSV(EMimeType.CSV, "csv") {
		@Override
		public String createPayload(List<TrackedFinding> findings, List<FindingBlacklistInfo> blacklistedFindingInfos,
				String baseUrl, String projectId) {
			StringBuilder builder = new StringBuilder();
			// The header holds twelve fixed columns followed by the sorted common property keys,
			// so each data row must append its values in exactly this order.
			List<Object> columns = new ArrayList<>(
					Arrays.asList("Finding ID", "Category", "Group", "Type", "Message", "Location", "Assessment",
							"Since", "Flag Type", "Flag Timestamp", "Flagged By", "Flag Rationale"));
			List<String> commonFindingProperties = getCommonFindingProperties(findings);
			columns.addAll(commonFindingProperties);
			writeCsvRow(builder, columns);
			for (int i = 0; i < findings.size(); i++) {
				TrackedFinding finding = findings.get(i);
				// Entry i describes findings.get(i), so this list must be at least as long as
				// findings; a null entry yields empty strings in the four flag columns via
				// stringify.
				FindingBlacklistInfo blacklistInfo = blacklistedFindingInfos.get(i);
				List<Object> row = new ArrayList<>(Arrays.asList(
						finding.getId(),
						finding.getCategoryName(),
						finding.getGroupName(),
						finding.getTypeId(),
						finding.getMessage(),
						finding.getLocationString(),
						finding.getAssessment(),
						finding.getBirthCommit(),
						stringify(blacklistInfo, f -> f.getType().getReadableName()),
						stringify(blacklistInfo, f -> DateUtils.getUiFormattedDateString(f.getTimestamp())),
						stringify(blacklistInfo, FindingBlacklistInfo::getUser),
						stringify(blacklistInfo, FindingBlacklistInfo::getRationale)));
				Map<String, Object> properties = finding.getProperties();
				// The values follow the order of commonFindingProperties, and every finding has
				// these keys because they come from the intersection of all findings' keys.
				row.addAll(CollectionUtils.map(commonFindingProperties, properties::get));
				writeCsvRow(builder, row);
			}

			return builder.toString();
		}

		private void writeCsvRow(StringBuilder builder, List<Object> entries) {
			for (Object entry : entries) {
				// Each value is quoted and inner quotes are doubled, so a"b becomes "a""b"; a null
				// value becomes the text null, and every field, the last included, is followed by
				// a semicolon.
				String escapedValue = String.valueOf(entry).replace("\"", "\"\"");
				builder.append('\"').append(escapedValue).append('\"').append(';');
			}
			builder.append("\n");
		}
	},
	MATLAB(EMimeType.HTML, "matlab.html") {
		@Override
		public String createPayload(List<TrackedFinding> findings, List<FindingBlacklistInfo> blacklistedFindingInfos,
				String baseUrl, String projectId) {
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
				// Findings outside Simulink model paths are dropped, so the table may contain only
				// its header row.
				if (!SimulinkUtils.isSimulinkModelPath(finding.getLocation().getUniformPath())) {
					continue;
				}

				writer.openElement(EHTMLElement.TR);
				String findingUrl = StringUtils.ensureEndsWith(baseUrl, "/") + "findings.html#details/" + projectId
						+ "/?id=" + finding.getId();
				writeLinkCell(finding.getMessage(), findingUrl, writer);
				writeLinkCell(finding.getLocationString(), getMatlabLocationUrl(finding.getLocation()), writer);
				writer.closeElement(EHTMLElement.TR);
			}

			writer.closeElement(EHTMLElement.TABLE);
			writer.closeElement(EHTMLElement.BODY);
			writer.closeElement(EHTMLElement.HTML);
			writer.close();

			return stringWriter.toString();
		}

		private String getMatlabLocationUrl(ElementLocation location) {
			StringBuilder builder = new StringBuilder();
			// The matlab: scheme makes the link run the MATLAB commands that follow it.
			builder.append("matlab:");

			// single quotes are doubled to keep names inside the MATLAB string literals
			if (location instanceof QualifiedNameLocation) {
				// For a qualified name such as m/sub/blk, the parent system m/sub is opened and
				// the full name m/sub/blk is highlighted.
				String qualifiedName = ((QualifiedNameLocation) location).getQualifiedName();

				String modelName = StringUtils.removeLastPart(qualifiedName, '/');
				builder.append("open_system('");
				builder.append(modelName.replace("'", "''"));
				builder.append("'); hilite_system('");
				builder.append(qualifiedName.replace("'", "''"));
				builder.append("', 'find')");
			} else {
				// Without a qualified name, only the model is opened, named by the path's element
				// name minus its extension, e.g. ctrl.slx gives ctrl.
				String modelName = StringUtils.removeLastPart(UniformPathUtils.getElementName(location.getUniformPath()), '.');
				builder.append("open_system('");
				builder.append(modelName.replace("'", "''"));
				builder.append("')");
			}

			return builder.toString();
		}

		private void writeLinkCell(String text, String url, HTMLWriter writer) {
			writer.openElement(EHTMLElement.TD);
			writer.addClosedTextElement(EHTMLElement.A, text, EHTMLAttribute.HREF, url);
			writer.closeElement(EHTMLElement.TD);
		}

	},
	JSON(EMimeType.JSON, "json") {
		@Override
		public List<Map<String, Object>> createPayload(List<TrackedFinding> findings,
				List<FindingBlacklistInfo> blacklistedFindingInfos, String baseUrl, String projectId) {
			// Each finding becomes a map keyed by the same names as the CSV header; HashMap gives
			// no fixed key order within a map.
			List<Map<String, Object>> findingsExport = new ArrayList<>();
			List<String> commonFindingProperties = getCommonFindingProperties(findings);
			for (int i = 0; i < findings.size(); i++) {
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
				// Unlike CSV, which writes empty strings, the four flag keys are left out entirely
				// when no flag info exists.
				if (blacklistInfo != null) {
					exportedFinding.put("Flag Type", blacklistInfo.getType().getReadableName());
					exportedFinding.put("Flag Timestamp", DateUtils.getUiFormattedDateString(blacklistInfo.getTimestamp()));
					exportedFinding.put("Flagged By", blacklistInfo.getUser());
					exportedFinding.put("Flag Rationale", blacklistInfo.getRationale());
				}
				Map<String, Object> properties = finding.getProperties();
				for (String findingProperty : commonFindingProperties) {
					exportedFinding.put(findingProperty, properties.get(findingProperty));
				}
			}

			return findingsExport;
		}
	};

	/**
	 * Sets the media type of the download response.
	 */
	private final EMimeType mimeType;

	/**
	 * Appended after "findings-<projectId>." to form the download file name.
	 */
	private final String downloadExtension;

	EFindingsExportFormat(EMimeType mimeType, String downloadExtension) {
		this.mimeType = mimeType;
		this.downloadExtension = downloadExtension;
	}

	/** Create response with payload for the respective format. */
	public abstract Object createPayload(List<TrackedFinding> findings,
			List<FindingBlacklistInfo> blacklistedFindingInfos, String baseUrl, String projectId);

	/** Create download response. */
	public Response createFindingsExportDownload(List<TrackedFinding> findings,
			List<FindingBlacklistInfo> blacklistedFindingInfos, String baseUrl, String projectId) {
		// A null base URL falls back to a local default, so the MATLAB finding links can still be
		// built.
		if (baseUrl == null) {
			baseUrl = "http://localhost:8080/";
		}
		return ResponseUtils.getFileDownloadResponse(
				createPayload(findings, blacklistedFindingInfos, baseUrl, projectId),
				MediaType.valueOf(mimeType.getType()),
				"findings-" + projectId + "." + downloadExtension);
	}

	/**
	 * Returns an empty string when there is no flag info, otherwise the extracted value as text,
	 * which is "null" if the value itself is null.
	 */
	private static String stringify(FindingBlacklistInfo findingBlacklistInfo,
			Function<FindingBlacklistInfo, Object> propertyExtractor) {
		if (findingBlacklistInfo == null) {
			return "";
		}
		return String.valueOf(propertyExtractor.apply(findingBlacklistInfo));
	}

	/**
	 * Computes the intersection of {@link TrackedFinding#getProperties()} of all given findings. The set of all
	 * those properties are taken and internal properties are removed from that set before it is returned.
	 */
	private static List<String> getCommonFindingProperties(List<TrackedFinding> findings) {
		// Stays null until the first finding is seen; it is still null after the loop only when
		// the list of findings is empty.
		Set<String> properties = null;
		for (TrackedFinding finding : findings) {
			if (!finding.getProperties().isEmpty()) {
				Set<String> keys = finding.getProperties().keySet();
				if (properties == null) {
					properties = new HashSet<>(keys);
				} else {
					properties.retainAll(keys);
				}
			} else {
				// A single finding without properties makes the intersection empty, so no extra
				// columns are produced at all.
				return Collections.emptyList();
			}
		}
		// we filter out internal properties
		Set<String> filteredProperties = new HashSet<>(Arrays
				.asList("architecture-dependency-violation-target", "architecture-dependency-violation-source",
						"architecture"));
		if (properties != null) {
			properties.removeAll(filteredProperties);
			List<String> values = new ArrayList<>(properties);
			// Sorting gives a stable column order, since HashSet iteration order is unspecified.
			Collections.sort(values);
			return values;
		}
		return Collections.emptyList();
	}
}
