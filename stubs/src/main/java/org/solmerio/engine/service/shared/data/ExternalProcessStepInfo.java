// Stand-in for the host engine's org.solmerio.engine.service.shared.data.ExternalProcessStepInfo (not part of this program): only the members this program calls.
package org.solmerio.engine.service.shared.data;

import java.io.Serializable;

import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Information about a step of a process (a non-code artifact): a description, a count, an assessment and a time. */
public class ExternalProcessStepInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The description. */
	private final String description;

	/** The count, may be {@code null}. */
	private final Integer count;

	/** The assessment, may be {@code null}. */
	private final Assessment assessment;

	/** The time, may be {@code null}. */
	private final Double time;

	/** Creates the info. */
	public ExternalProcessStepInfo(String description, Integer count, Assessment assessment, Double time) {
		this.description = description;
		this.count = count;
		this.assessment = assessment;
		this.time = time;
	}

	/** Returns whether the uniform path is that of a process artifact (a non-code path). */
	public static boolean isProcessArtifactPath(String uniformPath) {
		return uniformPath.startsWith(UniformPath.EType.NON_CODE.getPrefix());
	}

	/** Returns the description, may be {@code null}. */
	public String getDescription() {
		return description;
	}

	/** Returns the count, 0 if none was given. */
	public int getCountOrDefault() {
		if (count == null) {
			return 0;
		}
		return count;
	}

	/** Returns the time, may be {@code null}. */
	public Double getTime() {
		return time;
	}

	/** Returns the assessment, may be {@code null}. */
	public Assessment getAssessment() {
		return assessment;
	}
}
