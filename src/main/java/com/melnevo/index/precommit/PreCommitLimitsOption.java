package com.melnevo.index.precommit;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.OptionCategory;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Options that limit an ad-hoc analysis to prevent users from stressing the system too much.
 */
@OptionCategory(category = EOptionCategory.LIMITS, orderingHint = 100)
public class PreCommitLimitsOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** Identifier for this option. */
	public static final String OPTION_NAME = "precommit.limit.options";

	/** Description of this option. */
	public static final String OPTION_DESCRIPTION = "Pre-Commit Limits";

	/** A hint at the end of a OptionFieldDescription to explain the allowed size units */
	public static final String FILE_SIZE_UNIT_EXPLANATION = " (size can be " +
			"given with a unit [B, KB, KiB, MB, MiB, GB, GiB]. A size without " +
			"unit is interpreted as bytes).";

	/** See {@link PreCommitLimitsOption#OPTION_DESCRIPTION}. */
	@JsonProperty("fileCount")
	@OptionFieldDescription(description = "Maximum number of added or modified files per pre-commit analysis")
	public int fileCount = 20;

	/** See {@link PreCommitLimitsOption#OPTION_DESCRIPTION}. */
	@JsonProperty("fileSize")
	@OptionFieldDescription(description = "Maximum size per file per pre-commit analysis" + FILE_SIZE_UNIT_EXPLANATION)
	public String fileSize = "1 MB";

	/** See {@link PreCommitLimitsOption#OPTION_DESCRIPTION}. */
	@JsonProperty("timeLimit")
	@OptionFieldDescription(description = "Minimum waiting time in seconds between two pre-commit analyses per user")
	public int timeLimit = 5;

	/** {@inheritDoc} */
    @Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		// Zero passes every check here; only negative values are rejected.
		if (fileCount < 0) {
			return "Maximum number of files per Pre-commit must be positive.";
		}
		try {
			// A size string such as "1 MB" goes through FileSystemUtils.parseDataSize. Unparseable
			// text surfaces as NumberFormatException and is reported as an error message instead
			// of being thrown.
			if (FileSystemUtils.parseDataSize(fileSize) < 0) {
				return "Maximum size of files per Pre-commit must be positive.";
			}
		} catch (NumberFormatException e) {
			return "Maximum size of files per Pre-commit is not a valid size.";
		}
		if (timeLimit < 0) {
			return "Minimum waiting time between Pre-commits per user must be positive.";
		}
		// Null signals that all three limits passed validation.
		return null;
	}
}
