// Small stand-in written for this project for the members of the big.ij.snake2D library that
// this project calls. It is not that library's code.
package big.ij.snake2D;

import java.awt.geom.Point2D;

/**
 * A control point of a Snake2D, in pixel coordinates of the snake's image.
 */
public class Snake2DNode extends Point2D.Double {

	private static final long serialVersionUID = 1L;

	/**
	 * @param x x coordinate
	 * @param y y coordinate
	 */
	public Snake2DNode(double x, double y) {
		super(x, y);
	}
}
