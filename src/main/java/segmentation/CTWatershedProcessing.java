package segmentation;

import display.CTLUT;

import ij.IJ;
import ij.process.ByteProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import javax.swing.JTextArea;

/**
 * Treatment of the marker-based watershed: regions deletion, measurement of
 * basins, detection of neighborhood
 */

public class CTWatershedProcessing {

	/**
	 * Size of the colour lookup table built for displayBasins; it bounds how many basins get
	 * distinct colours.
	 */
	private static int MAXBASINS = 200000; // for color map
	private int off; // for offset for crop extraction
	private boolean animation = false;
	public static float MINLABEL = 10;
	
	private JTextArea taskLog = null;
	
	private boolean[] regionMask = null; // points that are markers
	private double[] centroidsX = null; // x points of the basins gravity center
	private double[] centroidsY = null; // y points of the basins gravity center
	private int[] xmin = null; // left bound coordinates of the basins
	private int[] ymin = null; // top bound coordinates of the basins
	private int[] xmax = null; // right bound coordinates of the basins
	private int[] ymax = null; // bottom bound coordinates of the basins
	private double[] area = null; // area of the basins;
	private boolean[] markedRegions = null; // true if the region touches a marker
	private boolean[][] neighborhoodMatrix = null; // true if regions are connected

	private int Nregions; // number of regions (basins)
	private FloatProcessor output = null;
	private ByteProcessor image = null;
	private int width, height;

	/**
	 * Rescales the float pixels linearly so minVal maps to 0 and maxVal to 255, e.g. minVal 100,
	 * maxVal 300, pixel 200 gives 127. regionMask is read row-major as x + width * y, so it needs
	 * at least width * height entries.
	 */
	public CTWatershedProcessing(ImageProcessor imageProcessor,
			boolean[] regionMask, int minVal, int maxVal, int off) {
		
		this.off = off;

		float[] data = (float[]) imageProcessor.getPixels();
		int[] dataf = new int[data.length];
		for (int i = 0; i < data.length; i++)
			dataf[i] = (int) (255.0 * (data[i] - minVal) / (float) (maxVal - minVal));
		FloatProcessor newFloat = new FloatProcessor(imageProcessor.getWidth(), imageProcessor.getHeight(), dataf);
		newFloat.resetMinAndMax();
		// No scaling here, so the 0..255 values computed above become the byte values directly.
		image = (ByteProcessor)newFloat.convertToByte(false);
		
		width = image.getWidth();
		height = image.getHeight();
		this.regionMask = regionMask;
	}

	public void setAnimation(boolean e) {
		animation = e;
	}
	
	public void setLog(JTextArea taskLog) {
		this.taskLog = taskLog;
	}
	
	private void writeLog(String message) {
		if (taskLog != null) {
			taskLog.append(message + "\n");
			// Moving the caret to the end keeps the newest line visible.
			taskLog.setCaretPosition(taskLog.getDocument().getLength());
		} else {
			IJ.log(message);
		}
	}

	/**
	 * watershed function
	 * 
	 * @return true if regions remain after deleting the marked ones
	 */
	public boolean watershed() {
		
		// A copy is passed, so whatever doWatershed does to its argument leaves image unchanged.
		ByteProcessor inputDuplicate = (ByteProcessor) image.duplicate();
		CTWatershed ws = new CTWatershed();
		ws.setLog(taskLog);
		if (animation)
			ws.enableAnimation();
		output = ws.doWatershed(inputDuplicate);
		findNregions();
		
		writeLog("Detecting marked regions...");
		findMarkedRegions();
		
		writeLog("Deleting marked regions...");
		deleteMarkedRegions();
		
		if (Nregions > 0) {
			findNeighborhood();
			measureBasins();
			return true;
		} 
		else return false;
		
	}

	/**
	 * Renumbers the kept regions consecutively and sets marked ones to 0. For example, with
	 * regions 0, 1, 2 and region 1 marked, region 0 becomes label MINLABEL + 1 and region 2
	 * becomes MINLABEL + 2.
	 */
	private void deleteMarkedRegions() {

		// Construction of the mapping array
		int []mapVector = new int[Nregions];
		int label = 1;
		for (int i = 0; i < Nregions; i++) {
			if (markedRegions[i])
				mapVector[i] = -1;
			else {
				mapVector[i] = label;
				label++;
			}
		}

		// pixel mapping from marked regions detection
		int width1 = width - 1;
		int height1 = height - 1;
		// The outermost one-pixel frame is not scanned, here or in the other per-pixel passes.
		for (int x = 1; x < width1; x++) 
			for (int y = 1; y < height1; y++) {
				int l = Math.round(output.getPixelValue(x, y));
				if (l != 0) {
					// Labels start at MINLABEL + 1 and 0 marks dams, so this turns a label into a
					// 0-based region index, e.g. 11 becomes 0 when MINLABEL is 10.
					l = (int) (l - (MINLABEL + 1));
					if (mapVector[l] == -1)
						output.putPixelValue(x, y, 0);
					else
						output.putPixelValue(x, y, mapVector[l] + MINLABEL);
				}
			}

		// The count is recomputed from the new maximum label, which stays correct only because the
		// kept labels are contiguous.
		findNregions();

	}

