/*
 * Checks that XML written by CTOutput.saveXML is read back by CTInput.loadXML and writes back byte
 * for byte, that files with the wrong frame count or cut short are refused, and that image folders
 * are listed and read with an optional crop. The helpers build the saved state: values hands out
 * distinct numbers, frame fills one CTExtractedData with outlines, their bounding extremes and
 * every double[] measure, and saveTwoFrames writes a two-frame dataset with a division into the
 * temporary folder.
 */
package io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.Roi;
import ij.process.FloatProcessor;

import java.awt.Polygon;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import structures.CTConnectivity;
import structures.CTExtractedData;
import structures.CTRunParameters;

public class CTInputTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// Every measure gets values no other measure has, so a field read into the wrong array shows up.
	private double next = 0.25;

	/**
	 * Each call continues from the shared counter: with next at 0.25 the first call gives 1.75,
	 * 3.25 and so on, so no value repeats within a test.
	 */
	private double[] values(int n) {
		double[] v = new double[n];
		for (int i = 0; i < n; i++)
			v[i] = next += 1.5;
		return v;
	}

	private CTExtractedData frame(Polygon[] outlines, int[] types) throws Exception {
		int n = outlines.length;
		CTExtractedData d = new CTExtractedData();
		d.setNregions(n);
		d.setCellOutline(outlines);
		d.setSegmentationType(types);
		int[] xmin = new int[n], xmax = new int[n], ymin = new int[n], ymax = new int[n];
		for (int j = 0; j < n; j++) {
			Rectangle b = outlines[j].getBounds();
			// The extremes come from the bounding box with the maximum as x + width, so the square
			// 2..6 gives xmin 2 and xmax 6.
			xmin[j] = b.x; xmax[j] = b.x + b.width; ymin[j] = b.y; ymax[j] = b.y + b.height;
		}
		d.setRegionXmin(xmin); d.setRegionXmax(xmax); d.setRegionYmin(ymin); d.setRegionYmax(ymax);
		// Width and height are derived from the extremes, so they must be recomputed after the
		// four setters above.
		d.recomputeRegionWidthFromExtremes(); d.recomputeRegionHeightFromExtremes();
		// Every double[] measure: centroids, areas, means, minima, energies, quality, circularity...
		for (Method m : CTExtractedData.class.getMethods())
			if (m.getName().startsWith("set") && m.getParameterTypes()[0] == double[].class)
				m.invoke(d, (Object) values(n));
		return d;
	}

	/** Two frames: cell 1 of frame 0 divides into cells 0 and 1 of frame 1. Returns the base name. */
	private String saveTwoFrames() throws Exception {
		CTRunParameters p = new CTRunParameters();
		p.roiBox = new Rectangle(3, 4, 20, 12);
		p.lambda = 0.5; p.sigma = 1.5; p.sigmaNotMovingRegion = 2.5; p.regionOffset = 6;
		p.upDisplacement = 7.5; p.downDisplacement = 8.5; p.lateralDisplacement = 9.5; p.regularizationIter = 10;
		// The first cell of frame 1 has an empty outline, so the round trip must cope with a
		// region of no points.
		CTExtractedData[] data = {
				frame(new Polygon[] { new Polygon(new int[] { 2, 6, 6, 2 }, new int[] { 2, 2, 6, 6 }, 4),
						new Polygon(new int[] { 10, 14, 12 }, new int[] { 3, 3, 9 }, 3) }, new int[] { 1, 2 }),
				frame(new Polygon[] { new Polygon(), new Polygon(new int[] { 8, 11, 11 }, new int[] { 1, 1, 5 }, 3) },
						new int[] { 0, 1 }) };
		// A NaN quality checks that a missing value survives saving and loading.
		data[0].getSegmentationQuality()[0] = Double.NaN;
		CTConnectivity[] links = { new CTConnectivity(2), new CTConnectivity(2) };
		links[0].trackLabel = new int[] { 0, 1 };
		// Cell 1 of frame 0 lists both children, and both frame-1 cells name it as mother below,
		// so the division is stored from both sides.
		links[0].children[1].addElement(0);
		links[0].children[1].addElement(1);
		links[1].trackLabel = new int[] { 2, 3 };
		links[1].mother = new int[] { 1, 1 };
		String base = new File(tmp.getRoot(), "saved").getPath();
		CTOutput.saveXML(base, p, data, links);
		return base;
	}

	@Test
	public void loadXMLReadsBackWhatSaveXMLWrote() throws Exception {
		String base = saveTwoFrames();
		CTRunParameters p = new CTRunParameters();
		CTExtractedData[] data = new CTExtractedData[2];
		CTConnectivity[] links = new CTConnectivity[2];
		assertTrue(CTInput.loadXML(base + ".xml", p, data, links));

		// Writing the loaded data again gives the same file: every value, type, outline and link
		// went back to its own place.
		String again = new File(tmp.getRoot(), "again").getPath();
		CTOutput.saveXML(again, p, data, links);
		assertEquals(new String(Files.readAllBytes(new File(base + ".xml").toPath()), "UTF-8"),
				new String(Files.readAllBytes(new File(again + ".xml").toPath()), "UTF-8"));

		assertEquals(1, links[1].frame);
		// The label map has the ROI size and labels each cell with 11 + its index, as the overlay
		// reads it on a click.
		FloatProcessor map = data[0].getRegionLabelMap();
		assertEquals(20, map.getWidth());
		assertEquals(12, map.getHeight());
		// get returns the raw bits of the float pixel, hence intBitsToFloat; (3,4) lies in the
		// square, (12,5) in cell 1's triangle and (8,4) between them.
		assertEquals(11, Math.round(Float.intBitsToFloat(map.get(3, 4))));
		assertEquals(12, Math.round(Float.intBitsToFloat(map.get(12, 5))));
		assertEquals(0, Math.round(Float.intBitsToFloat(map.get(8, 4))));
		// (6,6), the square's far corner, stays unlabelled.
		assertEquals(0, Math.round(Float.intBitsToFloat(map.get(6, 6))));
		// In frame 1 the empty outline of cell 0 labels nothing, and (10,2) lies inside cell 1's
		// triangle.
		assertEquals(12, Math.round(Float.intBitsToFloat(data[1].getRegionLabelMap().get(10, 2))));
	}

	@Test
	public void loadXMLRefusesTruncatedOrMismatchedFiles() throws Exception {
		String base = saveTwoFrames();
		File saved = new File(base + ".xml");
		byte[] all = Files.readAllBytes(saved.toPath());

		// Two frames in the file, one stack selected
		assertFalse(CTInput.loadXML(saved.getPath(), new CTRunParameters(), new CTExtractedData[1],
				new CTConnectivity[1]));

		File cut = tmp.newFile("cut.xml");
		// Half the bytes cut the XML mid-document, which loadXML must report with false.
		Files.write(cut.toPath(), Arrays.copyOf(all, all.length / 2));
		assertFalse(CTInput.loadXML(cut.getPath(), new CTRunParameters(), new CTExtractedData[2],
				new CTConnectivity[2]));
	}

	@Test
	public void listsImagesInNameOrderAndReadsThemCropped() throws IOException {
		File folder = tmp.newFolder("frames");
		FloatProcessor fp = new FloatProcessor(8, 6);
		// Pixel (x, y) holds x + 8y, so cropped values reveal their source position.
		for (int i = 0; i < 48; i++)
			fp.setf(i, i);
		IJ.saveAsTiff(new ImagePlus("", fp), new File(folder, "t02.tif").getPath());
		// Only the tif holds an image; the empty files test filtering by extension, case and the
		// ._ prefix.
		for (String name : new String[] { "t04.jpg", "notes.txt", "t01.PNG", "._t00.tif", "t03.xml", "t00.gif" })
			new File(folder, name).createNewFile();

		assertArrayEquals(new String[] { "t00.gif", "t01.PNG", "t02.tif", "t04.jpg" },
				CTInput.getListDir(folder.getPath()));
		// A missing folder and a folder without images both give null.
		assertNull(CTInput.getListDir(new File(folder, "missing").getPath()));
		assertNull(CTInput.getListDir(tmp.newFolder("text").getPath()));

		FloatProcessor whole = CTInput.readProcessor(folder.getPath(), "t02.tif", null);
		assertEquals(8, whole.getWidth());
		FloatProcessor cropped = CTInput.readProcessor(folder.getPath(), "t02.tif", new Roi(2, 1, 5, 4));
		assertEquals(5, cropped.getWidth());
		assertEquals(4, cropped.getHeight());
		// With the crop origin at (2,1), pixel (0,0) holds 2 + 8 and (4,3) maps to (6,4), holding
		// 6 + 32.
		assertEquals(8 + 2, cropped.getf(0, 0), 0);
		assertEquals(4 * 8 + 6, cropped.getf(4, 3), 0);
	}

	/** The param.xml shipped in the working folder gives the LoG threshold 0 and the steerable scale 2; no file gives null. */
	@Test
	public void readsTheFeatureParameters() {
		assertArrayEquals(new double[] { 0, 2 }, CTInput.loadParamXML("param.xml"), 0);
		assertNull(CTInput.loadParamXML(new File(tmp.getRoot(), "param.xml").getPath()));
	}
}
