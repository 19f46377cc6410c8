// Stand-in for the host engine's org.solmerio.engine.index.option.DataPrivacyOption (not part of this program): only the members this program calls.
package org.solmerio.engine.index.option;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/** The server option on the privacy of user data. */
public class DataPrivacyOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** The name of the option. */
	public static final String OPTION_NAME = "data-privacy";

	/** Whether users without the permission to see all user data see only their own commits in the repository log. */
	public boolean limitDevelopersLogToOwnCommits = false;

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		return null;
	}

	/** Returns the option stored in the global storage system, or the default option if none is stored. */
	public static DataPrivacyOption getDataPrivacyOption(SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException {
		DataPrivacyOption option = ServerOptionRegistry.getInstance().getServerOption(OPTION_NAME,
				DataPrivacyOption.class, globalStorageSystem.openGlobalIndex(ServerOptionIndex.class));
		if (option == null) {
			return new DataPrivacyOption();
		}
		return option;
	}
}
