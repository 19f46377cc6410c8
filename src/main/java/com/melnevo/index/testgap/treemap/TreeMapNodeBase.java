package com.melnevo.index.testgap.treemap;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportAsType;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.treemap.IDrawingPattern;
import org.solmerio.lib.commons.treemap.ITreeMapNode;

/**
 * An abstract base class for node classes in tree maps.
 */
@ExportToTypeScript
@JsonDeserialize(using = TreeMapNodeDeserializer.class)
public abstract class TreeMapNodeBase<T> implements ITreeMapNode<T>, Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	protected static final String UNIFORM_PATH_PROPERTY = "uniformPath";

	protected static final String AREA_PROPERTY = "area";

	protected static final String COLOR_PROPERTY = "color";

	private static final String CHILDREN_PROPERTY = "children";

	/**
	 * Uniform path of the resource or partition the tree map node represents.
	 */
	@JsonProperty(UNIFORM_PATH_PROPERTY)
	protected String uniformPath;

	/** x-coordinate of top left corner, initialized to 0. */
	@JsonProperty("x")
	protected double x;

	/** y-coordinate of top left corner, initialized to 0. */
	@JsonProperty("y")
	protected double y;

	/** Width of the node, initialized to 0. */
	@JsonProperty("width")
	protected double width;

	/** Height of the node, initialized to 0. */
	@JsonProperty("height")
	protected double height;

	/** Area value corresponding to the weights used for layouting. */
	@JsonProperty(AREA_PROPERTY)
	protected double area;

	/** Color. */
	@JsonProperty(COLOR_PROPERTY)
	protected @Nullable Color color;

	/** All children of the component this node represents. */
	@JsonProperty(CHILDREN_PROPERTY)
	@ExportAsType("Array<TreeMapNodeBase>")
	@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
	@JsonDeserialize(as = ArrayList.class, contentUsing = TreeMapNodeDeserializer.class)
	private @Nullable List<ITreeMapNode<T>> children;

	/**
	 * Provides access to the children by their element name.
	 */
	@JsonIgnore
	private Map<String, TreeMapNodeBase<T>> namedChildrenMap;

	/**
	 * Returns the name of the element.
	 */
	protected String getElementName() {
		// The element name is the last path segment, which is the key used in namedChildrenMap.
		return UniformPathUtils.getElementName(uniformPath);
	}

	public String getText() {
		return uniformPath;
	}

	public List<ITreeMapNode<T>> getChildren() {
		if (children == null) {
			// A node that never had a child returns an empty list rather than null.
			return CollectionUtils.emptyList();
		}
		return children;
	}

	/**
	 * This method is only needed for JSON deserialization by Jackson, where the
	 * returned children don't have {@link #namedChildrenMap} set.
	 */
	@JsonSetter(CHILDREN_PROPERTY)
	public <S extends TreeMapNodeBase<T>> void addAllChildren(List<S> children) {
		for (S child : children) {
			addChild(child);
		}
	}

	/**
	 * Removes all children of this node.
	 */
	public void clearChildren() {
		// When children is null, namedChildrenMap is null too, because both are created together
		// in addChild.
		if (children == null) {
			return;
		}

		children.clear();
		namedChildrenMap.clear();
	}

	/**
	 * Adds the given child and registers it under its element name.
	 */
	public <S extends TreeMapNodeBase<T>> void addChild(S child) {
		// Both collections are created together, so they stay either both null or both present.
		if (children == null) {
			children = new ArrayList<>();
			namedChildrenMap = new HashMap<>();
		}

		children.add(child);
		// A second child with the same element name is still added to the list but replaces the
		// earlier one in the map, so getChild returns only the last one added.
		namedChildrenMap.put(child.getElementName(), child);
	}

	/**
	 * Returns the child with the given element name or null if there is none.
	 */
	@SuppressWarnings("unchecked")
	public <S extends TreeMapNodeBase<T>> S getChild(String elementName) {
		if (namedChildrenMap != null) {
			return (S) namedChildrenMap.get(elementName);
		}
		return null;
	}

	public double getArea() {
		return area;
	}

	@Override
	public double recalculateAreaAggregates() {
		// Only inner nodes are recalculated; a leaf keeps its own area, and the sum of the leaves
		// becomes each ancestor's area.
		if (children != null && !children.isEmpty()) {
			area = 0.0;
			for (ITreeMapNode<T> child : children) {
				area += child.recalculateAreaAggregates();
			}
		}
		return area;
	}

	public String getUniformPath() {
		return uniformPath;
	}

	public Color getColor() {
		return color;
	}

	public Color getPatternColor() {
		// no pattern used
		return null;
	}

	public IDrawingPattern getDrawingPattern() {
		// no pattern used
		return null;
	}

	public Rectangle2D getLayoutRectangle() {
		// A new rectangle is returned on each call, so changing it does not move the node; use
		// setLayoutRectangle to move it.
		return new Rectangle2D.Double(x, y, width, height);
	}

	public void setLayoutRectangle(Rectangle2D rect) {
		x = rect.getX();
		y = rect.getY();
		width = rect.getWidth();
		height = rect.getHeight();
	}

	public String getTooltipId() {
		// Uniform Path is used as id
		return uniformPath;
	}

	public List<String> getTooltipKeys() {
		return null;
	}

	public Object getTooltipValue(String key) {
		return null;
	}

	@Override
	public String toString() {
		return uniformPath;
	}

}
