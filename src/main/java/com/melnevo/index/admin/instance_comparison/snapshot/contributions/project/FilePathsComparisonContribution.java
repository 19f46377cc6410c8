/*
 * Maps each file path of a project to a content hash and yields one comparison value per path. The
 * value is keyed by the path and holds the hash as its text, so paths and hashes from two
 * instances line up entry by entry.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.StringInstanceComparisonValue;

import java.util.Map;
import java.util.stream.Collectors;

/**
 * Project comparison contribution for file paths and their content hashes.
 */
public class FilePathsComparisonContribution extends ProjectComparisonContributionBase {

	/** File path -> content hash. */
	private static final String CONTENT_HASH_BY_FILE_PATH_PROPERTY = "contentHashByFilePath";

	/**
	 * Keeps the map that was passed to the constructor; it is not copied.
	 */
	@JsonProperty(CONTENT_HASH_BY_FILE_PATH_PROPERTY)
	private final Map<String, String> contentHashByFilePath;

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	@JsonCreator
	public FilePathsComparisonContribution(@JsonProperty("contributor") String contributor,
			@JsonProperty(PROJECT_PROPERTY) String project,
			@JsonProperty(CONTENT_HASH_BY_FILE_PATH_PROPERTY) Map<String, String> contentHashByFilePath) {
		super(contributor, project);
		this.contentHashByFilePath = contentHashByFilePath;
	}

	@Override
	public Map<String, StringInstanceComparisonValue> getValues() {
		// The keys come from a map and are already unique, so toMap never meets a duplicate path.
		return contentHashByFilePath.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
				entry -> new StringInstanceComparisonValue(entry.getKey(), entry.getValue())));
	}

}
