// Stand-in for the host engine's org.solmerio.engine.index.project.ProjectConnectorStatusIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.project;

/** Stand-in for the engine's ProjectConnectorStatusIndex. */
public class ProjectConnectorStatusIndex {
}
