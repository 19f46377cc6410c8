package org.solmerio.engine.service.shared.data.external_analysis;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.security.MessageDigest;

import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This class can store reports in various formats.
 */
public class ExternalAnalysisImportInfoReport extends ExternalAnalysisImportInfo<String> {

	private static final long serialVersionUID = 1L;

	/**
	 * Prefix of the uniform path shared by all infos built from raw reports. The uniform path consists of this prefix
	 * and a checksum over the report contents; each info then gets its own report uniform path from its filename.
	 */
	private static final String RAW_REPORTS_PATH_PREFIX = "##raw-reports-uniform-path##-";

	/** Property name for the path prefix. */
	private static final String PATH_PREFIX_PROPERTY = "pathPrefix";

	/** Property name for the report format. */
	private static final String REPORT_FORMAT_PROPERTY = "reportFormat";

	/** Property name for the report content. */
	private static final String REPORT_CONTENT_PROPERTY = "reportContent";

	/** Raw content of the report. */
	@JsonProperty(REPORT_CONTENT_PROPERTY)
	private final String reportContent;

	/** The sub-directory path for the report in the NODE structure */
	@JsonProperty(PATH_PREFIX_PROPERTY)
	private final String pathPrefix;

	/**
	 * The format of the report.
	 */
	@JsonProperty(REPORT_FORMAT_PROPERTY)
	private final String reportFormat;

	/** Constructor */
	@JsonCreator
	private ExternalAnalysisImportInfoReport(@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty(PATH_PREFIX_PROPERTY) String pathPrefix,
			@JsonProperty(REPORT_FORMAT_PROPERTY) String reportFormat,
			@JsonProperty(REPORT_CONTENT_PROPERTY) String reportContent) {
		super(uniformPath);

		this.reportFormat = reportFormat;
		// Normalizes a missing prefix to empty so callers never see null.
		this.pathPrefix = StringUtils.emptyIfNull(pathPrefix);
		this.reportContent = reportContent;
	}

	@Override
	public String getData() {
		return reportContent;
	}

	public String getPathPrefix() {
		return pathPrefix;
	}

	public String getReportFormat() {
		return reportFormat;
	}

	@Override
	public ExternalAnalysisResultReport createAnalysisResult() {
		// Raw reports are only an upload container and must be parsed into regular reports before
		// a result exists.
		throw new UnsupportedOperationException(
				"This method should never be called. Raw reports need to be parsed into regular reports instead.");
	}

	/**
	 * Returns true if the given uniform path is a raw report path.
	 * 
	 * @see #RAW_REPORTS_PATH_PREFIX
	 */
	public static boolean isRawReportPath(String uniformPath) {
		// Throws on a null path.
		return uniformPath.startsWith(RAW_REPORTS_PATH_PREFIX);
	}

	@Override
	public String toString() {
		return "ExternalAnalysisImportInfoReport{" + "reportContent=" + reportContent + ", pathPrefix='"
				+ pathPrefix + ", reportFormat='" + reportFormat + "}";
	}

	/**
	 * Builder creating {@link ExternalAnalysisImportInfoReport}s that share a uniform path computed from the contents
	 * of all added reports.
	 */
	public static class Builder {

		/** Used to compute checksums from individual reports */
		private final MessageDigest md5 = Digester.getMD5();

		private final String pathPrefix;
		private final EReportFormat reportFormat;

		/** Default name used in case no filename is given for an individual report. */
		private static final String DEFAULT_REPORT_DOWNLOAD_NAME = "report.txt";

		/** Pairs of filenames and the content of single reports. */
		private final PairList<String, String> reports = new PairList<>();

		/** Constructor */
		public Builder(String pathPrefix, EReportFormat reportFormat) {
			this.pathPrefix = pathPrefix;
			this.reportFormat = reportFormat;
		}

		/** Adds a report and the corresponding filename to the analysis import information. */
		public Builder addReport(String filename, String report) {
			reports.add(filename, report);

			// Feeding the digest in slices of at most 1000 chars keeps each byte conversion small;
			// a 2500-char report yields slices of 1000, 1000 and 500. The digest covers only
			// contents, not filenames, in insertion order.
			int chunkSize = 1000;
			for (int i = 0; i < report.length(); i += chunkSize) {
				md5.update(StringUtils.stringToBytes(report.substring(i, Math.min(report.length(), i + chunkSize))));
			}
			return this;
		}

		/** Returns a {@link ExternalAnalysisImportInfos} containing all the uploaded reports. */
		public ExternalAnalysisImportInfos build() {
			// digest() also resets the MessageDigest, so calling build twice without adding
			// reports yields a different path than the first call.
			String uniformPath = RAW_REPORTS_PATH_PREFIX + StringUtils.encodeAsHex(md5.digest());

			ExternalAnalysisImportInfos importInfos = new ExternalAnalysisImportInfos();
			// All infos share the one checksum path; each is told apart by its own report uniform
			// path.
			for (Pair<String, String> fileAndReport : reports) {
				ExternalAnalysisImportInfoReport reportInfo = new ExternalAnalysisImportInfoReport(uniformPath,
						pathPrefix, reportFormat.name(), fileAndReport.getSecond());

				String filename = fileAndReport.getFirst();
				// Null or empty filenames fall back to the default name, so several unnamed
				// reports end up with the same report path.
				if (StringUtils.isEmpty(filename)) {
					filename = DEFAULT_REPORT_DOWNLOAD_NAME;
				}
				reportInfo.setReportUniformPath(filename);
				importInfos.addInfo(reportInfo);
			}
			return importInfos;
		}
	}
}
