/*
 * Holds a Git private key as a multiline option in the GIT option category. The key is serialized
 * under "privateKey" and starts as an empty string.
 */
package com.melnevo.index.repository.git;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.MultilineOption;
import org.solmerio.engine.index.option.OptionCategory;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;

/**
 * The ordering hint of 2000 fixes where this option appears among the other GIT options.
 */
@OptionCategory(category = EOptionCategory.GIT, orderingHint = 2000)
public class GitPrivateKeyOption implements IOption {

	/** Generated Serial Version UID */
	private static final long serialVersionUID = 1;
	
	/** Name of the option */
	public static final String OPTION_NAME = "git.privatekey";

	/** Description of the option */
	public static final String OPTION_DESCRIPTION = "Git Private Key";

	/** Private key */
	@JsonProperty("privateKey")
	@MultilineOption
	@OptionFieldDescription(description = "The private key used to connect to the Git server")
	public String privateKey = "";

	/** {@inheritDoc} */
	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		// Performs no checks and returns null for every key value and configuration.
		return null;
	}

}
