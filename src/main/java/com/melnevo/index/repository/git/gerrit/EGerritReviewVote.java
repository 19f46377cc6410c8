package com.melnevo.index.repository.git.gerrit;

/** The votes Melnevo gives on a Gerrit review label. */
public enum EGerritReviewVote {

	/** The change looks good (+1). */
	RECOMMEND("+1"),

	/** No vote (0), e.g. when voting is disabled. */
	NO_SCORE("0"),

	/** The change should not be submitted as is (-1). */
	DISLIKE("-1");

	/** The value of the label as sent to Gerrit. */
	private final String label;

	EGerritReviewVote(String label) {
		// The labels are kept as signed strings, so "+1" reaches Gerrit with its plus sign.
		this.label = label;
	}

	/** Returns the value of the label as sent to Gerrit. */
	public String getLabel() {
		return label;
	}
}
