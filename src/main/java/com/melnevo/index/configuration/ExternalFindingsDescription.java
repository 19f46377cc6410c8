package com.melnevo.index.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

import eu.cqse.check.framework.core.EFindingEnablement;

import java.io.Serializable;

/** Describes a kind of finding that an external analysis tool uploads: type id, name, description and enablement. */
public class ExternalFindingsDescription implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The id of the finding type, as in uploaded reports. */
	@JsonProperty("typeId")
	private String typeId;

	/** The name shown to users. */
	@JsonProperty("name")
	private String name;

	/** The description. */
	@JsonProperty("description")
	private String description;

	/** The enablement. */
	@JsonProperty("enablement")
	private EFindingEnablement enablement = EFindingEnablement.YELLOW;

	/** Returns the id of the finding type. */
	public String getTypeId() {
		// Descriptions with the same type id replace each other in
		// ExternalAnalysisToolMessageManager, so the last one wins.
		return typeId;
	}

	/** Returns the name shown to users. */
	public String getName() {
		return name;
	}

	/** Returns the description. */
	public String getDescription() {
		return description;
	}

	/** Returns the enablement. */
	public EFindingEnablement getEnablement() {
		// Yellow unless the JSON sets an enablement, because Jackson keeps the field initializer
		// when the property is absent.
		return enablement;
	}
}
