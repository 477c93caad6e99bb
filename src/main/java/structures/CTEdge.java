/*
 * Holds a weighted edge from one integer node index to another.
 */
package structures;

/**
 * Graph edge
 */

public class CTEdge {

	public int source;
	public int destination;
	public double weight;
	boolean matched;

	public CTEdge(int s, int d, double w) {
		this.source = s;
		this.destination = d;
		this.weight = w;
	}

	/**
	 * Compares source and destination only; weight and matched are ignored.
	 */
	public boolean equals(CTEdge e) {
		if (e.source == source && e.destination == destination)
			return true;
		return false;
	}
}
