// Stand-in for the host engine's org.solmerio.engine.index.option.ShadowModeOption (not part of this program): only the members this program calls.
package org.solmerio.engine.index.option;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The server option that puts the server into shadow mode (e.g. after a backup import on a test instance): it then
 * sends nothing to outside systems.
 */
public class ShadowModeOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** The name of the option. */
	public static final String OPTION_NAME = "ts.shadow-mode";

	/** Whether shadow mode is enabled. */
	public boolean enabled = false;

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		return null;
	}

	/** Returns whether the server runs in shadow mode (it then reports nothing to outside systems). */
	public static boolean isShadowModeEnabled(ServerOptionIndex serverOptionIndex) throws StorageException {
		ShadowModeOption option = ServerOptionRegistry.getInstance().getServerOption(OPTION_NAME,
				ShadowModeOption.class, serverOptionIndex);
		return option != null && option.enabled;
	}

	/** Returns whether shadow mode is enabled in the server options of the storage system. */
	public static boolean isShadowModeEnabled(SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		ShadowModeOption option = ServerOptionRegistry.getInstance().getServerOption(OPTION_NAME,
				ShadowModeOption.class, globalStorageSystem.openGlobalIndex(ServerOptionIndex.class));
		return option != null && option.enabled;
	}
}
