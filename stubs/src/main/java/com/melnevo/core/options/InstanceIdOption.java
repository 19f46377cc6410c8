// Stand-in for the host engine's com.melnevo.core.options.InstanceIdOption (not part of this program): only the members this program calls.
package com.melnevo.core.options;

import java.util.UUID;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.store.StorageException;

/** The server option that holds the id of this server instance (created at random the first time it is asked for). */
public class InstanceIdOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** The name of the option. */
	public static final String OPTION_NAME = "server.instance-id";

	/** The id of the instance. */
	public String id;

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		return null;
	}

	/** Returns the id of the instance, creating and storing one if there is none yet. */
	public static synchronized String getId(ServerOptionIndex serverOptionIndex) throws StorageException {
		ServerOptionRegistry registry = ServerOptionRegistry.getInstance();
		InstanceIdOption option = registry.getServerOption(OPTION_NAME, InstanceIdOption.class, serverOptionIndex);
		if (option == null || option.id == null) {
			option = new InstanceIdOption();
			option.id = UUID.randomUUID().toString();
			registry.putOption("server", OPTION_NAME, null, option, serverOptionIndex);
		}
		return option.id;
	}
}
