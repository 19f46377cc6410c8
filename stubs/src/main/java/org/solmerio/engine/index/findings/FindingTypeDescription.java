// Stand-in for the host engine's org.solmerio.engine.index.findings.FindingTypeDescription (not part of this program): only the members this program calls.
package org.solmerio.engine.index.findings;

import java.io.Serializable;

import eu.cqse.check.framework.core.EFindingEnablement;

import org.solmerio.engine.index.configuration.model.EAnalysisTool;

/** The description of a finding type of the findings schema: its id, name, tool and enablement. */
public class FindingTypeDescription implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The id of the finding type. */
	private final String typeId;

	/** The name of the finding type. */
	private final String name;

	/** The tool that reports findings of the type. */
	private final EAnalysisTool tool;

	/** The enablement of the type: off, or the assessment of its findings (auto: their own). */
	private final EFindingEnablement enablement;

	/** Creates the description. */
	public FindingTypeDescription(String typeId, String name, EAnalysisTool tool, EFindingEnablement enablement) {
		this.typeId = typeId;
		this.name = name;
		this.tool = tool;
		this.enablement = enablement;
	}

	/** Returns the id of the finding type. */
	public String getTypeId() {
		return typeId;
	}

	/** Returns the name of the finding type. */
	public String getName() {
		return name;
	}

	/** Returns the tool that reports findings of the type. */
	public EAnalysisTool getTool() {
		return tool;
	}

	/** Returns whether findings of the type are enabled. */
	public boolean isEnabled() {
		return enablement != EFindingEnablement.OFF;
	}

	/** Returns the enablement of the type. */
	public EFindingEnablement getEnablement() {
		return enablement;
	}
}
