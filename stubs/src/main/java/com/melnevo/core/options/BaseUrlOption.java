// Stand-in for the host engine's com.melnevo.core.options.BaseUrlOption (not part of this program): only the members this program calls.
package com.melnevo.core.options;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/** The server option that holds the URL under which users reach the server (used in links and web hooks). */
public class BaseUrlOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** The name of the option. */
	public static final String OPTION_NAME = "server.baseurl";

	/** The base URL, or null if it is not configured. */
	public String baseUrl;

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		return null;
	}

	/** Returns the configured base URL, or null if none is configured. */
	public static String getBaseUrl(ServerOptionIndex serverOptionIndex) throws StorageException {
		BaseUrlOption option = ServerOptionRegistry.getInstance().getServerOption(OPTION_NAME, BaseUrlOption.class,
				serverOptionIndex);
		if (option == null) {
			return null;
		}
		return option.baseUrl;
	}

	/** Returns the configured base URL from the option index of the storage system, or null if none is configured. */
	public static String getBaseUrl(SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		return getBaseUrl(globalStorageSystem.openGlobalIndex(ServerOptionIndex.class));
	}
}
