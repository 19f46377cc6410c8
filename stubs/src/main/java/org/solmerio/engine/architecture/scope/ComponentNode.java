// Stand-in for the host engine's org.solmerio.engine.architecture.scope.ComponentNode (not part of this program): only the members this program calls.
package org.solmerio.engine.architecture.scope;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * A component of an architecture: it holds the types (or files) its code mappings match, and sub-components. The
 * types matched by a sub-component belong to it, not to the parent.
 */
public class ComponentNode {

	/** The name. */
	private final String name;

	/** The stereotype (may be empty). */
	private final String stereotype;

	/** The spec item mapping query (may be empty). */
	private final String specItemMapping;

	/** The position in the drawing. */
	private final Point position;

	/** The size in the drawing. */
	private final Dimension dimension;

	/** The include patterns of the code mapping. */
	final List<Pattern> includePatterns = new ArrayList<>();

	/** The exclude patterns of the code mapping. */
	final List<Pattern> excludePatterns = new ArrayList<>();

	/** The sub-components. */
	private final List<ComponentNode> subComponents = new ArrayList<>();

	/** The types matched by the component (set by the annotation). */
	final Set<String> matchedTypes = new TreeSet<>();

	/** Creates the component. */
	public ComponentNode(String name, String stereotype, String specItemMapping, Point position, Dimension dimension) {
		this.name = name;
		this.stereotype = stereotype;
		this.specItemMapping = specItemMapping;
		this.position = position;
		this.dimension = dimension;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the stereotype. */
	public String getStereotype() {
		return stereotype;
	}

	/** Returns the spec item mapping query. */
	public String getSpecItemMapping() {
		return specItemMapping;
	}

	/** Returns the position in the drawing. */
	public Point getPosition() {
		return position;
	}

	/** Returns the size in the drawing. */
	public Dimension getDimension() {
		return dimension;
	}

	/** Returns the sub-components. */
	public List<ComponentNode> getSubComponents() {
		return Collections.unmodifiableList(subComponents);
	}

	/** Returns whether the component has sub-components. */
	public boolean hasSubComponents() {
		return !subComponents.isEmpty();
	}

	/** Adds a sub-component. */
	void addSubComponent(ComponentNode component) {
		subComponents.add(component);
	}

	/** Returns the types matched by the component. */
	public Set<String> getMatchedTypes() {
		return Collections.unmodifiableSet(matchedTypes);
	}

	/** Returns whether the code mapping matches the type: an include pattern matches (in full) and no exclude one. */
	boolean matches(String type) {
		return includePatterns.stream().anyMatch(pattern -> pattern.matcher(type).matches())
				&& excludePatterns.stream().noneMatch(pattern -> pattern.matcher(type).matches());
	}

	/** Returns whether the other component is this one or lies below it. */
	boolean contains(ComponentNode other) {
		return other == this || subComponents.stream().anyMatch(sub -> sub.contains(other));
	}

	@Override
	public String toString() {
		return name;
	}
}
