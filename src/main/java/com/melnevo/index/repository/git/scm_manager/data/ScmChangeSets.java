package com.melnevo.index.repository.git.scm_manager.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * ScmManager model object holding all the ChangeSets in a scm-manager web-hook
 * response.
 */
public class ScmChangeSets {

	/**
	 * ScmManager model object holding all the ChangeSets.
	 */
	public static class ChangeSets {
		@JsonProperty("changesets")
		private ChangeSet[] changeSets;

		/** Returns all branches from all the ChangeSets. */
		public List<String> getBranches() {
			// Branches named by several changesets appear once; the first occurrence keeps its
			// position. A missing changesets array makes this throw a NullPointerException.
			return Arrays.stream(changeSets).flatMap(set -> set.getBranches().stream()).distinct()
					.collect(Collectors.toList());
		}
	}

	/**
	 * ScmManager model object holding a ChangeSet of a scm-manager web-hook
	 * response.
	 */
	private static class ChangeSet {
		@JsonProperty("branches")
		private String[] branches;

		public List<String> getBranches() {
			// Returns a fixed-size view backed by the parsed array; add or remove throws.
			return Arrays.asList(branches);
		}
	}
}
