package com.melnevo.index.testgap.assessment;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.MethodLocation;

import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * A collection of {@link AssessedMethodData}.
 */
public class AssessedTgaData {

	private final List<AssessedMethodData> methods;

	/** Constructor */
	public AssessedTgaData(List<AssessedMethodData> methods) {
		this.methods = methods;
	}

	/** Returns the methods in this collection. */
	public List<AssessedMethodData> getMethods() {
		return methods;
	}

	/**
	 * Returns the methods in this collection. If {@code excludeUnchangedMethods} is set to {@code true} unchanged
	 * methods will be filtered out or, when {@code isExecutionOnly} is set, only unchanged executed methods are kept.
	 */
	public List<AssessedMethodData> getFilteredMethods(boolean excludeUnchangedMethods, boolean isExecutionOnly) {
		if (excludeUnchangedMethods) {
			if (isExecutionOnly) {
				// In execution-only mode, only methods assessed as unchanged but executed are
				// kept.
				return CollectionUtils.filter(methods, method -> method.getAssessment() == ETgaAssessment.UNCHANGED_EXECUTED);
			} else {
				// Otherwise every method whose test gap state is not UNCHANGED is kept.
				return CollectionUtils.filter(methods, method -> method.getAssessment().testGapState != ETestGapState.UNCHANGED);
			}
		}
		// With no filtering, the stored list itself is returned, not a copy.
		return methods;
	}

	@Override
	public String toString() {
		return "AssessedTestGapData [" + methods + "]";
	}

	/** Methods assessed for test gaps. */
	public static class AssessedMethodData {

		/** Sorts {@link AssessedMethodData} based on their {@link MethodLocation#getUniformPath} */
		public static final Comparator<AssessedMethodData> UNIFORM_PATH_COMPARATOR =
				Comparator.comparing(method -> method.getLocation().getUniformPath());
		/** Sorts {@link AssessedMethodData} based on their {@link AssessedMethodData#getMethodName()} */
		public static final Comparator<AssessedMethodData> METHOD_NAME_COMPARATOR =
				Comparator.comparing(AssessedMethodData::getMethodName);
		private final MethodLocation location;
		private final ETgaAssessment assessment;
		private final String methodName;
		private final long lastChangeTimestamp;
		private final long lastTestTimestamp;
		private final ETestGapState state;
		private final MelnevoIssueId lastChangedInIssueId;

		/** Constructor used for testing. */
		@VisibleForTesting
		public AssessedMethodData(ETestGapState state) {
			// Location, assessment, name and issue are null here. Callers that sort by path or
			// name, or filter by assessment, would fail on such instances.
			this(null, null, state, null, 0, null, -1);
		}

		/** Constructor. */
		public AssessedMethodData(MethodLocation location, ETgaAssessment assessment, ETestGapState state,
								  String methodName, long lastChangeTimestamp, MelnevoIssueId lastChangedInIssueId,
								  long lastTestTimestamp) {
			this.location = location;
			this.assessment = assessment;
			this.state = state;
			this.methodName = methodName;
			this.lastChangeTimestamp = lastChangeTimestamp;
			this.lastChangedInIssueId = lastChangedInIssueId;
			this.lastTestTimestamp = lastTestTimestamp;
		}

		/** Returns the timestamp for the commit the method was last changed in. */
		public long getLastChangeTimestamp() {
			return lastChangeTimestamp;
		}

		/** Returns the timestamp for the commit the method was last executed in. */
		public long getLastTestTimestamp() {
			return lastTestTimestamp;
		}

		/** Returns the location of the method. */
		public MethodLocation getLocation() {
			return location;
		}

		/** Returns the assessment for this method. */
		public ETgaAssessment getAssessment() {
			return assessment;
		}

		/** Returns the test gap state of this method. */
		public ETestGapState getTestGapState() {
			return state;
		}

		/** Returns the method's name. */
		public String getMethodName() {
			return methodName;
		}

		/** Returns the ID of the issue the method was last changed in. */
		public MelnevoIssueId getLastChangedInIssueId() {
			return lastChangedInIssueId;
		}

		@Override
		public String toString() {
			// The assessment is printed under the label "state", and the separate test gap state
			// and last test timestamp are not printed.
			return "AssessedMethodData [location=" + location + ", state=" + assessment + ", methodName=" + methodName
					+ ", lastChangeTimestamp=" + lastChangeTimestamp + ", lastChangedInIssueId=" + lastChangedInIssueId
					+ "]";
		}

	}

}
