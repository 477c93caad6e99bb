package structures;

import java.util.Vector;

/**
 * The CTConnectivity class stores the topology information in a graph to
 * represent the correspondence between regions on two frames.
 */

public class CTConnectivity {

	/**
	 * Every array is indexed by region number of the current frame and has Nregions entries.
	 */
	public int[] trackLabel; // tracked label at the current frame which track which label in the last frame
	public int frame; // frame corresponding to a creation of division event
	public int Nregions; // number of regions (current frame)
	public int[] mother; // mother cell in case of cell division, -1 if none
	public Vector<Integer>[] children; // children in case of cell division

	/**
	 * Java cannot create a generic array, so the raw Vector array is cast unchecked.
	 */
	@SuppressWarnings("unchecked")
	public CTConnectivity(int Nregions) {

		this.Nregions = Nregions;
		trackLabel = new int[Nregions];
		// -1 until a creation or division event sets it.
		frame = -1;
		mother = new int[Nregions];
		children = new Vector[Nregions];

		for (int i = 0; i < Nregions; i++) {
			mother[i] = -1;
			children[i] = new Vector<Integer>();
		}
	}
}
