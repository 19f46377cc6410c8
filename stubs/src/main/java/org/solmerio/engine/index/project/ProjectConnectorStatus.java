// Stand-in for the host engine's org.solmerio.engine.index.project.ProjectConnectorStatus (not part of this program): only the members this program calls.
package org.solmerio.engine.index.project;

/** Stand-in for the engine's ProjectConnectorStatus. */
public class ProjectConnectorStatus {

	/** EConnectorStatus of ProjectConnectorStatus. */
	public enum EConnectorStatus {
	}
}
