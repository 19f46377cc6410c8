// Stand-in for the host engine's org.solmerio.lib.commons.treemap.ITreeMapNode (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.treemap;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * A node of a tree map: its children, the area it takes (the sum of its children's areas for inner nodes), its colors
 * and pattern, the rectangle the layouter gave it, and the texts shown for it.
 *
 * @param <T>
 *            the type of data the tree map shows
 */
public interface ITreeMapNode<T> {

	/** Returns the children (empty for a leaf). */
	List<ITreeMapNode<T>> getChildren();

	/** Returns the area. */
	double getArea();

	/** Recomputes the areas of inner nodes as the sum of their children's areas; returns this node's area. */
	double recalculateAreaAggregates();

	/** Returns the text shown for the node. */
	String getText();

	/** Returns the fill color. */
	Color getColor();

	/** Returns the color of the drawing pattern, or {@code null} for none. */
	Color getPatternColor();

	/** Returns the drawing pattern, or {@code null} for none. */
	IDrawingPattern getDrawingPattern();

	/** Returns the rectangle the layouter gave the node. */
	Rectangle2D getLayoutRectangle();

	/** Sets the rectangle of the node (called by the layouter). */
	void setLayoutRectangle(Rectangle2D rectangle);

	/** Returns the id of the node's tooltip. */
	String getTooltipId();

	/** Returns the keys of the tooltip's values, or {@code null} for none. */
	List<String> getTooltipKeys();

	/** Returns the tooltip value of the key. */
	Object getTooltipValue(String key);
}
