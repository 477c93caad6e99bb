package segmentation;

import ij.ImagePlus;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;

import java.awt.Color;

/**
 * Views of a watershed labels map (basins MINLABEL + 1, MINLABEL + 2, ..., dams 0), each opened
 * in its own image window.
 */
public class CTWatershedDisplay {

	/**
	 * Dams in white on a black background.
	 */
	public static void showDams(FloatProcessor labels) {
		int width = labels.getWidth();
		int height = labels.getHeight();
		ByteProcessor dams = new ByteProcessor(width, height);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				if (Math.round(labels.getPixelValue(x, y)) == 0)
					dams.set(x, y, 255);
		new ImagePlus("Watershed dams", dams).show();
	}

	/**
	 * Basin MINLABEL + 1 + i in colours[i % colours.length], dams in black.
	 */
	public static void showBasins(FloatProcessor labels, Color[] colours) {
		int width = labels.getWidth();
		int height = labels.getHeight();
		ColorProcessor basins = new ColorProcessor(width, height);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++) {
				int l = Math.round(labels.getPixelValue(x, y));
				if (l != 0)
					basins.set(x, y, colours[(int) (l - (CTWatershedProcessing.MINLABEL + 1)) % colours.length].getRGB());
			}
		new ImagePlus("Watershed basins", basins).show();
	}

	/**
	 * The labels themselves as grey levels, from black (dams) to white (last basin).
	 */
	public static void showLabelizedBasins(FloatProcessor labels) {
		FloatProcessor grey = (FloatProcessor) labels.duplicate();
		grey.resetMinAndMax();
		new ImagePlus("Watershed labelized basins", grey).show();
	}

	/**
	 * The labels as grey levels with a red cross of five pixels on each gravity center
	 * (centroidsX[i], centroidsY[i]).
	 */
	public static void showGravityCenters(FloatProcessor labels, double[] centroidsX, double[] centroidsY) {
		FloatProcessor grey = (FloatProcessor) labels.duplicate();
		grey.resetMinAndMax();
		ColorProcessor centers = (ColorProcessor) grey.convertToRGB();
		centers.setColor(Color.red);
		for (int i = 0; i < centroidsX.length; i++) {
			int x = (int) Math.round(centroidsX[i]);
			int y = (int) Math.round(centroidsY[i]);
			centers.drawLine(x - 2, y, x + 2, y);
			centers.drawLine(x, y - 2, x, y + 2);
		}
		new ImagePlus("Watershed gravity centers", centers).show();
	}
}
