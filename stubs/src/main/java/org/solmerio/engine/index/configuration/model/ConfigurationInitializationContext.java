// Stand-in for the host engine's org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.model;

import org.solmerio.engine.persistence.store.StorageException;

import java.util.Optional;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.accounts.IExternalCredentialsProvider;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;

/** What connectors and configurations may use while they are initialized for a project. */
public class ConfigurationInitializationContext {

	/** Why the configuration is initialized. */
	public enum EInitializationReason {

		/** A project is created or changed. */
		PROJECT_CREATION,

		/** A backup is imported. */
		BACKUP,

		/** Anything else (such as validation). */
		OTHER
	}

	/** The index layer. */
	private final IndexLayer indexLayer;

	/** The global storage system. */
	private final GlobalStorageSystem globalStorageSystem;

	/** Provides the accounts. */
	private final IExternalCredentialsProvider externalCredentialsProvider;

	/** The project, {@code null} if there is none yet. */
	private final InternalProjectId projectId;

	/** The user who changes the configuration, if known. */
	private final Optional<String> username;

	/** Why the configuration is initialized. */
	private final EInitializationReason reason;

	/** Creates the context. */
	public ConfigurationInitializationContext(IndexLayer indexLayer, GlobalStorageSystem globalStorageSystem,
			IExternalCredentialsProvider externalCredentialsProvider, InternalProjectId projectId,
			Optional<String> username, EInitializationReason reason) {
		this.indexLayer = indexLayer;
		this.globalStorageSystem = globalStorageSystem;
		this.externalCredentialsProvider = externalCredentialsProvider;
		this.projectId = projectId;
		this.username = username;
		this.reason = reason;
	}

	/** Returns the index layer. */
	public IndexLayer getIndexLayer() {
		return indexLayer;
	}

	/** Returns the global storage system. */
	public GlobalStorageSystem getGlobalStorageSystem() throws StorageException {
		return globalStorageSystem;
	}

	/** Returns the provider of the accounts. */
	public IExternalCredentialsProvider getExternalCredentialsProvider() {
		return externalCredentialsProvider;
	}

	/** Returns the project, {@code null} if there is none yet. */
	public InternalProjectId getProjectId() {
		return projectId;
	}

	/** Returns the user who changes the configuration, if known. */
	public Optional<String> getUsername() {
		return username;
	}

	/** Returns why the configuration is initialized. */
	public EInitializationReason getReason() {
		return reason;
	}
}
