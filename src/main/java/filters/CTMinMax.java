package filters;

import ij.process.ImageProcessor;

public class CTMinMax {

	/**
	 * Grey opening of ip, in place: a minimum filter followed by a maximum filter over a box of
	 * (2 * wx + 1) x (2 * wy + 1) pixels, the pair repeated n times. The box is clipped at the
	 * borders. Bright details narrower than the box are removed; dark ones are widened by the
	 * minimum and shrunk back by the maximum, so they stay. For example, with wx = wy = 1 a single
	 * bright pixel on a flat background takes the background value.
	 */
	public void filter2DMINMAX(ImageProcessor ip, int wx, int wy, int n) {

		int width = ip.getWidth();
		int height = ip.getHeight();
		float[] pixels = new float[width * height];

		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				pixels[x + width * y] = ip.getPixelValue(x, y);

		for (int k = 0; k < n; k++) {
			filter2D(pixels, width, height, wx, wy, true);
			filter2D(pixels, width, height, wx, wy, false);
		}

		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				ip.putPixelValue(x, y, pixels[x + width * y]);
	}

	/**
	 * Box minimum (min true) or maximum of a row-major image, done separably: first along x, then
	 * along y.
	 */
	private void filter2D(float[] pixels, int width, int height, int wx, int wy, boolean min) {

		float[] vin = new float[width];
		float[] vout = new float[width];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++)
				vin[x] = pixels[x + width * y];
			filter1D(vin, vout, wx, min);
			for (int x = 0; x < width; x++)
				pixels[x + width * y] = vout[x];
		}

		vin = new float[height];
		vout = new float[height];
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++)
				vin[y] = pixels[x + width * y];
			filter1D(vin, vout, wy, min);
			for (int y = 0; y < height; y++)
				pixels[x + width * y] = vout[y];
		}
	}

	/**
	 * Minimum (min true) or maximum over the window [i - w, i + w] of each entry, clipped at both
	 * ends, so vout[0] looks at vin[0..w] only.
	 */
	private void filter1D(float[] vin, float[] vout, int w, boolean min) {

		int n = vin.length;
		for (int i = 0; i < n; i++) {
			int start = Math.max(0, i - w);
			int end = Math.min(n - 1, i + w);
			float v = vin[start];
			for (int j = start + 1; j <= end; j++)
				if (min ? vin[j] < v : vin[j] > v)
					v = vin[j];
			vout[i] = v;
		}
	}
}
