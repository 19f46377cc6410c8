/*
 * Configures the plain file-system connector on top of the shared file-system base. It names the
 * change retriever and content updater blocks, and gives each repository its own cache index,
 * repositoryIdentifier + "-fs-cache". createIndexes creates that index, and setCommonParameters
 * points the trigger's "fs-cache" reference at it.
 */
package com.melnevo.index.repository.filesystem;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.repository.filesystem.FileSystemCacheIndex;

/** Repository connector descriptor for file-system repositories. */
public class FileSystemRepositoryConnectorDescriptor extends FileSystemRepositoryConnectorDescriptorBase {

	/** Constructor. */
	public FileSystemRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.FILE_SYSTEM);
		autoExpose();
	}

	@Override
	protected String getChangeRetrieverBlockName() {
		return FileSystemChangeRetriever.class.getName();
	}

	@Override
	protected String getContentUpdaterBlockName() {
		return FileSystemContentUpdater.class.getName();
	}

	@Override
	protected void setCommonParameters(TriggerBuilder trigger, ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		super.setCommonParameters(trigger, proxy);
		// The new name must equal the one createIndexes uses, or the trigger would refer to an
		// index that was never created.
		trigger.renameIndex("fs-cache", repositoryIdentifier + "-fs-cache");
	}

	/** {@inheritDoc} */
	@Override
	protected void createIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		super.createIndexes(proxy);
		proxy.createProjectIndex(FileSystemCacheIndex.class, repositoryIdentifier + "-fs-cache");
	}
}