	/**
	 * Compute the number of regions from the labels map (resetMinAndMax)
	 */
	private void findNregions() {
	
		output.resetMinAndMax();
		// find the max => last label corresponds to the number of basins
		int maxClass = (int) output.getMax();
		Nregions = Math.round(maxClass - MINLABEL); // removing label of dams
		if (Nregions <= 0) writeLog("No regions left");
	}

	/**
	 * neighborhood matrix representing relationship between basins
	 * 
	 * @return adjacency matrix
	 */
	public boolean[][] getNeighborhoodMatrix() {
		return neighborhoodMatrix;
	}

	/**
	 * Compute the adjacency matrix for the labels map
	 */
	private void findNeighborhood() {

		int l, l1, l2, l3, l4, l5, l6, l7, l8, l9, l10, l11, l12, l13, l14, l15, l16;
		neighborhoodMatrix = new boolean[Nregions][Nregions];
		for (int i = 0; i < Nregions; i++) {
			for (int j = 0; j < Nregions; j++) {
				neighborhoodMatrix[i][j] = false;
			}
		}

		// neighborhood measurement from 5x5 window
		int width2 = width - 2;
		int height2 = height - 2;
		for (int x = 2; x < width2; x++) {
			for (int y = 2; y < height2; y++) {

				l = Math.round(output.getPixelValue(x, y));
				if (l != 0) {
					l = (int) (l - (MINLABEL + 1));

					// detection of neighbors - external border
					l1 = Math.round(output.getPixelValue(x + 2, y - 2));
					l2 = Math.round(output.getPixelValue(x + 2, y - 1));
					l3 = Math.round(output.getPixelValue(x + 2, y));
					l4 = Math.round(output.getPixelValue(x + 2, y + 1));
					l5 = Math.round(output.getPixelValue(x + 2, y + 2));
					l6 = Math.round(output.getPixelValue(x - 2, y - 2));
					l7 = Math.round(output.getPixelValue(x - 2, y - 1));
					l8 = Math.round(output.getPixelValue(x - 2, y));
					l9 = Math.round(output.getPixelValue(x - 2, y + 1));
					l10 = Math.round(output.getPixelValue(x - 2, y + 2));
					l11 = Math.round(output.getPixelValue(x - 1, y - 2));
					l12 = Math.round(output.getPixelValue(x, y - 2));
					l13 = Math.round(output.getPixelValue(x + 1, y - 2));
					l14 = Math.round(output.getPixelValue(x - 1, y + 2));
					l15 = Math.round(output.getPixelValue(x, y + 2));
					l16 = Math.round(output.getPixelValue(x + 1, y + 2));

					if (l1 != 0) {
						l1 = (int) (l1 - (MINLABEL + 1));
						neighborhoodMatrix[l][l1] = true;
					}
					if (l2 != 0) {
						l2 = (int) (l2 - (MINLABEL + 1));
						neighborhoodMatrix[l][l2] = true;
					}
					if (l3 != 0) {
						l3 = (int) (l3 - (MINLABEL + 1));
						neighborhoodMatrix[l][l3] = true;
					}
					if (l4 != 0) {
						l4 = (int) (l4 - (MINLABEL + 1));
						neighborhoodMatrix[l][l4] = true;
					}
					if (l5 != 0) {
						l5 = (int) (l5 - (MINLABEL + 1));
						neighborhoodMatrix[l][l5] = true;
					}

					if (l6 != 0) {
						l6 = (int) (l6 - (MINLABEL + 1));
						neighborhoodMatrix[l][l6] = true;
					}
					if (l7 != 0) {
						l7 = (int) (l7 - (MINLABEL + 1));
						neighborhoodMatrix[l][l7] = true;
					}
					if (l8 != 0) {
						l8 = (int) (l8 - (MINLABEL + 1));
						neighborhoodMatrix[l][l8] = true;
					}
					if (l9 != 0) {
						l9 = (int) (l9 - (MINLABEL + 1));
						neighborhoodMatrix[l][l9] = true;
					}
					if (l10 != 0) {
						l10 = (int) (l10 -(MINLABEL + 1));
						neighborhoodMatrix[l][l10] = true;
					}

					if (l11 != 0) {
						l11 = (int) (l11 - (MINLABEL + 1));
						neighborhoodMatrix[l][l11] = true;
					}
					if (l12 != 0) {
						l12 = (int) (l12 - (MINLABEL + 1));
						neighborhoodMatrix[l][l12] = true;
					}
					if (l13 != 0) {
						l13 = (int) (l13 - (MINLABEL + 1));
						neighborhoodMatrix[l][l13] = true;
					}
					if (l14 != 0) {
						l14 = (int) (l14 - (MINLABEL + 1));
						neighborhoodMatrix[l][l14] = true;
					}
					if (l15 != 0) {
						l15 = (int) (l15 - (MINLABEL + 1));
						neighborhoodMatrix[l][l15] = true;
					}
					if (l16 != 0) {
						l16 = (int) (l16 - (MINLABEL + 1));
						neighborhoodMatrix[l][l16] = true;
					}
				}
			}
		}
	}

