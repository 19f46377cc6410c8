// Stand-in for the host engine's eu.cqse.solmerio.engine.testgap.melnevo.SourceLocation (not part of this program): only the members this program calls.
package eu.cqse.solmerio.engine.testgap.melnevo;

import java.io.Serializable;

import org.solmerio.lib.commons.region.LineBasedRegion;

/** A region of lines in a file, used to map profiler data (e.g. of PL/SQL) to methods. */
public class SourceLocation implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The lines. */
	private final LineBasedRegion lines;

	/** The uniform path of the file. */
	private final String uniformPath;

	/** Creates the location. */
	public SourceLocation(LineBasedRegion lines, String uniformPath) {
		this.lines = lines;
		this.uniformPath = uniformPath;
	}

	@Override
	public String toString() {
		return uniformPath + ":" + lines;
	}
}
