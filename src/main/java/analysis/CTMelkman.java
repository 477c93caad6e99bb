package analysis;

import java.awt.geom.Point2D;
import java.util.Vector;

/**
 * <p>
 * Computes the convex hull of a simple polygon using Melkman's algorithm.
 * <p>
 */
public class CTMelkman {

	/*--------------------------------------------------------------------------
	  DATA MEMBERS
	 --------------------------------------------------------------------------*/
	
	/** the input point set*/
	private Vector<Point2D.Double> inputPoints = null;
	
	/** the output point set*/
	private Vector<Point2D.Double> outputPoints = null;
	
	/** temporary deque storage*/
	private Point2D.Double []D = null;
	
	/** the total number of input points*/
	private int n;
	
	/** indices for deque*/
	private int top, bot;

	/*--------------------------------------------------------------------------
	  METHODS
	 --------------------------------------------------------------------------*/

	/**
	 * Computes the convex hull of the given ordered polygon vertices.
	 * 
	 * The hull is built in an embedded double-ended queue (deque). Initially a
	 * triangle formed by the first three vertices is put into the deque. Then each
	 * further vertex that lies outside the current hull is inserted at the bottom
	 * and at the top of the deque, after removing the vertices it makes non-convex.
	 * At the end the convex hull is formed by the points from bot to top.
	*/
	CTMelkman( Vector<Point2D.Double> input )
	{
		this.n = input.size();
		// bot starts at n-2 and top at n+1. Each later point moves bot down and top up by at most
		// one net, so both stay within 1..2n-2 of the 2n+1 slots. At least three input points are
		// required.
		this.D = new Point2D.Double[2*n+1];
		this.inputPoints = input;
		this.outputPoints = new Vector<Point2D.Double>();

		bot = n-2; 
		top = bot+3;   // initial triangle; D[bot] and D[top] hold the same point
		D[bot] = D[top] = inputPoints.elementAt(2);
		// If the first three vertices are collinear, they are treated as counter-clockwise.
		if ( IsLeft( inputPoints.elementAt(0), inputPoints.elementAt(1),
			inputPoints.elementAt(2) ) >= 0 )
		{
			D[bot + 1] = inputPoints.elementAt(0);
			D[bot + 2] = inputPoints.elementAt(1);           // ccw
		}
		else
		{
			D[bot + 1] = inputPoints.elementAt(1);
			D[bot + 2] = inputPoints.elementAt(0);           // cw
		}

		for (int i = 3; i < n; i++)
		{
			// if V[i] is right of D[bot],D[bot+1] OR right of D[top-1],D[top]
			if ( IsLeft( D[bot], D[bot + 1], inputPoints.elementAt(i) ) < 0 ||
				 IsLeft( D[top - 1], D[top], inputPoints.elementAt(i) ) < 0 )
			{
				while ( IsLeft( D[bot], D[bot + 1], inputPoints.elementAt(i) ) < 0 )
					bot=bot + 1;  // rotate counterclockwise
				bot = bot - 1; // index of new point in b CH
				D[bot] = inputPoints.elementAt(i);             // inserted at b CH
				while ( IsLeft( D[top - 1], D[top], inputPoints.elementAt(i) ) < 0 )
					top=top - 1;  // rotate clockwise
				top = top + 1;  // index of new point in top CH
				D[top] = inputPoints.elementAt(i);             // inserted at t CH
			}
		}
		
		// Collect the output points into a vector
		for(int h = 0; h <= top - bot; h++)  
		{
			// h < (top - bot + 1) (total number of vertices)
			// copy convex hull into returned array
			outputPoints.add(D[bot + h]);     
		}
	}

	/**
	 * Return a reference to the vector containing the vertices describing the convex hull
	 * 
	 * @return a reference to the outputPoints
	*/
	public Vector<Point2D.Double> getOutputPoints()
	{
		return this.outputPoints;
	}


	/**
	 * Returns the cross product between vectors (VertexStart, VertexEnd) and
	 * (VertexStart, point)
	 * 
	*/
	private double IsLeft(Point2D.Double vertexStart, Point2D.Double vertexEnd, 
			Point2D.Double point)
	{
		// The result is positive when point lies left of vertexStart→vertexEnd in y-up axes and
		// zero when the three are collinear. Start (0,0), end (1,0) and point (0,1) give 1.
		return (vertexEnd.x - vertexStart.x)*(point.y - vertexStart.y)
		 - (point.x -  vertexStart.x)*(vertexEnd.y - vertexStart.y);
	}
	


}
