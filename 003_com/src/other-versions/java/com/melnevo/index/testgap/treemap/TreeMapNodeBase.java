package com.melnevo.index.testgap.treemap;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportAsType;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.treemap.IDrawingPattern;
import org.solmerio.lib.commons.treemap.ITreeMapNode;

/**
 * An abstract base class for implementations of {@link ITreeMapNode}. This implementation allows setting children and a
 * constant color for the node itself. To that end this class also makes size and color members of this node
 * accessible to subclasses. Besides this the {@link #getText()}, {@link #getDrawingPattern()} and
 * {@link #getTooltipKeys()} methods get implemented.
 * 
 * 
 * @param <T>
 *            type of additional information (may be {@link Void} if it is unused)
 */
@ExportToTypeScript
@JsonDeserialize(using = TreeMapNodeDeserializer.class)
public abstract class TreeMapNodeBase<T> implements ITreeMapNode<T>, Serializable {

	private static final long serialVersionUID = 1L;

	/** Property name for uniform path property */
	protected static final String UNIFORM_PATH_PROPERTY = "uniformPath";

	/** Property name for area property */
	protected static final String AREA_PROPERTY = "area";

	/** Property name for color property */
	protected static final String COLOR_PROPERTY = "color";

	/** Property name for children property */
	private static final String CHILDREN_PROPERTY = "children";

	/** Path at which the resource represented by this node is stored. */
	@JsonProperty(UNIFORM_PATH_PROPERTY)
	protected String uniformPath;

	/** X-Coordinate of this items position. */
	@JsonProperty("x")
	protected double x;

	/** Y-Coordinate of this items position. */
	@JsonProperty("y")
	protected double y;

	/** Width of this item in the tree map. */
	@JsonProperty("width")
	protected double width;

	/** Height of this item in the tree map. */
	@JsonProperty("height")
	protected double height;

	/** Current area of this item in the tree map. */
	@JsonProperty(AREA_PROPERTY)
	protected double area;

	/** Color of this node (may be {@code null} for branches */
	@JsonProperty(COLOR_PROPERTY)
	@Nullable
	protected Color color;

	/** Children of this node */
	@JsonProperty(CHILDREN_PROPERTY)
	@ExportAsType("Array<TreeMapNodeBase>")
	@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
	@JsonDeserialize(as = ArrayList.class, contentUsing = TreeMapNodeDeserializer.class)
	@Nullable
	private List<ITreeMapNode<T>> children;

	/** Map on the children, indexed by their names. */
	@XStreamOmitField
	@JsonIgnore
	private Map<String, TreeMapNodeBase<T>> namedChildrenMap;

	/** Returns the name of the element. */
	protected String getElementName() {
		return UniformPathUtils.getElementName(uniformPath);
	}

	/**
	 * Returns the text for this node. The default implementation returns the uniform path.
	 */
	public String getText() {
		return uniformPath;
	}

	/** Returns the children of this node. */
	public List<ITreeMapNode<T>> getChildren() {
		if (children == null) {
			return CollectionUtils.emptyList();
		}
		return children;
	}

	/** Adds all given children. Used as setter for the children property during deserialization. */
	@JsonSetter(CHILDREN_PROPERTY)
	public <S extends TreeMapNodeBase<T>> void addAllChildren(List<S> children) {
		// Each child goes through addChild so the name index stays in sync with the list.
		for (S child : children) {
			addChild(child);
		}
	}

	/** Clears all children. */
	public void clearChildren() {
		if (children == null) {
			return;
		}

		// namedChildrenMap is created together with children in addChild, so it is non-null
		// whenever children is.
		children.clear();
		namedChildrenMap.clear();
	}

	/** Creates the children if necessary and adds the given child to them. */
	public <S extends TreeMapNodeBase<T>> void addChild(S child) {
		// Both collections are created lazily together; leaves keep them null to save memory.
		if (children == null) {
			children = new ArrayList<>();
			namedChildrenMap = new HashMap<>();
		}

		children.add(child);
		// A later child with the same element name replaces the earlier one in the lookup map,
		// while both stay in the list.
		namedChildrenMap.put(child.getElementName(), child);
	}

	/** Returns the child with the given name. */
	@SuppressWarnings("unchecked")
	public <S extends TreeMapNodeBase<T>> S getChild(String elementName) {
		// The map is not serialized, so it exists only when children were added through addChild
		// or addAllChildren.
		if (namedChildrenMap != null) {
			// The cast is unchecked; asking for the wrong subtype fails only where the result is
			// used.
			return (S) namedChildrenMap.get(elementName);
		}
		return null;
	}

	/**
	 * Returns the area of this node.
	 */
	public double getArea() {
		return area;
	}

	/**
	 * Recursively sets the areas of non-leaf nodes to the sum of the children's areas. If this node has no children,
	 * this method does nothing and returns the current value of the area field.
	 * 
	 * @return the aggregated area value
	 */
	@Override
	public double recalculateAreaAggregates() {
		// Leaves keep their own area; an inner node's area is overwritten by the sum, e.g.
		// children of 3 and 5 give 8.
		if (children != null && !children.isEmpty()) {
			area = 0d;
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
		return null;
	}

	public IDrawingPattern getDrawingPattern() {
		return null;
	}

	public Rectangle2D getLayoutRectangle() {
		return new Rectangle2D.Double(x, y, width, height);
	}

	public void setLayoutRectangle(Rectangle2D rect) {
		x = rect.getX();
		y = rect.getY();
		width = rect.getWidth();
		height = rect.getHeight();
	}

	public String getTooltipId() {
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
