// Stand-in for the host engine's org.solmerio.engine.service.shared.data.TokenElementChurnInfo (not part of this program): only the members this program calls.
package org.solmerio.engine.service.shared.data;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.engine.index.shared.ERepositoryChangeType;

/** How a file (token element) was changed: its uniform path and the kind of change. Ordered by path. */
public class TokenElementChurnInfo implements Comparable<TokenElementChurnInfo>, Serializable {

	private static final long serialVersionUID = 1L;

	/** The uniform path of the file. */
	private final String uniformPath;

	/** The kind of change. */
	private final ERepositoryChangeType changeType;

	/** Constructor. */
	public TokenElementChurnInfo(String uniformPath, ERepositoryChangeType changeType) {
		this.uniformPath = uniformPath;
		this.changeType = changeType;
	}

	/** Returns the uniform path of the file. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the kind of change. */
	public ERepositoryChangeType getChangeType() {
		return changeType;
	}

	@Override
	public int compareTo(TokenElementChurnInfo other) {
		int result = uniformPath.compareTo(other.uniformPath);
		if (result != 0) {
			return result;
		}
		return changeType.compareTo(other.changeType);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof TokenElementChurnInfo && compareTo((TokenElementChurnInfo) other) == 0;
	}

	@Override
	public int hashCode() {
		return Objects.hash(uniformPath, changeType);
	}
}
