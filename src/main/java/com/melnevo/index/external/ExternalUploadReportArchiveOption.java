/*
 * Holds the server option for the largest total size of archived external upload reports, as a
 * size string with an optional unit. validate parses that string and turns negative or unparseable
 * values into error messages. The static getter reads the stored option from the server option
 * registry and parses it, falling back to the default when none is stored.
 */
package com.melnevo.index.external;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.OptionCategory;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/** The option controlling how many and which reports are archived. */
@OptionCategory(category = EOptionCategory.LIMITS)
public class ExternalUploadReportArchiveOption implements IOption {

	/** serialVersionUID */
	private static final long serialVersionUID = 1L;

	/** Option name */
	public static final String OPTION_NAME = "external.report.archive";

	/** Option description */
	public static final String OPTION_DESCRIPTION = "External Upload Report Archival";

	/**
	 * The default is parsed by FileSystemUtils.parseDataSize in the same way as a configured
	 * value.
	 */
	private static final String DEFAULT_MAX_REPORT_ARCHIVE_INDEX_SIZE = "3 GB";

	/**
	 * The maximum accumulated size of the report archive index.
	 */
	@JsonProperty("maxReportArchiveIndexSize")
	@OptionFieldDescription(description = "The maximum accumulated size of all archived reports (size can be given" +
			" with a unit [B, KB, KiB, MB, MiB, GB, GiB]. A size without unit is interpreted as bytes). When the size" +
			" of the stored reports becomes bigger than this, older reports are removed automatically. Set to 0 to" +
			" disable report archival completely.")
	public String maxReportArchiveIndexSize = DEFAULT_MAX_REPORT_ARCHIVE_INDEX_SIZE;

	/** {@inheritDoc} */
	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		try {
			// A return of null means the value is valid. Zero passes, which matches the documented
			// switch-off value, and only negative sizes are rejected.
			if (FileSystemUtils.parseDataSize(maxReportArchiveIndexSize) >= 0) {
				return null;
			}
			return "Maximum report archive size must not be negative.";
		} catch (NumberFormatException e) {
			return "Maximum report archive size is not a valid size.";
		}
	}

	/**
	 * Get the maximum allowed size for the report archive index, or the default size if the option is not set.
	 */
	public static long getMaxReportArchiveIndexSize(ServerOptionIndex serverOptionIndex) throws StorageException {
		ExternalUploadReportArchiveOption reportArchiveOption =
				ServerOptionRegistry.getInstance().getServerOption(OPTION_NAME,
						ExternalUploadReportArchiveOption.class, serverOptionIndex);
		// With no stored option, the default string is parsed, so callers always get a byte count.
		if (reportArchiveOption == null) {
			return FileSystemUtils.parseDataSize(DEFAULT_MAX_REPORT_ARCHIVE_INDEX_SIZE);
		}
		// A NumberFormatException from parsing the stored string is not caught here and reaches
		// the caller.
		return FileSystemUtils.parseDataSize(reportArchiveOption.maxReportArchiveIndexSize);
	}
}
