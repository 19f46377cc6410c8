package com.melnevo.index.tracking;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Project option that groups upload partitions whose findings are tracked together: a finding that moves from one
 * partition to another partition of its group keeps its identity.
 */
public class PartitionTrackingGroupsOption implements IOption {

	/** Serialization ID. */
	private static final long serialVersionUID = 1L;

	/** Option name for storing the partition tracking groups. */
	public static final String OPTION_NAME = "partition.tracking-groups";

	/** The groups, one per line, the partitions of a group separated by commas. */
	@JsonProperty("trackingGroups")
	@OptionFieldDescription(description = "Groups of partitions whose findings are tracked together: one group per line, the partitions of a group separated by commas")
	public String trackingGroups = "";

	/** {@inheritDoc} */
	@Override
	public String validate(IStorageInfo info, InstanceConfiguration instanceConfig) {
		// A partition may belong to one group only, else its findings could not be matched unambiguously.
		Set<String> seenPartitions = new HashSet<>();
		// An empty or null value has no groups and is valid.
		for (String group : StringUtils.splitLinesAsList(StringUtils.emptyIfNull(trackingGroups))) {
			for (String partition : StringUtils.splitToList(group, ",")) {
				// A repeat within one line, such as "a,a", is rejected too; the message names the
				// first repeated partition.
				if (!seenPartitions.add(partition)) {
					return "Partition " + partition + " is in more than one tracking group.";
				}
			}
		}
		// Null means the value is valid.
		return null;
	}
}
