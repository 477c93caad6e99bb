// Small stand-in written for this project for the members of the big.ij.snake2D library that
// this project calls. It is not that library's code.
package big.ij.snake2D;

import java.awt.Polygon;

/**
 * A closed outline of a snake with integer pixel coordinates. Callers read and shift the
 * public npoints, xpoints and ypoints of Polygon.
 */
public class Snake2DScale extends Polygon {

	private static final long serialVersionUID = 1L;

	/**
	 * @param xpoints x coordinates (copied)
	 * @param ypoints y coordinates (copied)
	 * @param npoints number of points
	 */
	public Snake2DScale(int[] xpoints, int[] ypoints, int npoints) {
		super(xpoints, ypoints, npoints);
	}
}
