/*
 * Turns tracked findings into a downloadable export: either a semicolon-separated CSV that
 * includes blacklist flag columns, or an HTML table that links each Simulink finding to its web
 * details page and to a matlab: command. Each constant supplies its own createPayload.
 * createFindingsExportDownload defaults a missing base URL, builds the payload and wraps it in a
 * file download response with the constant's MIME type and file name. The blacklist info list is
 * read by index in step with the findings list, and a null entry means the finding is not flagged.
 */
package com.melnevo.index.findings.calculation;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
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
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.html.EHTMLAttribute;
import org.solmerio.lib.commons.html.EHTMLElement;
import org.solmerio.lib.commons.html.HTMLWriter;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * The export formats supported for findings.
 */
@ExportToTypeScript
public enum EFindingsExportFormat {
	/** CSV export */
	CSV(EMimeType.CSV, "csv") {
		@Override
		public String createPayload(List<TrackedFinding> findings,
				List<FindingBlacklistInfo> blacklistedFindingInfos, String baseUrl, String project) {

			StringBuilder payload = new StringBuilder();
			writeCsvRow(payload, "Category", "Group", "Type", "Message", "Location", "Assessment", "Since",
					"Flag Type", "Flag Timestamp", "Flagged By", "Flag Rationale");
			// Entry i of blacklistedFindingInfos belongs to finding i, so that list must be at
			// least as long as findings.
			for (int i = 0; i < findings.size(); i++) {
				TrackedFinding finding = findings.get(i);
				FindingBlacklistInfo blacklistInfo = blacklistedFindingInfos.get(i);
				writeCsvRow(payload,
						finding.getCategoryName(),
						finding.getGroupName(),
						finding.getTypeId(),
						finding.getMessage(),
						finding.getLocationString(),
						finding.getAssessment(),
						finding.getBirthCommit(),
						stringify(blacklistInfo, (f) -> f.getType().getReadableName()),
						stringify(blacklistInfo, (f) -> DateUtils.getUiFormattedDateString(f.getTimestamp())),
						stringify(blacklistInfo, FindingBlacklistInfo::getUser),
						stringify(blacklistInfo, FindingBlacklistInfo::getRationale)
				);
			}
			return payload.toString();
		}

		// Quotes every field, doubles any embedded quote and ends every field, the last included,
		// with ';'. For example a"b becomes "a""b";. A null entry is written as the text "null".
		private void writeCsvRow(StringBuilder payload, Object... entries) {
			for (Object entry : entries) {
				String escapedValue = String.valueOf(entry).replace("\"", "\"\"");
				payload.append('"').append(escapedValue).append('"').append(';');
			}
			payload.append("\n");
		}
	},
	/** Matlab export */
	MATLAB(EMimeType.HTML, "matlab.html") {
		@Override
		public String createPayload(List<TrackedFinding> findings,
				List<FindingBlacklistInfo> blacklistedFindingInfos, String baseUrl, String project) {
			StringWriter sw = new StringWriter();
			HTMLWriter html = new HTMLWriter(new PrintWriter(sw));
			html.addStdHeader();
			html.openElement(EHTMLElement.HTML);
			html.openElement(EHTMLElement.BODY);
			html.openElement(EHTMLElement.TABLE, EHTMLAttribute.BORDER, 1);
			html.openElement(EHTMLElement.TR);
			html.addClosedTextElement(EHTMLElement.TH, "Message");
			html.addClosedTextElement(EHTMLElement.TH, "Location");
			html.closeElement(EHTMLElement.TR);

			for (TrackedFinding finding : findings) {
				// Only findings located in a Simulink model get a row; all others are left out of
				// the table.
				if (!SimulinkUtils.isSimulinkModelPath(finding.getLocation().getUniformPath())) {
					continue;
				}

				html.openElement(EHTMLElement.TR);
				String findingUrl = StringUtils.ensureEndsWith(baseUrl, "/") + "findings.html#details/"
						+ project + "/?id=" + finding.getId();
				writeLinkCell(finding.getMessage(), findingUrl, html);
				writeLinkCell(finding.getLocationString(), getMatlabLocationUrl(finding.getLocation()), html);
				html.closeElement(EHTMLElement.TR);
			}
			html.closeElement(EHTMLElement.TABLE);
			html.closeElement(EHTMLElement.BODY);
			html.closeElement(EHTMLElement.HTML);
			// Closing the writer pushes all buffered HTML into the StringWriter before its text is
			// read.
			html.close();
			return sw.toString();
		}

		// Builds a matlab: link that MATLAB runs as commands when the link is followed.
		private String getMatlabLocationUrl(ElementLocation location) {
			StringBuilder urlBuilder = new StringBuilder();
			urlBuilder.append("matlab:");

			// A qualified name points at a block, so the model is opened from the name minus its
			// last '/'-separated part and the full name is then highlighted.
			if (location instanceof QualifiedNameLocation) {
				String qualifiedName = ((QualifiedNameLocation) location).getQualifiedName();
				String modelName = StringUtils.removeLastPart(qualifiedName, '/');
				urlBuilder.append("open_system('").append(modelName).append("'); hilite_system('").append(qualifiedName)
						.append("', 'find')");
			} else {
				// Without a qualified name, only the model is opened, named by the path's element
				// name with its last '.'-separated part removed.
				String modelName = StringUtils
						.removeLastPart(UniformPathUtils.getElementName(location.getUniformPath()), '.');
				urlBuilder.append("open_system('").append(modelName).append("')");
			}
			return urlBuilder.toString();
		}

		private void writeLinkCell(String content, String url, HTMLWriter html) {
			html.openElement(EHTMLElement.TD);
			html.addClosedTextElement(EHTMLElement.A, content, EHTMLAttribute.HREF, url);
			html.closeElement(EHTMLElement.TD);
		}
	};

	/**
	 * Passed to the download response as its media type.
	 */
	private final EMimeType mimeType;

	/**
	 * Appended to "findings." to form the download file name, e.g. findings.matlab.html.
	 */
	private final String downloadExtension;

	EFindingsExportFormat(EMimeType mimeType, String downloadExtension) {
		this.mimeType = mimeType;
		this.downloadExtension = downloadExtension;
	}

	/**
	 * Creates the findings export file for this export format.
	 */
	public abstract String createPayload(List<TrackedFinding> findings,
			List<FindingBlacklistInfo> blacklistedFindingInfos, String baseUrl, String project);

	/**
	 * Creates a download response containing the findings in this format.
	 */
	public Response createFindingsExportDownload(List<TrackedFinding> findings,
			List<FindingBlacklistInfo> blacklistedFindingInfos, String baseUrl, String project) {
		// A null base URL falls back to localhost, so the MATLAB links always have a host.
		if (baseUrl == null) {
			baseUrl = "http://localhost:8080/";
		}
		return ResponseUtils.getFileDownloadResponse(
				createPayload(findings, blacklistedFindingInfos, baseUrl, project),
				MediaType.valueOf(mimeType.getType()), "findings." + downloadExtension);
	}

	private static String stringify(FindingBlacklistInfo findingBlacklistInfo,
			Function<FindingBlacklistInfo, Object> propertyExtractor) {
		// An unflagged finding has no blacklist info; the empty string leaves its four flag
		// columns blank instead of failing on null.
		if (findingBlacklistInfo == null) {
			return "";
		}
		return String.valueOf(propertyExtractor.apply(findingBlacklistInfo));
	}

}
