package segmentation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.process.FloatProcessor;

import org.junit.Test;

public class CTWatershedTest {

	/**
	 * Two dark blobs on a bright background, run the way CTSegmentation runs it: two basins
	 * labelled 11 and 12, a one-pixel dam between them, and the right box, enlarged by the offset
	 * of 2 past the last scanned column, clamped to the last image column.
	 */
	@Test
	public void twoDarkBlobsGiveTwoBasinsWithADamBetween() {
		int w = 40, h = 20;
		FloatProcessor ip = new FloatProcessor(w, h);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				ip.putPixelValue(x, y, 200 - 150 * Math.exp(-((x - 10) * (x - 10) + (y - 10) * (y - 10)) / 32.0)
						- 150 * Math.exp(-((x - 30) * (x - 30) + (y - 10) * (y - 10)) / 32.0));

		CTWatershedProcessing wp = new CTWatershedProcessing(ip, new boolean[w * h], 0, 255, 2);
		assertTrue(wp.watershed());
		assertEquals(2, wp.getNregions());

		float[] row = new float[w - 2];
		float[] expected = new float[w - 2];
		for (int x = 1; x < w - 1; x++) {
			row[x - 1] = wp.getLabelsMap().getPixelValue(x, 10);
			expected[x - 1] = x < 20 ? 11 : x > 20 ? 12 : 0;
		}
		assertArrayEquals(expected, row, 0);
		assertTrue(wp.getNeighborhoodMatrix()[0][1]);
		assertEquals(10, wp.getCentroidsX()[0], 0.5);
		assertEquals(30, wp.getCentroidsX()[1], 0.5);
		assertEquals(w - 1, wp.getXmaxRegions()[1]);
		assertEquals(h - 1, wp.getYmaxRegions()[1]);
	}
}
