// Stand-in for the host engine's org.solmerio.engine.index.findings.FindingsSchema (not part of this program): only the members this program calls.
package org.solmerio.engine.index.findings;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import eu.cqse.check.framework.core.EFindingEnablement;

import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/** The finding types of a project, by type id. */
public class FindingsSchema {

	/** The finding type descriptions by type id. */
	private final Map<String, FindingTypeDescription> descriptions;

	/** Creates the schema of the descriptions (by type id). */
	public FindingsSchema(Map<String, FindingTypeDescription> descriptions) {
		this.descriptions = new TreeMap<>(descriptions);
	}

	/** Returns the type ids of the schema. */
	public Set<String> getKeySet() {
		return descriptions.keySet();
	}

	/** Returns whether the type is in the schema and enabled. */
	public boolean isEnabled(String typeId) {
		FindingTypeDescription description = descriptions.get(typeId);
		return description != null && description.isEnabled();
	}

	/** Sets the finding's assessment to its type's enablement where that is RED or YELLOW (AUTO: its own). */
	public void assess(IndexFinding finding) {
		FindingTypeDescription description = descriptions.get(finding.getTypeId());
		if (description != null && description.getEnablement() != EFindingEnablement.AUTO) {
			finding.setAssessment(ETrafficLightColor.valueOf(description.getEnablement().name()));
		}
	}
}
