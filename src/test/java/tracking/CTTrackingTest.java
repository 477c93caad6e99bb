package tracking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import structures.CTConnectivity;
import structures.CTExtractedData;
import structures.CTRunParameters;

public class CTTrackingTest {

	private static CTExtractedData frame(double[] x, double[] y, boolean[][] neighbors) {
		CTExtractedData data = new CTExtractedData();
		data.setNregions(x.length);
		data.setRegionCentroidX(x);
		data.setRegionCentroidY(y);
		data.setNeighborhoodMatrix(neighbors);
		return data;
	}

	private static CTConnectivity[] track(CTRunParameters p, CTExtractedData... frames) {
		CTConnectivity[] linked = new CTConnectivity[frames.length];
		for (int t = 0; t < frames.length; t++)
			linked[t] = new CTConnectivity(frames[t].getNregions());
		new CTTracking(p, frames, linked).doTracking();
		return linked;
	}

	private static CTRunParameters params(double up, double down, double lateral, double lambda, int iter) {
		CTRunParameters p = new CTRunParameters();
		p.upDisplacement = up;
		p.downDisplacement = down;
		p.lateralDisplacement = lateral;
		p.lambda = lambda;
		p.regularizationIter = iter;
		return p;
	}

	/** Three cells move up 3 px a frame; odd frames list them in reverse order. */
	@Test
	public void cellsMovingUpKeepOneTrackEach() {
		boolean[][] all = new boolean[3][3];
		for (boolean[] row : all)
			Arrays.fill(row, true);
		CTExtractedData[] frames = new CTExtractedData[4];
		for (int t = 0; t < 4; t++) {
			double[] x = t % 2 == 0 ? new double[] {10, 30, 50} : new double[] {50, 30, 10};
			frames[t] = frame(x, new double[] {60 - 3 * t, 60 - 3 * t, 60 - 3 * t}, all);
		}
		CTConnectivity[] linked = track(params(5, 5, 5, 1, 2), frames);

		for (int t = 0; t < 4; t++) {
			int[] order = t % 2 == 0 ? new int[] {0, 1, 2} : new int[] {2, 1, 0};
			assertArrayEquals("labels, frame " + t, order, linked[t].trackLabel);
			if (t > 0)
				assertArrayEquals("mothers, frame " + t, new int[] {2, 1, 0}, linked[t].mother);
			for (int c = 0; c < 3; c++)
				assertEquals(t < 3 ? Arrays.asList(2 - c) : Arrays.asList(), linked[t].children[c]);
		}
		assertArrayEquals(new int[] {-1, -1, -1}, linked[0].mother);
	}

	/**
	 * Limits up 4, down 8, lateral 6. Cells 0-2 move up 5, down 9 and right 7 and are not linked;
	 * cell 3 moves down 7 and cell 4 moves up 4 and left 6, and both are linked.
	 */
	@Test
	public void movesPastTheLimitsAreNotLinked() {
		double[] x0 = {20, 60, 100, 140, 180};
		double[] y0 = {50, 50, 50, 50, 50};
		double[] x1 = {20, 60, 107, 140, 174};
		double[] y1 = {45, 59, 50, 57, 46};
		CTConnectivity[] linked = track(params(4, 8, 6, 0, 0), frame(x0, y0, null), frame(x1, y1, null));

		assertArrayEquals(new int[] {-1, -1, -1, 3, 4}, linked[1].mother);
		assertEquals(Arrays.asList(), linked[0].children[0]);
		assertEquals(Arrays.asList(4), linked[0].children[4]);
		assertArrayEquals(new int[] {5, 6, 7, 3, 4}, linked[1].trackLabel);
	}

	/**
	 * Cells 0, 1, 2 in a row move down 8. Cell 3 of the next frame is nearer to cell 1 (4, 2 away)
	 * than its true successor. Against the neighbours' motion that link costs 4.47 + 7.21 lambda,
	 * so lambda 0.4 leaves it (it would not if the neighbour term were summed) and lambda 1 pulls
	 * cell 1 to its successor.
	 */
	@Test
	public void regularizationFollowsTheNeighbours() {
		// Chain 0-1-2, each region also its own neighbour as the segmentation marks it.
		boolean[][] chain = {{true, true, false}, {true, true, true}, {false, true, true}};
		CTExtractedData f0 = frame(new double[] {20, 40, 60}, new double[] {50, 50, 50}, chain);
		CTExtractedData f1 = frame(new double[] {20, 40, 60, 44}, new double[] {58, 58, 58, 52}, null);

		CTConnectivity[] weak = track(params(10, 10, 10, 0.4, 1), f0, f1);
		assertArrayEquals(new int[] {0, -1, 2, 1}, weak[1].mother);
		assertArrayEquals(new int[] {0, 3, 2, 1}, weak[1].trackLabel);

		CTConnectivity[] regularized = track(params(10, 10, 10, 1, 1), f0, f1);
		assertArrayEquals(new int[] {0, 1, 2, -1}, regularized[1].mother);
		assertEquals(Arrays.asList(1), regularized[0].children[1]);
		assertArrayEquals(new int[] {0, 1, 2, 3}, regularized[1].trackLabel);
	}
}
