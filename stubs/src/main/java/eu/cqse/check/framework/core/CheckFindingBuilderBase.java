// Stand-in for the host engine's eu.cqse.check.framework.core.CheckFindingBuilderBase (not part of this program): only the members this program calls.
package eu.cqse.check.framework.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.collections.SetMap;

/** Builds a finding of a check and hands it to {@link #storeFinding(IndexFinding)}. */
public abstract class CheckFindingBuilderBase {

	/** The group of the finding. */
	private final String groupName;

	/** The category of the finding. */
	private final String categoryName;

	/** The message. */
	private final String message;

	/** The location, {@code null} if none could be determined. */
	private final ElementLocation location;

	/** The properties of the finding. */
	private final List<FindingPropertyList> properties = new ArrayList<>();

	/** The guideline rules the finding maps to, by guideline. */
	private SetMap<String, String> guidelineMapping = new SetMap<>();

	/** Creates the builder. */
	public CheckFindingBuilderBase(String groupName, String categoryName, String message, ElementLocation location) {
		this.groupName = groupName;
		this.categoryName = categoryName;
		this.message = message;
		this.location = location;
	}

	/** Adds properties to the finding. */
	public CheckFindingBuilderBase addFindingProperties(FindingPropertyList propertyList) {
		properties.add(propertyList);
		return this;
	}

	/** Sets the guideline rules the finding maps to. */
	public CheckFindingBuilderBase setGuidelineMapping(SetMap<String, String> guidelineMapping) {
		this.guidelineMapping = guidelineMapping;
		return this;
	}

	/** Returns the guideline rules the finding maps to. */
	public SetMap<String, String> getGuidelineMapping() {
		return guidelineMapping;
	}

	/** Creates the finding and stores it; a finding without location is dropped (it cannot be shown anywhere). */
	public void createAndStore() {
		if (location == null) {
			return;
		}
		IndexFinding finding = new IndexFinding(groupName, categoryName, message, location);
		for (FindingPropertyList propertyList : properties) {
			for (Map.Entry<String, String> property : propertyList) {
				finding.setProperty(property.getKey(), property.getValue());
			}
		}
		storeFinding(finding);
	}

	/** Stores the created finding. */
	public abstract void storeFinding(IndexFinding finding);
}
