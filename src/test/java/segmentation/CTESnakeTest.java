package segmentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import big.ij.snake2D.Snake2DKeeper;
import big.ij.snake2D.Snake2DScale;

import ij.IJ;
import ij.ImagePlus;
import ij.process.FloatProcessor;

import java.awt.Polygon;
import java.awt.Rectangle;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import analysis.CTCellAnalyzer;
import structures.CTExtractedData;
import structures.CTRunParameters;

public class CTESnakeTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Image of discs of radius 8 and value 50 + brighter, one on every (xs[i], ys[j]), on a
	 * background of 200 + brighter
	 */
	private static FloatProcessor discs(int width, int height, int[] xs, int[] ys, int brighter) {
		FloatProcessor fp = new FloatProcessor(width, height);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++) {
				fp.putPixelValue(x, y, 200 + brighter);
				for (int cx : xs)
					for (int cy : ys)
						if ((x - cx) * (x - cx) + (y - cy) * (y - cy) <= 64)
							fp.putPixelValue(x, y, 50 + brighter);
			}
		return fp;
	}

	/**
	 * The starting circle (radius 40/3, off the disc) shrinks onto a disc of radius 8 placed off
	 * the centre: the enclosed area comes within 15% of the disc's, the orientation stays -1, and
	 * the int outline of scale 1 surrounds the disc centre with about the same pixel area.
	 */
	@Test
	public void keeperBringsTheSnakeOntoADarkDisc() {
		CTESnake snake = new CTESnake(discs(40, 40, new int[] { 17 }, new int[] { 22 }, 0), 2.5, 200, 5, 1.0, true, 0, 0, null);
		double startArea = snake.getArea();
		assertEquals(-1, snake.getOrientation());
		assertEquals(Math.PI * 40 * 40 / 9, startArea, 0.01 * startArea);

		new Snake2DKeeper().optimize(snake, null);

		double discArea = Math.PI * 8 * 8;
		assertEquals(-1, snake.getOrientation());
		assertEquals(discArea, snake.getArea(), 0.15 * discArea);
		Snake2DScale outline = snake.getScales()[1];
		assertTrue(outline.contains(17, 22));
		assertEquals(discArea, CTCellAnalyzer.getCellArea(outline), 0.15 * discArea);
		assertTrue(snake.energy() < -0.5);
	}

	/**
	 * Two frames of 80x80 with a 3 x 3 grid of discs, so the watershed gives the middle disc a
	 * basin away from the edges; the second frame is 10 brighter so no pixel counts as not
	 * moving. With the dialogs' defaults the middle cell is typed ESNAKE (1) and its outline, in
	 * ROI coordinates, surrounds the disc.
	 */
	@Test
	public void segmentationOutlinesTheCellWithTheSnake() throws Exception {
		String[] files = { "frame0.tif", "frame1.tif" };
		String[] folders = new String[2];
		int[] grid = { 14, 40, 66 };
		for (int channel = 0; channel < 2; channel++) {
			File folder = tmp.newFolder("ch" + channel);
			folders[channel] = folder.getPath();
			for (int frame = 0; frame < 2; frame++)
				IJ.saveAsTiff(new ImagePlus("f", discs(80, 80, grid, grid, 10 * frame)), new File(folder, files[frame]).getPath());
		}

		CTRunParameters parameters = new CTRunParameters();
		parameters.regionOffset = 3;
		parameters.sigmaNotMovingRegion = 0.008;
		parameters.sigma = 4;
		parameters.roiBox = new Rectangle(0, 0, 79, 79);
		CTExtractedData[] data = new CTExtractedData[2];

		CTSegmentation segmentation = new CTSegmentation(folders[0], files, folders[1], files, parameters, data);
		segmentation.doSegmentation();
		assertTrue(segmentation.isSuccessful());

		int cell = Math.round(data[0].getRegionLabelMap().getPixelValue(40, 40)) - 11;
		assertTrue(cell >= 0);
		assertEquals(1, data[0].getSegmentationType()[cell]);
		Polygon outline = data[0].getCellOutline()[cell];
		assertTrue(outline.contains(40, 40));
		// The disc spans 32..48 by 32..48; the outline stays within one pixel of it, closer than
		// the starting circle of radius 31 / 3 in the 31 x 31 region box.
		Rectangle bounds = outline.getBounds();
		assertTrue(bounds.toString(), new Rectangle(31, 31, 19, 19).contains(bounds));
		assertTrue(bounds.toString(), bounds.width >= 14 && bounds.height >= 14);
		assertTrue(data[0].getSegmentationQuality()[cell] < 0);
		// The run reads param.xml from the working folder: scale 2 gives a steerable energy
		assertNotEquals(0, data[0].getEnergySteerable4Ch1()[cell], 0);
	}
}
