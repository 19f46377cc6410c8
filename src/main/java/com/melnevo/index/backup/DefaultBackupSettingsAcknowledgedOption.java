package com.melnevo.index.backup;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.OptionCategory;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/** An system wide option to indicate that the default backup settings of location and period were acknowledged. */
@OptionCategory(category = EOptionCategory.BACKUP)
public class DefaultBackupSettingsAcknowledgedOption implements IOption {

	/** Serialization version. */
	private static final long serialVersionUID = 1L;

	/** Name of the option. */
	public static final String OPTION_NAME = "acknowledge-backup-settings";

	/** Default auto backup settings acknowledged option property name. */
	@JsonProperty(value = "acknowledged")
	@OptionFieldDescription(description = "")
	public boolean acknowledged = false;

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration)
			throws StorageException {
		// A single flag has no invalid state, so validation always passes.
		return null;
	}

	/** Reads whether the user acknowledged the default backup settings. */
	public static boolean areBackupSettingsAcknowledged(SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException {
		ServerOptionIndex serverOptionIndex = IndexUtils.openServerOptionIndex(globalStorageSystem);
		// The acknowledged flag is read from the stored server option, whose default is false
		// until the user acknowledges the settings.
		return ServerOptionRegistry.getInstance()
				.getServerOption(OPTION_NAME, DefaultBackupSettingsAcknowledgedOption.class, serverOptionIndex).acknowledged;
	}

}
