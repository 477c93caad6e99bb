/*
 * Holds a CTEdge vector and a weight, both set by the constructor.
 */
package structures;

import java.util.Vector;

public class CTMatching
{
	public Vector<CTEdge> edges = null;
	public double weight = 0;
		
	public CTMatching(Vector<CTEdge> _edges, double _weight)
	{
		edges = _edges;
		weight = _weight;
	}
}
