package com.melnevo.index.sap;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.OptionCategory;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;

/** Option that configures which SAP system is used by the Melnevo SAP connector */
@OptionCategory(category = EOptionCategory.SAP, orderingHint = 500)
public class SAPSystemOption implements IOption {

	/**
	 * Fixed serialization version; changing it makes previously serialized instances of this
	 * option unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/** The option name. */
	public static final String OPTION_NAME = "sap.system";

	/** The option description. */
	public static final String OPTION_DESCRIPTION = "SAP System Connection";

	/**
	 * The ID of the SAP system.
	 */
	@JsonProperty("sapSystemId")
	@OptionFieldDescription(description = "The ID of the SAP system")
	public String sapSystemId = null;

	/**
	 * Performs no checks against the storage info or instance configuration.
	 */
	@Override
	public String validate(IStorageInfo pStorageInfo, InstanceConfiguration pInstanceConfiguration) {
		// Returning null reports the option as valid; no value of sapSystemId, including null, is
		// rejected here.
		return null;
	}

}