	/**
	 * Compute region labels that intersect the wrong cell markers
	 */
	private void findMarkedRegions() {

		// marked labels detection
		markedRegions = new boolean[Nregions];
		int width1 = width - 1;
		int height1 = height - 1;
		for (int x = 1; x < width1; x++) 
			for (int y = 1; y < height1; y++) {
				int l = Math.round(output.getPixelValue(x, y));
				if (l != 0 && regionMask[x + width * y]) {
					l = (int) (l - (MINLABEL + 1));
					markedRegions[l] = true;
				}
			}
	}

	/**
	 * return the map of the regions created by watershed
	 * 
	 * @return region map of labels
	 */
	public FloatProcessor getLabelsMap() {
		return output;
	}

	/**
	 * display dams borders of basins
	 */
	public void displayDams() {
		CTWatershedDisplay.showDams(output);
	}

	/**
	 * display basins with a color lookup table
	 */
	public void displayBasins() {
		CTWatershedDisplay.showBasins(output, CTLUT.createLUTColor(MAXBASINS));
	}

	/**
	 * display labelled basins in different region intensity colors
	 */
	public void displayLabelizedBasins() {
		CTWatershedDisplay.showLabelizedBasins(output);
	}

	/**
	 * display gravity center of basins
	 */
	public void displayCentroids() {
		CTWatershedDisplay.showGravityCenters(output, centroidsX, centroidsY);
	}

	/**
	 * basins measurement
	 */
	public void measureBasins() {

		int l;
		area = new double[Nregions];
		centroidsX = new double[Nregions];
		centroidsY = new double[Nregions];
		xmin = new int[Nregions];
		ymin = new int[Nregions];
		xmax = new int[Nregions];
		ymax = new int[Nregions];

		int width1 = width - 1;
		int height1 = height - 1;

		for (l = 0; l < Nregions; l++) {
			area[l] = 0;
			centroidsX[l] = 0;
			centroidsY[l] = 0;
			xmin[l] = width1; // take in account image borders from treatment
			ymin[l] = height1; // take in account image borders from treatment
			xmax[l] = 0;
			ymax[l] = 0;
		}

		// pixels mapping
		for (int tx = 1; tx < width1; tx++) {
			for (int ty = 1; ty < height1; ty++) {

				l = Math.round(output.getPixelValue(tx, ty));

				if (l != 0) {
					l = (int) (l - (MINLABEL + 1));
					if (tx < xmin[l])
						xmin[l] = tx;
					if (ty < ymin[l])
						ymin[l] = ty;
					if (tx > xmax[l])
						xmax[l] = tx;
					if (ty > ymax[l])
						ymax[l] = ty;
					centroidsX[l] += tx;
					centroidsY[l] += ty;
					area[l]++;
				}
			}
		}
		
		// realize average for centroids
		for (l = 0; l < Nregions; l++) {
			if (area[l] > 0) {
				centroidsX[l] /= area[l];
				centroidsY[l] /= area[l];
			}
		}
		
		// enlarge the bounding boxes by the offset, clamped to the image (0 to width1, height1)
		for(int i=0;i<Nregions;i++) {
			xmin[i] -= off;
			if (xmin[i] < 0)
				xmin[i] = 0;
			ymin[i] -= off;
			if (ymin[i] < 0)
				ymin[i] = 0;
			xmax[i] += off;
			if (xmax[i] > width1)
				xmax[i] = width1;
			ymax[i] += off;
			if (ymax[i] > height1)
				ymax[i] = height1;
		}
	}

	/**
	 * get the min coordinates x of bounding box for each region
	 * 
	 * @return array of min x coordinate
	 */
	public int[] getXminRegions() {
		return xmin;
	}

	/**
	 * get the min coordinates y of bounding box for each region
	 * 
	 * @return array of min y coordinate
	 */
	public int[] getYminRegions() {
		return ymin;
	}

	/**
	 * get the max coordinates x of bounding box for each region
	 * 
	 * @return array of max x coordinate
	 */
	public int[] getXmaxRegions() {
		return xmax;
	}

	/**
	 * get the max coordinates y of bounding box for each region
	 * 
	 * @return array of max y coordinate
	 */
	public int[] getYmaxRegions() {
		return ymax;
	}

	/**
	 * get the number of the regions
	 * 
	 * @return number of regions
	 */
	public int getNregions() {
		return Nregions;
	}

	/**
	 * get the area of the regions
	 * 
	 * @return area of each basins
	 */
	public double[] getArea() {
		return area;
	}

	/**
	 * get the centroids x of the regions
	 * 
	 * @return the centroids x of each basins
	 */
	public double[] getCentroidsX() {
		return centroidsX;
	}

	/**
	 * get the centroids y of the regions
	 * 
	 * @return the centroids y of each basins
	 */
	public double[] getCentroidsY() {
		return centroidsY;
	}
}
