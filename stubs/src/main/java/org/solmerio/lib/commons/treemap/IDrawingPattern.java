// Stand-in for the host engine's org.solmerio.lib.commons.treemap.IDrawingPattern (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.treemap;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/** A pattern (e.g. hatching) drawn over the fill of a tree map node. */
public interface IDrawingPattern {

	/** Draws the pattern in the color into the rectangle. */
	void draw(Graphics2D graphics, Rectangle2D rectangle, Color color);
}
