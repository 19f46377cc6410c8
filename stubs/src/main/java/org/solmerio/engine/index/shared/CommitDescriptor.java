// Stand-in for the host engine's org.solmerio.engine.index.shared.CommitDescriptor (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.Objects;

/** Identifies a commit by the name of its branch and its timestamp. */
public class CommitDescriptor implements Serializable, Comparable<CommitDescriptor> {

	private static final long serialVersionUID = 1L;

	/** Separates the branch name and the timestamp in the byte keys. */
	public static final byte[] SEPARATOR = { 0 };

	/** Orders commits by timestamp, then by branch name. */
	public static final Comparator<CommitDescriptor> BY_TIMESTAMP_COMPARATOR = Comparator
			.comparingLong(CommitDescriptor::getTimestamp).thenComparing(CommitDescriptor::getBranchName);

	/** The timestamp that stands for the latest commit (head) of a branch. */
	private static final long HEAD_TIMESTAMP = Long.MAX_VALUE;

	/** The branch name. */
	private final String branchName;

	/** The timestamp in milliseconds. */
	private final long timestamp;

	/** Creates the descriptor. */
	public CommitDescriptor(String branchName, long timestamp) {
		this.branchName = branchName;
		this.timestamp = timestamp;
	}

	/** Copy constructor. */
	public CommitDescriptor(CommitDescriptor other) {
		this(other.branchName, other.timestamp);
	}

	/** Returns the descriptor of the latest commit (head) of the branch. */
	public static CommitDescriptor latestOnBranch(String branchName) {
		return new CommitDescriptor(branchName, HEAD_TIMESTAMP);
	}

	/** Returns the branch name. */
	public String getBranchName() {
		return branchName;
	}

	/** Returns the timestamp. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Returns the form of the commit in service calls: {@code branch:timestamp}. */
	public String toServiceCallFormat() {
		return branchName + ":" + timestamp;
	}

	/** Returns the commit on the same branch one millisecond earlier. */
	public CommitDescriptor cloneWithDecrementedTimestamp() {
		return new CommitDescriptor(branchName, timestamp - 1);
	}

	/** Returns whether this stands for the latest commit of the branch. */
	public boolean isHeadCommit() {
		return timestamp == HEAD_TIMESTAMP;
	}

	/** Returns the later of the two commits (by {@link #BY_TIMESTAMP_COMPARATOR}). */
	public static CommitDescriptor max(CommitDescriptor first, CommitDescriptor second) {
		return BY_TIMESTAMP_COMPARATOR.compare(first, second) >= 0 ? first : second;
	}

	/** Returns the key made of branch name, {@link #SEPARATOR} and timestamp; it sorts by branch, then time. */
	public byte[] toBranchTimestampKey() {
		byte[] branch = branchName.getBytes(StandardCharsets.UTF_8);
		return ByteBuffer.allocate(branch.length + SEPARATOR.length + Long.BYTES).put(branch).put(SEPARATOR)
				.putLong(timestamp).array();
	}

	/** Returns the key made of branch name, {@link #SEPARATOR} and timestamp (the same as {@link #toBranchTimestampKey()}). */
	public byte[] toBranchTimestampKeyWithSeparator() {
		return toBranchTimestampKey();
	}

	/** Parses a key made by {@link #toBranchTimestampKeyWithSeparator()}. */
	public static CommitDescriptor fromBranchTimestampKeyWithSeparator(byte[] key) {
		return fromBranchTimestampKey(key);
	}

	/** Returns the key made of timestamp, {@link #SEPARATOR} and branch name; it sorts by time, then branch. */
	public byte[] toTimestampBranchKey() {
		byte[] branch = branchName.getBytes(StandardCharsets.UTF_8);
		return ByteBuffer.allocate(Long.BYTES + SEPARATOR.length + branch.length).putLong(timestamp).put(SEPARATOR)
				.put(branch).array();
	}

	/** Parses a key made by {@link #toBranchTimestampKey()}. */
	public static CommitDescriptor fromBranchTimestampKey(byte[] key) {
		int branchLength = key.length - Long.BYTES - SEPARATOR.length;
		String branch = new String(key, 0, branchLength, StandardCharsets.UTF_8);
		return new CommitDescriptor(branch, ByteBuffer.wrap(key, key.length - Long.BYTES, Long.BYTES).getLong());
	}

	/** Parses a key made by {@link #toTimestampBranchKey()}. */
	public static CommitDescriptor fromTimestampBranchKey(byte[] key) {
		long timestamp = ByteBuffer.wrap(key, 0, Long.BYTES).getLong();
		int branchStart = Long.BYTES + SEPARATOR.length;
		return new CommitDescriptor(new String(key, branchStart, key.length - branchStart, StandardCharsets.UTF_8),
				timestamp);
	}

	/** Parses the {@link #toString()} form {@code branch:timestamp}. */
	public static CommitDescriptor fromStringRepresentation(String representation) {
		int colon = representation.lastIndexOf(':');
		if (colon < 0) {
			throw new IllegalArgumentException("Not a commit representation: " + representation);
		}
		return new CommitDescriptor(representation.substring(0, colon),
				Long.parseLong(representation.substring(colon + 1)));
	}

	@Override
	public int compareTo(CommitDescriptor other) {
		return BY_TIMESTAMP_COMPARATOR.compare(this, other);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof CommitDescriptor)) {
			return false;
		}
		CommitDescriptor commit = (CommitDescriptor) other;
		return timestamp == commit.timestamp && Objects.equals(branchName, commit.branchName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(branchName, timestamp);
	}

	/** Returns the JSON form: an object with the branch name and the timestamp. */
	public String toJson() {
		ObjectNode node = JsonNodeFactory.instance.objectNode();
		node.put("branchName", branchName);
		node.put("timestamp", timestamp);
		return node.toString();
	}

	/** Returns {@code branch:timestamp}. */
	@Override
	public String toString() {
		return branchName + ":" + timestamp;
	}
}
