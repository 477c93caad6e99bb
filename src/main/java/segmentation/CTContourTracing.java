package segmentation;

/**
 * Moore-neighbour tracing of the outer boundary of the foreground of a binary map. The trace
 * starts on the first foreground pixel in raster order and walks the boundary clockwise (on the
 * screen, y pointing down) until it leaves the start pixel the same way as the first time, so
 * the points form one closed contour without repeating the start. Pixels outside the map count
 * as background. When the foreground has several 8-connected parts, only the part holding the
 * start pixel is traced.
 */
public class CTContourTracing {

	private boolean[] map = null;
	private int width, height;
	private int[] xpoints = new int[0];
	private int[] ypoints = new int[0];
	private int npoints = 0;

	// 8 directions in clockwise order on the screen, starting east
	private static final int[] DX = { 1, 1, 0, -1, -1, -1, 0, 1 };
	private static final int[] DY = { 0, 1, 1, 1, 0, -1, -1, -1 };

	/**
	 * The map is row-major with index x + width * y; true is foreground.
	 */
	public CTContourTracing(boolean[] map, int width, int height) {
		this.map = map;
		this.width = width;
		this.height = height;
	}

	/**
	 * Traces the contour. A map with no foreground gives 0 points, a lone pixel gives 1.
	 */
	public void trace() {

		npoints = 0;
		int start = -1;
		for (int i = 0; i < width * height && start == -1; i++)
			if (map[i])
				start = i;
		if (start == -1) {
			xpoints = new int[0];
			ypoints = new int[0];
			return;
		}

		int sx = start % width;
		int sy = start / width;
		// A boundary visits each pixel at most four times, plus the start once more on arrival.
		int[] xs = new int[4 * width * height + 2];
		int[] ys = new int[4 * width * height + 2];
		xs[0] = sx;
		ys[0] = sy;
		npoints = 1;

		// Nothing lies left of or above the start pixel, so the search begins from the west.
		int cx = sx, cy = sy;
		int back = 4;
		int firstX = -1, firstY = -1;
		while (true) {
			// Turn clockwise from the backtrack direction to the first foreground neighbour.
			int d = -1;
			for (int k = 1; k <= 8 && d == -1; k++)
				if (isForeground(cx + DX[(back + k) % 8], cy + DY[(back + k) % 8]))
					d = (back + k) % 8;
			if (d == -1)
				break; // lone pixel

			int nx = cx + DX[d];
			int ny = cy + DY[d];
			if (cx == sx && cy == sy) {
				if (firstX == -1) {
					firstX = nx;
					firstY = ny;
				} else if (nx == firstX && ny == firstY) {
					// The contour is closed: drop the start, recorded again on arrival.
					npoints--;
					break;
				}
			}

			// The new backtrack is the background neighbour checked just before (nx, ny), seen
			// from (nx, ny).
			int bx = cx + DX[(d + 7) % 8] - nx;
			int by = cy + DY[(d + 7) % 8] - ny;
			for (int k = 0; k < 8; k++)
				if (DX[k] == bx && DY[k] == by)
					back = k;

			cx = nx;
			cy = ny;
			xs[npoints] = cx;
			ys[npoints] = cy;
			npoints++;
		}

		xpoints = new int[npoints];
		ypoints = new int[npoints];
		System.arraycopy(xs, 0, xpoints, 0, npoints);
		System.arraycopy(ys, 0, ypoints, 0, npoints);
	}

	private boolean isForeground(int x, int y) {
		return x >= 0 && y >= 0 && x < width && y < height && map[x + width * y];
	}

	/**
	 * x coordinates of the contour points in map pixels; the first getNPoints() entries hold the
	 * contour.
	 */
	public int[] getXCoordinates() {
		return xpoints;
	}

	/**
	 * y coordinates of the contour points in map pixels; the first getNPoints() entries hold the
	 * contour.
	 */
	public int[] getYCoordinates() {
		return ypoints;
	}

	public int getNPoints() {
		return npoints;
	}
}
