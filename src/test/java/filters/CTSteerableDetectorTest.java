package filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.process.FloatProcessor;

import org.junit.Test;

public class CTSteerableDetectorTest {

	private static final int N = 48;
	private static final int BORDER = 12;
	private static final double ANGLE = Math.toRadians(45.0);

	/** Signed distance of (x, y) to the line through the centre at ANGLE from the x axis. */
	private static double distance(int x, int y) {
		return -(x - N / 2) * Math.sin(ANGLE) + (y - N / 2) * Math.cos(ANGLE);
	}

	/** A bright line of width about 2 px on a flat background. */
	private static FloatProcessor line() {
		float[] pixels = new float[N * N];
		for (int y = 0; y < N; y++)
			for (int x = 0; x < N; x++) {
				double d = distance(x, y);
				pixels[x + N * y] = (float) (10.0 + 100.0 * Math.exp(-d * d / 4.0));
			}
		return new FloatProcessor(N, N, pixels);
	}

	@Test
	public void nmsOfBrightLinePeaksOnTheLine() {
		CTQuadraticSteerableJFilter filter = new CTQuadraticSteerableJFilter(line(), 2.0);
		filter.filter();
		double[] nms = filter.getNMS();
		double max = 0.0;
		for (double v : nms)
			max = Math.max(max, v);
		// Away from the mirrored borders, the pixels within half a pixel of the line are kept with
		// a positive value and strong values are found nowhere else; the order-4 template only
		// leaves weak side lobes (a few percent) a few pixels away.
		for (int y = BORDER; y < N - BORDER; y++)
			for (int x = BORDER; x < N - BORDER; x++) {
				double d = Math.abs(distance(x, y));
				double v = nms[x + N * y];
				if (d < 0.4)
					assertTrue("(" + x + "," + y + ")", v > 0.5 * max);
				if (v > 0.2 * max)
					assertTrue("(" + x + "," + y + ") at " + d, d < 0.7);
			}
	}

	@Test
	public void zeroSigmaGivesZeros() {
		CTQuadraticSteerableJFilter filter = new CTQuadraticSteerableJFilter(line(), 0.0);
		filter.filter();
		for (double v : filter.getNMS())
			assertEquals(0.0, v, 0.0);
	}
}
