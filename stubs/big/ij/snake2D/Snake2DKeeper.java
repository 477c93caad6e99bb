// Small stand-in written for this project for the members of the big.ij.snake2D library that
// this project calls. It is not that library's code: the descent below was written for this
// project.
package big.ij.snake2D;

/**
 * Optimises a Snake2D by gradient descent on its node coordinates.
 */
public class Snake2DKeeper {

	// Displacement in pixels used for the finite-difference gradient
	private static final double GRADIENT_STEP = 0.25d;
	// First step length in pixels along the descent direction
	private static final double INITIAL_STEP  = 1d;
	// The descent stops when no step at least this long lowers the energy
	private static final double MIN_STEP      = 1d / 64d;

	/**
	 * Moves the nodes of the snake to lower its energy, until the energy stops falling or the
	 * snake is no longer alive. Each iteration takes a forward-difference gradient of the energy
	 * with respect to every node coordinate and walks against it with a backtracking line search:
	 * a step that lowers the energy is kept and the next one is tried twice as long, a step that
	 * does not is halved. On return the snake holds the nodes with the lowest energy found.
	 * @param snake snake to optimise
	 * @param nodes starting nodes, or null to start from the snake's own nodes
	 */
	public void optimize(Snake2D snake, Snake2DNode[] nodes) {
		if(nodes != null)
			snake.setNodes(nodes);

		Snake2DNode[] current = snake.getNodes();
		int n = current.length;
		double[] gradient = new double[2 * n];
		double energy = snake.energy();
		double step = INITIAL_STEP;
		boolean falling = true;

		while(falling && snake.isAlive()) {

			// Forward-difference gradient, coordinates ordered x0, y0, x1, y1, ...
			double norm = 0d;
			for(int i = 0; i < 2 * n && snake.isAlive(); i++) {
				Snake2DNode[] trial = copy(current);
				move(trial[i / 2], i % 2, GRADIENT_STEP);
				snake.setNodes(trial);
				gradient[i] = (snake.energy() - energy) / GRADIENT_STEP;
				norm += gradient[i] * gradient[i];
			}
			norm = Math.sqrt(norm);
			if(!snake.isAlive() || !(norm > 0d))
				break;

			// Backtracking line search along the unit descent direction
			falling = false;
			while(!falling && step >= MIN_STEP && snake.isAlive()) {
				Snake2DNode[] trial = copy(current);
				for(int i = 0; i < 2 * n; i++)
					move(trial[i / 2], i % 2, -step * gradient[i] / norm);
				snake.setNodes(trial);
				double trialEnergy = snake.energy();
				if(trialEnergy < energy) {
					current = trial;
					energy  = trialEnergy;
					step   *= 2d;
					falling = true;
				}
				else
					step /= 2d;
			}
		}

		snake.setNodes(current);
	}

	/**
	 * Adds d to the x (coordinate 0) or y (coordinate 1) of a node
	 */
	private static void move(Snake2DNode node, int coordinate, double d) {
		if(coordinate == 0)
			node.x += d;
		else
			node.y += d;
	}

	/**
	 * @return a deep copy of the nodes
	 */
	private static Snake2DNode[] copy(Snake2DNode[] nodes) {
		Snake2DNode[] c = new Snake2DNode[nodes.length];
		for(int i = 0; i < nodes.length; i++)
			c[i] = new Snake2DNode(nodes[i].x, nodes[i].y);
		return c;
	}
}
