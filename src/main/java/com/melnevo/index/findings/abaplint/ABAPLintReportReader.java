/*
 * Converts an ABAPLint JSON report, an array of objects with file, key, description and start/end
 * row and column, into findings keyed by file path. Findings are grouped by file first. Each
 * file's text is then wrapped in a LineOffsetConverter only once. Files that are not in the
 * content index are skipped along with their findings.
 */
package com.melnevo.index.findings.abaplint;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.index.findings.FindingReportAnalyzerBase;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.path_lookup.IMatchingPathsLookup;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.StringUtils;

public class ABAPLintReportReader extends FindingReportAnalyzerBase {

	/**
	 * Creates a {@link ABAPLintReportReader}.
	 *
	 * @param matchingPathsLookup Used to map resources in report to uniform paths.
	 */
	public ABAPLintReportReader(IMatchingPathsLookup matchingPathsLookup) {
		super(matchingPathsLookup);
	}

	/** See shared documentation in {@link FindingReportAnalyzerBase}. */
	public ListMap<String, IndexFinding> parseReport(String report, TokenElementIndex contentIndex)
			throws SolmeRioException {

		ListMap<String, IndexFinding> findings = new ListMap<>();
		// An empty report yields an empty map without attempting to parse JSON.
		if (StringUtils.isEmpty(report)) {
			return findings;
		}

		JsonNode jsonReport = JsonUtils.deserializeFromJson(report);

		ListMap<String, JsonNode> findingsAsJson = new ListMap<>();

		for (JsonNode finding : jsonReport) {
			String file = finding.get("file").asText();
			// Removes a leading "./", so "./src/a.abap" becomes "src/a.abap" and matches the
			// content index keys.
			if (file.startsWith("./")) {
				file = file.substring(2);
			}
			findingsAsJson.add(file, finding);
		}

		for (String file : findingsAsJson.getKeys()) {
			TokenElementInfo tokenElement = contentIndex.getValue(file);
			if (tokenElement == null) {
				continue;
			}

			// Built once per file and reused for all of that file's findings.
			LineOffsetConverter converter = new LineOffsetConverter(tokenElement.getText());

			for (JsonNode finding : findingsAsJson.getCollection(file)) {
				int startRow = finding.at("/start/row").asInt();
				int endRow = finding.at("/end/row").asInt();

				// Offsets are the offset of the row as given by the converter plus the reported
				// column; the start and end rows are also kept as line numbers.
				findings.add(file, new IndexFinding(finding.get("key").asText(), "abaplint",
						finding.get("description").asText(), new TextRegionLocation(file,
						converter.getOffset(startRow) + finding.at("/start/col").asInt(),
						converter.getOffset(endRow) + finding.at("/end/col").asInt(), startRow, endRow)));
			}
		}

		return findings;
	}
}
