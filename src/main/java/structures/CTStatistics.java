package structures;

import display.CTLineDeviationChart;
import display.CTLinesDeviationChart;
import display.CTStackedBarChart;
import display.XYLineChart;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.util.Vector;

import javax.swing.JFrame;

/**
 * Charts of the segmentation results, one bar or point per frame. Frames are numbered from 1 on
 * every x axis, as the stacked bar chart numbers its bars.
 */
public class CTStatistics {

	/**
	 * Size of the chart inside each window. The four windows of one call are laid out two by two
	 * from the top left corner of the screen.
	 */
	private static final int CHARTWIDTH = 500;
	private static final int CHARTHEIGHT = 300;

	/**
	 * Every window opened so far, for disposeAll. A second call adds four more windows and leaves
	 * the first four open.
	 */
	private Vector<JFrame> windows = new Vector<JFrame>();

	/**
	 * Opens four charts from the frames' data: the number of cells of each segmentation type per
	 * frame, the number of cells per frame, the mean cell area with its standard deviation per
	 * frame, and the mean segmentation quality with its standard deviation per frame, one line per
	 * segmentation type. Standard deviations divide by the number of cells. A frame without cells
	 * has no point on the area chart, and a type without cells in a frame has no point on that
	 * frame in the quality chart, since there is no mean to draw. Each frame is read up to its
	 * getNregions, so the type, area and quality arrays must have at least that many entries, with
	 * types 0, 1 or 2. Nothing is shown while extractedData is still null, i.e. before the
	 * segmentation has run or results were loaded.
	 */
	@SuppressWarnings("unchecked")
	public void segmentationPerformance(CTExtractedData[] extractedData) {

		if (extractedData == null)
			return;
		int Nstack = extractedData.length;
		int Ntypes = CTExtractedData.segmentationTypeName.length;

		int[][] typeCount = new int[Ntypes][Nstack];
		Vector<Point2D.Double> cellCount = new Vector<Point2D.Double>();
		Vector<Point2D.Double> areaMean = new Vector<Point2D.Double>();
		Vector<Point2D.Double> areaStd = new Vector<Point2D.Double>();
		Vector<Point2D.Double>[] qualityMean = new Vector[Ntypes];
		Vector<Point2D.Double>[] qualityStd = new Vector[Ntypes];
		for (int type = 0; type < Ntypes; type++) {
			qualityMean[type] = new Vector<Point2D.Double>();
			qualityStd[type] = new Vector<Point2D.Double>();
		}

		for (int frame = 0; frame < Nstack; frame++) {
			int Nregions = extractedData[frame].getNregions();
			int[] segmentationType = extractedData[frame].getSegmentationType();
			double[] cellArea = extractedData[frame].getCellArea();
			double[] segmentationQuality = extractedData[frame].getSegmentationQuality();
			double x = frame + 1;

			cellCount.add(new Point2D.Double(x, Nregions));
			addMeanAndStd(cellArea, Nregions, x, areaMean, areaStd);

			// Qualities are gathered per type, at the front of one row per type.
			double[][] typeQuality = new double[Ntypes][Nregions];
			for (int i = 0; i < Nregions; i++) {
				int type = segmentationType[i];
				typeQuality[type][typeCount[type][frame]] = segmentationQuality[i];
				typeCount[type][frame]++;
			}
			for (int type = 0; type < Ntypes; type++)
				addMeanAndStd(typeQuality[type], typeCount[type][frame], x, qualityMean[type], qualityStd[type]);
		}

		show(new CTStackedBarChart("Segmentation types", typeCount, CTExtractedData.segmentationTypeName), 0);
		show(new XYLineChart("Number of cells", "Cells", Color.blue, cellCount), 1);
		show(new CTLineDeviationChart("Cell area", "Mean cell area (px^2)", Color.magenta, areaMean, areaStd), 2);
		show(new CTLinesDeviationChart("Segmentation quality", "Mean segmentation quality", qualityMean, qualityStd, CTExtractedData.segmentationTypeName), 3);
	}

	/**
	 * Closes every chart window opened by segmentationPerformance.
	 */
	public void disposeAll() {

		for (int i = 0; i < windows.size(); i++)
			windows.elementAt(i).dispose();
		windows.clear();
	}

	/**
	 * Adds the point (x, mean) to mean and (x, standard deviation) to std, over the first n
	 * values; adds nothing when n is 0. Values 10, 20 and 30 give mean 20 and std 8.16.
	 */
	private static void addMeanAndStd(double[] values, int n, double x, Vector<Point2D.Double> mean, Vector<Point2D.Double> std) {

		if (n == 0)
			return;
		double sum = 0;
		for (int i = 0; i < n; i++)
			sum += values[i];
		double m = sum/n;
		double squares = 0;
		for (int i = 0; i < n; i++)
			squares += (values[i]-m)*(values[i]-m);
		mean.add(new Point2D.Double(x, m));
		std.add(new Point2D.Double(x, Math.sqrt(squares/n)));
	}

	/**
	 * Sizes the chart window, puts it in its place of the two by two layout (0 top left, 1 top
	 * right, 2 bottom left, 3 bottom right), shows it and keeps it for disposeAll.
	 */
	private void show(JFrame window, int place) {

		window.getContentPane().setPreferredSize(new Dimension(CHARTWIDTH, CHARTHEIGHT));
		window.pack();
		window.setLocation((place%2)*window.getWidth(), (place/2)*window.getHeight());
		window.setVisible(true);
		windows.add(window);
	}
}
