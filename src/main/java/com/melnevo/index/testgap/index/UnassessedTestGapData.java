/*
 * Holds the per-method results that the data retrievers produce before assessment: a mutable list
 * of immutable UnassessedMethodData records. Each record carries a location, creation, last-change
 * and last-test timestamps, a cross-annotation flag, a method name and an optional issue id.
 * Retrievers fill the list through addMethod or the list constructor. Records are changed only
 * through the with methods, which return new records, so fixing a value means building a new
 * container, as IssueDataRetriever does.
 */
package com.melnevo.index.testgap.index;

import com.melnevo.index.testgap.MethodLocation;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;

public class UnassessedTestGapData {

	/**
	 * Value stored as last test timestamp for methods with no test; DataRetrieverUtils uses the
	 * same -1 literal.
	 */
	public static final int UNTESTED_TIMESTAMP = -1;

	private final List<UnassessedMethodData> methods = new ArrayList<>();

	/** Constructor */
	public UnassessedTestGapData(List<UnassessedMethodData> unassendMethods) {
		// The elements are added into this object's own list, so later changes to the passed list
		// do not affect it; a null list throws a NullPointerException.
		methods.addAll(unassendMethods);
	}

	/** Constructor */
	public UnassessedTestGapData() {

	}

	public void addMethod(UnassessedMethodData methodData) {
		methods.add(methodData);
	}
	
	public List<UnassessedMethodData> getMethods() {
		// Returns the internal list itself, so a caller adding or removing elements changes this
		// data.
		return methods;
	}

	@Override
	public String toString() {
		return "UnassessedTestGapData [" + methods + "]";
	}

	/**
	 * Contains a path, methodname, lastChanged information and the information whether
	 * the method is executed by cross-annotation.
	 */
	public static class UnassessedMethodData {

		private final MethodLocation location;

		private final long lastChangeTimestamp;

		/**
		 * Set to -1 when no test was found, or to Long.MAX_VALUE for methods covered in a test
		 * query.
		 */
		private final long lastTestTimestamp;

		private final long creationTimestamp;

		private final boolean isExecutedByCrossAnnotation;
		
		private final String methodName;

		// null if not set
		private final MelnevoIssueId lastChangedInIssueId;

		/** Constructor */
		public UnassessedMethodData(MethodLocation location, long creationTimestamp, long lastChangeTimestamp,
				long lastTestTimestamp, boolean isExecutedByCrossAnnotation, String methodName, MelnevoIssueId lastChangedInIssueId) {
			// The parameter order puts creationTimestamp before lastChangeTimestamp. Both are
			// long, so swapping them at a call site still compiles.
			this.location = location;
			this.lastChangeTimestamp = lastChangeTimestamp;
			this.lastTestTimestamp = lastTestTimestamp;
			this.creationTimestamp = creationTimestamp;
			this.isExecutedByCrossAnnotation = isExecutedByCrossAnnotation;
			this.methodName = methodName;
			this.lastChangedInIssueId = lastChangedInIssueId;
		}

		/**
		 * @see UnassessedMethodData#UnassessedMethodData(MethodLocation, long, long, long, boolean, String, MelnevoIssueId)
		 */
		public UnassessedMethodData(MethodLocation location, long creationTimestamp, long lastChangeTimestamp,
				long lastTestTimestamp, boolean isExecutedByCrossAnnotation, String methodName) {
			// Leaves the issue id null; in the shown code only withLastChangeInIssueId sets one.
			this(location, creationTimestamp, lastChangeTimestamp, lastTestTimestamp, isExecutedByCrossAnnotation,
					methodName, null);
		}

		public MethodLocation getLocation() {
			return location;
		}

		public long getLastChangeTimestamp() {
			return lastChangeTimestamp;
		}

		public long getLastTestTimestamp() {
			return lastTestTimestamp;
		}

		public boolean isExecutedByCrossAnnotation() {
			return isExecutedByCrossAnnotation;
		}

		public long getCreationTimestamp() {
			return creationTimestamp;
		}

		public String getMethodName() {
			return methodName;
		}

		public MelnevoIssueId getLastChangedInIssueId() {
			return lastChangedInIssueId;
		}

		/**
		 * Creates a copy of this {@link UnassessedMethodData} but with an exchanged
		 * uniform path.
		 */
		public UnassessedMethodData withUniformPath(String newUniformPath) {
			// Keeps the region and all other values; only the path of the location changes.
			return new UnassessedMethodData(new MethodLocation(newUniformPath, location.getRegion()), 
					creationTimestamp,lastChangeTimestamp, lastTestTimestamp, isExecutedByCrossAnnotation, methodName, lastChangedInIssueId);
		}

		/**
		 * Creates a copy of this {@link UnassessedMethodData} but with an exchanged
		 * lastChangeTimestamp.
		 */
		public UnassessedMethodData withLastChangeTimestamp(long lastChangeTimestamp) {
			return new UnassessedMethodData(location, creationTimestamp, lastChangeTimestamp, lastTestTimestamp, isExecutedByCrossAnnotation,
					methodName, lastChangedInIssueId);
		}

		/**
		 * Creates a copy of this {@link UnassessedMethodData} but with an exchanged
		 * lastChangeTimestamp and lastChangedInIssueId.
		 */
		public UnassessedMethodData withLastChangeInIssueId(long lastChangeTimestamp,
				MelnevoIssueId lastChangedInIssueId) {
			// IssueDataRetriever uses this to store the last change within the issues together
			// with the id of the issue it happened in.
			return new UnassessedMethodData(location, creationTimestamp, lastChangeTimestamp, lastTestTimestamp,
					isExecutedByCrossAnnotation, methodName, lastChangedInIssueId);
		}

		@Override
		public String toString() {
			return "UnassessedMethodData [location=" + location + ", methodName=" + methodName + ", lastChangeTimestamp=" + lastChangeTimestamp
					+ ", lastTestTimestamp=" + lastTestTimestamp + ", creationTimestamp=" + creationTimestamp
					+ ", isExecutedByCrossAnnotation=" + isExecutedByCrossAnnotation + ", lastChangedInIssueId="
					+ lastChangedInIssueId + "]";
		}
	}
}
