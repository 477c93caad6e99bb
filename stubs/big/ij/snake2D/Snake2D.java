// Small stand-in written for this project for the members of the big.ij.snake2D library that
// this project calls. It is not that library's code: it holds only what Snake2DKeeper needs.
package big.ij.snake2D;

/**
 * A closed curve that Snake2DKeeper can optimise: it has an energy, control points that can be
 * read and replaced, and a life that ends the optimisation once spent.
 */
public interface Snake2D {

	/**
	 * @return the energy of the curve for its current nodes; lower is better
	 */
	public double energy();

	/**
	 * @return a copy of the control points
	 */
	public Snake2DNode[] getNodes();

	/**
	 * Replace the control points by the values of the given nodes
	 * @param node control points, as many as getNodes returns
	 */
	public void setNodes(Snake2DNode[] node);

	/**
	 * @return false once the snake has spent its life
	 */
	public boolean isAlive();
}
