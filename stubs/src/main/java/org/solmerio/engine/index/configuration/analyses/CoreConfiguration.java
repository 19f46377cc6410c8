// Stand-in for the host engine's org.solmerio.engine.index.configuration.analyses.CoreConfiguration (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.analyses;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.core.path_lookup.PathLookupIndex;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;

/**
 * The engine's core configuration: the indexes every project has (content, element history, path lookup, findings and
 * findings schema). The program's core configuration requires it.
 */
public class CoreConfiguration extends AnalysisConfigurationBase {

	@Override
	public boolean isCoreConfiguration() {
		return true;
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createProjectIndex(TokenElementIndex.class, "content");
		proxy.createProjectIndex(ElementHistoryIndex.class);
		proxy.createProjectIndex(PathLookupIndex.class);
		proxy.createProjectIndex(FindingsIndex.class);
		proxy.createProjectIndex(FindingsSchemaIndex.class);
	}
}
