package segmentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.process.FloatProcessor;

import java.awt.Polygon;
import java.awt.Rectangle;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import structures.CTExtractedData;
import structures.CTRunParameters;

public class CTSegmentationTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes two frames of a dark disc of radius 5 centred at (6, 20), one pixel from the left
	 * edge, the second frame 10 brighter everywhere so no pixel counts as not moving.
	 */
	private File channel(String name) throws Exception {
		File folder = tmp.newFolder(name);
		for (int frame = 0; frame < 2; frame++) {
			FloatProcessor fp = new FloatProcessor(48, 40);
			for (int y = 0; y < 40; y++)
				for (int x = 0; x < 48; x++)
					fp.putPixelValue(x, y, ((x - 6) * (x - 6) + (y - 20) * (y - 20) <= 25 ? 60 : 200) + 10 * frame);
			IJ.saveAsTiff(new ImagePlus("f", fp), new File(folder, "frame" + frame + ".tif").getPath());
		}
		return folder;
	}

	/**
	 * With the dialogs' defaults the disc's box reaches the image edge, so the snake is skipped
	 * and the cell is outlined by the threshold path: type 2 (REGION), an outline around the disc
	 * in ROI coordinates, a positive quality.
	 */
	@Test
	public void blobAtTheEdgeIsOutlinedByThreshold() throws Exception {
		String ch1 = channel("ch1").getPath();
		String ch2 = channel("ch2").getPath();
		String[] files = { "frame0.tif", "frame1.tif" };

		CTRunParameters parameters = new CTRunParameters();
		parameters.regionOffset = 3;
		parameters.sigmaNotMovingRegion = 0.008;
		parameters.sigma = 4;
		parameters.roiBox = new Rectangle(1, 1, 46, 38);
		CTExtractedData[] data = new CTExtractedData[2];

		CTSegmentation segmentation = new CTSegmentation(ch1, files, ch2, files, parameters, data);
		segmentation.doSegmentation();
		assertTrue(segmentation.isSuccessful());

		// The disc centre (6, 20) is (5, 19) in the ROI.
		int cell = Math.round(data[0].getRegionLabelMap().getPixelValue(5, 19)) - 11;
		assertTrue(cell >= 0);
		assertEquals(2, data[0].getSegmentationType()[cell]);
		Polygon outline = data[0].getCellOutline()[cell];
		assertTrue(outline.contains(5, 19));
		// The disc spans x 0..10 and y 14..24 in the ROI; the dilated outline stays within one
		// pixel of it.
		Rectangle bounds = outline.getBounds();
		assertTrue(bounds.toString(), new Rectangle(0, 13, 12, 13).contains(bounds));
		assertTrue(bounds.toString(), bounds.width >= 8 && bounds.height >= 8);
		assertTrue(data[0].getSegmentationQuality()[cell] > 0);
		// The outline takes in background pixels of 200 around the disc's 60, so the pixels inside
		// it spread around their mean.
		double spread = data[0].getCellMeanVScellStdCh1()[cell];
		assertTrue("" + spread, spread > 0.1);
	}
}
