package segmentation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CTContourTracingTest {

	/**
	 * A filled 3x3 square in the top-left corner of the map: its eight border pixels in clockwise
	 * order from the corner, the map edge counting as background. An empty map gives no points.
	 */
	@Test
	public void tracesTheBorderOfAFilledSquare() {
		int w = 6, h = 5;
		boolean[] map = new boolean[w * h];
		for (int y = 0; y < 3; y++)
			for (int x = 0; x < 3; x++)
				map[x + w * y] = true;

		CTContourTracing tracing = new CTContourTracing(map, w, h);
		tracing.trace();
		assertEquals(8, tracing.getNPoints());
		int[] xs = new int[8], ys = new int[8];
		System.arraycopy(tracing.getXCoordinates(), 0, xs, 0, 8);
		System.arraycopy(tracing.getYCoordinates(), 0, ys, 0, 8);
		assertArrayEquals(new int[] { 0, 1, 2, 2, 2, 1, 0, 0 }, xs);
		assertArrayEquals(new int[] { 0, 0, 0, 1, 2, 2, 2, 1 }, ys);

		tracing = new CTContourTracing(new boolean[w * h], w, h);
		tracing.trace();
		assertEquals(0, tracing.getNPoints());
	}
}
