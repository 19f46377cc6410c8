// Stand-in for the host engine's org.solmerio.engine.commons.findings.DetachedFinding (not part of this program): only the members this program calls.
package org.solmerio.engine.commons.findings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * A finding of an analysis that is not (yet) attached to an index: group and category of its type, message, primary
 * location and optional sibling/secondary locations, assessment, properties, statement path and guideline mapping.
 */
public class DetachedFinding implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String groupName;
	private final String categoryName;
	private final String message;
	private ElementLocation location;
	private ETrafficLightColor assessment;
	private final List<ElementLocation> siblingLocations = new ArrayList<>();
	private final List<ElementLocation> secondaryLocations = new ArrayList<>();
	private final Map<String, Object> properties = new LinkedHashMap<>();
	private List<StatementPathElement> statementPath;
	private SetMap<String, String> guidelineMapping = new SetMap<>();

	/** Creates a finding without assessment. */
	public DetachedFinding(String groupName, String categoryName, String message, ElementLocation location) {
		this(groupName, categoryName, message, location, null);
	}

	/** Creates a finding. */
	public DetachedFinding(String groupName, String categoryName, String message, ElementLocation location,
			ETrafficLightColor assessment) {
		this.groupName = groupName;
		this.categoryName = categoryName;
		this.message = message;
		this.location = location;
		this.assessment = assessment;
	}

	/** Creates a finding with properties. */
	public DetachedFinding(String groupName, String categoryName, String message, ElementLocation location,
			ETrafficLightColor assessment, Map<String, ?> properties) {
		this(groupName, categoryName, message, location, assessment);
		addProperties(properties);
	}

	/** Copy constructor. */
	protected DetachedFinding(DetachedFinding other) {
		this(other.groupName, other.categoryName, other.message, other.location, other.assessment);
		siblingLocations.addAll(other.siblingLocations);
		secondaryLocations.addAll(other.secondaryLocations);
		properties.putAll(other.properties);
		if (other.statementPath != null) {
			statementPath = new ArrayList<>(other.statementPath);
		}
		guidelineMapping = other.guidelineMapping;
	}

	/** Returns the group of the finding's type. */
	public String getGroupName() {
		return groupName;
	}

	/** Returns the category of the finding's type. */
	public String getCategoryName() {
		return categoryName;
	}

	/** Returns category and group, separated by '/'. */
	public String getQualifiedGroupName() {
		return categoryName + "/" + groupName;
	}

	/** Returns the message. */
	public String getMessage() {
		return message;
	}

	/** Returns the primary location. */
	public ElementLocation getLocation() {
		return location;
	}

	/** Sets the primary location. */
	public void setLocation(ElementLocation location) {
		this.location = location;
	}

	/** Returns the primary location as text. */
	public String getLocationString() {
		return String.valueOf(location);
	}

	/** Returns the uniform path of the primary location. */
	public String getLocationPathString() {
		return location.getUniformPath();
	}

	/** Returns the assessment, or {@code null}. */
	public ETrafficLightColor getAssessment() {
		return assessment;
	}

	/** Sets the assessment. */
	public void setAssessment(ETrafficLightColor assessment) {
		this.assessment = assessment;
	}

	/** Returns the sibling locations (further occurrences of the same finding). */
	public List<ElementLocation> getSiblingLocations() {
		return siblingLocations;
	}

	/** Adds a sibling location. */
	public void addSiblingLocation(ElementLocation siblingLocation) {
		siblingLocations.add(siblingLocation);
	}

	/** Returns the secondary locations (places related to the finding). */
	public List<ElementLocation> getSecondaryLocations() {
		return secondaryLocations;
	}

	/** Adds a secondary location. */
	public void addSecondaryLocation(ElementLocation secondaryLocation) {
		secondaryLocations.add(secondaryLocation);
	}

	/** Returns the properties (modifiable). */
	public Map<String, Object> getProperties() {
		return properties;
	}

	/** Sets a property. */
	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	/** Sets all given properties. */
	public void addProperties(Map<String, ?> newProperties) {
		properties.putAll(newProperties);
	}

	/** Returns the statement path, or {@code null}. */
	public List<StatementPathElement> getStatementPath() {
		return statementPath;
	}

	/** Sets the statement path. */
	public void setStatementPath(List<StatementPathElement> statementPath) {
		this.statementPath = statementPath;
	}

	/** Returns the rules of coding guidelines the finding maps to (guideline to rules); empty unless set. */
	public SetMap<String, String> getGuidelineMapping() {
		return guidelineMapping;
	}

	/** Sets the guideline mapping. */
	public void setGuidelineMapping(SetMap<String, String> guidelineMapping) {
		this.guidelineMapping = guidelineMapping;
	}

	@Override
	public String toString() {
		return getQualifiedGroupName() + " @ " + getLocationString() + ": " + message;
	}
}
