package structures;

import java.util.ArrayList;

/**
 * Sorted list of integer pairs given in any order. Each pair is held as (smaller, larger), so
 * (7, 3) and (3, 7) are the same pair, and the list is kept sorted by the smaller element, then
 * by the larger one. A pair already held is not added again.
 */
public class CTUnsortedPairSortedList {

	private ArrayList<int[]> pairs = new ArrayList<int[]>();

	/**
	 * Adds the pair (a, b) at its sorted place, unless it is already held.
	 */
	public void addElement(int a, int b) {
		int min = Math.min(a, b);
		int max = Math.max(a, b);

		// Binary search for the first pair not smaller than (min, max).
		int low = 0;
		int high = pairs.size();
		while (low < high) {
			int mid = (low + high) / 2;
			int[] p = pairs.get(mid);
			if (p[0] < min || (p[0] == min && p[1] < max))
				low = mid + 1;
			else
				high = mid;
		}

		if (low < pairs.size() && pairs.get(low)[0] == min && pairs.get(low)[1] == max)
			return;
		pairs.add(low, new int[] { min, max });
	}

	public int size() {
		return pairs.size();
	}

	/**
	 * The smaller element of the i-th pair in sorted order.
	 */
	public int minElementAt(int i) {
		return pairs.get(i)[0];
	}

	/**
	 * The larger element of the i-th pair in sorted order.
	 */
	public int maxElementAt(int i) {
		return pairs.get(i)[1];
	}
}
