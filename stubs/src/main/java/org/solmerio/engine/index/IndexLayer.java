// Stand-in for the host engine's org.solmerio.engine.index.IndexLayer (not part of this program): only the members this program calls.
package org.solmerio.engine.index;

import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.core.CommitResolver;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Access to all indexes of the instance: the global storage system (named {@value #GLOBAL_STORAGE_SYSTEM_NAME}) and
 * one storage system per project, named after the project's internal id.
 */
public class IndexLayer {

	/** The name of the global storage system. */
	public static final String GLOBAL_STORAGE_SYSTEM_NAME = "global";

	/** Provides the raw storage systems. */
	private final IStorageSystemProvider storageSystemProvider;

	/** Provides the caches of the storage systems. */
	private final StorageCacheProvider storageCacheProvider;

	/** Passes messages between the parts of the instance. */
	private final IMessageBroker messageBroker;

	/** Creates the index layer on the storage. */
	public IndexLayer(IStorageSystemProvider storageSystemProvider, StorageCacheProvider storageCacheProvider,
			IMessageBroker messageBroker) {
		this.storageSystemProvider = storageSystemProvider;
		this.storageCacheProvider = storageCacheProvider;
		this.messageBroker = messageBroker;
	}

	/** Returns the provider of the raw storage systems. */
	public IStorageSystemProvider getRawStorageSystemProvider() {
		return storageSystemProvider;
	}

	/** Returns the provider of the storage caches. */
	public StorageCacheProvider getStorageCacheProvider() {
		return storageCacheProvider;
	}

	/** Returns the cache of the storage system of the name. */
	public StorageCacheProvider.StorageSystemCacheProvider getStorageSystemCacheProvider(String storageSystemName) {
		return storageCacheProvider.getCacheProvider(storageSystemName);
	}

	/** Returns the message broker. */
	public IMessageBroker getMessageBroker() {
		return messageBroker;
	}

	/** Opens the global storage system. */
	public GlobalStorageSystem openGlobalStorageSystem() throws StorageException {
		return new GlobalStorageSystem(storageSystemProvider.openStorageSystem(GLOBAL_STORAGE_SYSTEM_NAME),
				getStorageSystemCacheProvider(GLOBAL_STORAGE_SYSTEM_NAME));
	}

	/** Adds the entries of the schema to the schema of the global storage system. */
	public void saveGlobalIndexSchema(IndexSchema schema) throws StorageException {
		openGlobalStorageSystem().addSchema(schema);
	}

	/** Opens the global index of the class. */
	public <T> T openGlobalIndex(Class<T> indexClass) throws StorageException {
		return openGlobalStorageSystem().openGlobalIndex(indexClass);
	}

	/** Opens the meta index of the global storage system. */
	public MetaIndex openMetaIndex() throws StorageException {
		return openGlobalIndex(MetaIndex.class);
	}

	/** Opens the index of all projects. */
	public ProjectIndex openProjectIndex() throws StorageException {
		return openGlobalIndex(ProjectIndex.class);
	}

	/** Opens the index of the analysis profiles. */
	public AnalysisProfileIndex openAnalysisProfileIndex() throws StorageException {
		return openGlobalIndex(AnalysisProfileIndex.class);
	}

	/** Returns the internal id of the project; fails if there is no such project. */
	public InternalProjectId resolveToInternalProjectId(IProjectId projectId) throws StorageException {
		if (projectId instanceof InternalProjectId) {
			return (InternalProjectId) projectId;
		}
		return openProjectIndex().resolveToInternalId(new PublicProjectId(projectId.asText()));
	}

	/** Returns the info of the project; fails if there is no such project. */
	public ProjectInfo resolveProject(IProjectId projectId) throws StorageException {
		InternalProjectId internalId = resolveToInternalProjectId(projectId);
		return openProjectIndex().getProjectWithoutPublicIdResolution(internalId)
				.orElseThrow(() -> new StorageException("Project not found: " + internalId));
	}

	/** Returns the primary public id of the project; fails if there is no such project. */
	public PublicProjectId resolveToPrimaryPublicProjectId(InternalProjectId internalId) throws StorageException {
		return openProjectIndex().getProjectWithoutPublicIdResolution(internalId)
				.orElseThrow(() -> new StorageException("Project not found: " + internalId)).getPrimaryPublicId();
	}

	/** Opens the storage system of the project, without commit resolution. */
	public SchemaAwareStorageSystem openRawProjectStorageSystem(IProjectId projectId) throws StorageException {
		String name = resolveToInternalProjectId(projectId).asText();
		return new SchemaAwareStorageSystem(storageSystemProvider.openStorageSystem(name),
				getStorageSystemCacheProvider(name));
	}

	/** Opens the raw storage system of the given name (e.g. a project's internal id). */
	public IStorageSystem openRawStorageSystem(String storageSystemName) throws StorageException {
		return storageSystemProvider.openStorageSystem(storageSystemName);
	}

	/** Opens the storage system of the project with the given internal id. */
	public CommitResolvingStorageSystem openProjectStorageSystem(String internalProjectId) throws StorageException {
		return openProjectStorageSystem(new InternalProjectId(internalProjectId));
	}

	/** Opens the storage system of the project. */
	public CommitResolvingStorageSystem openProjectStorageSystem(IProjectId projectId) throws StorageException {
		InternalProjectId internalId = resolveToInternalProjectId(projectId);
		return new CommitResolvingStorageSystem(storageSystemProvider.openStorageSystem(internalId.asText()),
				getStorageSystemCacheProvider(internalId.asText()), new CommitResolver(), false);
	}

	/** Opens the storage system of the project. */
	public CommitResolvingStorageSystem openProjectStorageSystem(ProjectInfo projectInfo) throws StorageException {
		return openProjectStorageSystem(projectInfo.getInternalId());
	}

	/** Opens the index of the project, in the version the history access option gives. */
	public <T> T openProjectIndex(IProjectId projectId, Class<T> indexClass, HistoryAccessOption historyAccessOption)
			throws StorageException {
		return openProjectStorageSystem(projectId).openProjectIndex(indexClass, historyAccessOption);
	}

	/** Opens the unversioned index of the project. */
	public <T> T openNonHistorizedProjectIndex(Class<T> indexClass, IProjectId projectId) throws StorageException {
		return openProjectIndex(projectId, indexClass, null);
	}

	/** Opens the unversioned index of the project. */
	public <T> T openNonHistorizedProjectIndex(Class<T> indexClass, ProjectInfo projectInfo) throws StorageException {
		return openNonHistorizedProjectIndex(indexClass, projectInfo.getInternalId());
	}
}
