package com.melnevo.index.testgap.treemap;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.melnevo.index.testgap.ETestGapState;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.js_export.ExportAsType;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * A wrapper for the tree map as well as the additional info that is needed for the JSON response.
 */
@ExportToTypeScript
@JsonSerialize(using = TestGapTreeMapWrapperSerializer.class)
public class TestGapTreeMapWrapper {

	private static final String TREEMAP_PROPERTY = "treemap";
	private static final String STATE_COUNTER_PROPERTY = "stateCounter";
	private static final String RATIO_PROPERTY = "ratio";
	private static final String END_COMMIT_PROPERTY = "endCommit";
	private static final String BASELINE_TIMESTAMP_PROPERTY = "baselineTimestamp";
	private static final String USED_PARTITIONS_PROPERTY = "usedPartitions";
	private static final String USED_CROSS_ANNOTATION_PROJECTS_PROPERTY = "usedCrossAnnotationProjects";

	/** The root tree map node, that is used to build other nodes beneath. */
	@JsonProperty(TREEMAP_PROPERTY)
	private final MethodBasedTreeMapNode treemap;

	/** Keeps track of the state for all methods. */
	@JsonProperty(STATE_COUNTER_PROPERTY)
	@ExportAsType("Record<string, number>")
	private final CounterSet<ETestGapState> stateCounter;

	/** The test gap ratio. */
	@JsonProperty(RATIO_PROPERTY)
	private final double ratio;

	/** The commit for which the treemap was built. */
	@JsonProperty(END_COMMIT_PROPERTY)
	private final CommitDescriptor endCommit;

	/** The timestamp of the latest previous baseline before the end commit used to produce the code coverage result. */
	@JsonProperty(BASELINE_TIMESTAMP_PROPERTY)
	private final long baselineTimestamp;

	/** The partitions used to produce the code coverage result. */
	@JsonProperty(USED_PARTITIONS_PROPERTY)
	private final List<String> usedPartitions;

	/**
	 * Projects that contribute to the coverage depending on the used configuration.
	 */
	@JsonProperty(USED_CROSS_ANNOTATION_PROJECTS_PROPERTY)
	private final Collection<PublicProjectId> usedCrossAnnotationProjects;

	/**
	 * Jackson uses this constructor when reading; writing goes through
	 * TestGapTreeMapWrapperSerializer, so the two property sets must stay aligned.
	 */
	@JsonCreator
	public TestGapTreeMapWrapper(@JsonProperty(TREEMAP_PROPERTY) MethodBasedTreeMapNode treemap,
								 @JsonProperty(STATE_COUNTER_PROPERTY) CounterSet<ETestGapState> stateCounter,
								 @JsonProperty(RATIO_PROPERTY) double ratio,
								 @JsonProperty(END_COMMIT_PROPERTY) CommitDescriptor endCommit,
								 @JsonProperty(BASELINE_TIMESTAMP_PROPERTY) long baselineTimestamp,
								 @JsonProperty(USED_PARTITIONS_PROPERTY) List<String> usedPartitions,
								 @JsonProperty(USED_CROSS_ANNOTATION_PROJECTS_PROPERTY) Collection<PublicProjectId> usedCrossAnnotationProjects) {
		this.treemap = treemap;
		this.stateCounter = stateCounter;
		this.ratio = ratio;
		this.endCommit = endCommit;
		this.baselineTimestamp = baselineTimestamp;
		this.usedPartitions = usedPartitions;
		this.usedCrossAnnotationProjects = usedCrossAnnotationProjects;
	}

	/**
	 * Serialize the object to a JSON string.
	 */
	public String serializeToJson() {
		StringBuilder result = new StringBuilder();
		result.append("{");

		// The fields are written in a fixed order that differs from the field declaration order;
		// consumers that parse by key are unaffected.
		appendCounters(result, STATE_COUNTER_PROPERTY, stateCounter);
		MethodBasedTreeMapSerializationUtils.append(result, RATIO_PROPERTY, ratio);
		MethodBasedTreeMapSerializationUtils.append(result, BASELINE_TIMESTAMP_PROPERTY, baselineTimestamp);
		MethodBasedTreeMapSerializationUtils.append(result, END_COMMIT_PROPERTY, endCommit);
		MethodBasedTreeMapSerializationUtils.append(result, TREEMAP_PROPERTY, treemap);
		MethodBasedTreeMapSerializationUtils.append(result, USED_PARTITIONS_PROPERTY, usedPartitions);
		// The project ids are converted to strings so they go through the Collection<String>
		// overload.
		MethodBasedTreeMapSerializationUtils.append(result, USED_CROSS_ANNOTATION_PROJECTS_PROPERTY,
				CollectionUtils.map(usedCrossAnnotationProjects, PublicProjectId::toString));

		// Remove last comma
		result.deleteCharAt(result.length() - 1);
		result.append("}");

		return result.toString();
	}

	/**
	 * Appends the map of counters of the tree map to the String builder.
	 */
	public static void appendCounters(StringBuilder builder, String key, CounterSet<ETestGapState> counters) {
		MethodBasedTreeMapSerializationUtils.appendKey(builder, key);

		// Collectors.toMap throws on duplicate keys, which cannot occur because the keys come from
		// the counter set's own key set.
		Map<ETestGapState, Integer> map = counters.getKeys().stream()
				.collect(Collectors.toMap(Function.identity(), counters::getValue));
		builder.append(JsonUtils.serializeToJSON(map));
		builder.append(",");
	}

	public MethodBasedTreeMapNode getTreemap() {
		return treemap;
	}

	public CounterSet<ETestGapState> getStateCounter() {
		return stateCounter;
	}

	/**
	 * The primitive ratio is boxed on return, so this never returns null.
	 */
	public Double getRatio() {
		return ratio;
	}

	public List<String> getUsedPartitions() {
		return usedPartitions;
	}

	public Collection<PublicProjectId> getUsedCrossAnnotationProjects() {
		return usedCrossAnnotationProjects;
	}
}
