/*
 * Checks that CTStatistics.segmentationPerformance, given per-frame region types, areas and
 * qualities, opens four chart windows with the expected counts, means and deviation bands, and
 * that disposeAll closes all four. Charts are looked up by window class among the open frames, so
 * each assertion reads the dataset straight from the displayed chart.
 */
package structures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import display.CTLineDeviationChart;
import display.CTLinesDeviationChart;
import display.CTStackedBarChart;
import display.XYLineChart;

import java.awt.Frame;

import javax.swing.JFrame;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.xy.IntervalXYDataset;
import org.jfree.data.xy.XYDataset;
import org.junit.Test;

public class CTStatisticsTest {

	private static CTExtractedData frame(int[] type, double[] area, double[] quality) {
		CTExtractedData data = new CTExtractedData();
		data.setNregions(type.length);
		data.setSegmentationType(type);
		data.setCellArea(area);
		data.setSegmentationQuality(quality);
		return data;
	}

	/** The visible chart window of the given class, or null. */
	private static JFrame window(Class<?> kind) {
		// Frames left by earlier tests may linger, so only visible ones count; the first match is
		// returned.
		for (Frame f : Frame.getFrames())
			if (kind.isInstance(f) && f.isVisible())
				return (JFrame) f;
		return null;
	}

	private static JFreeChart chart(Class<?> kind) {
		// Assumes the chart window's content pane is the ChartPanel itself.
		return ((ChartPanel) window(kind).getContentPane()).getChart();
	}

	/** Frame 1: an ovuscule, two E-Snakes and a region; frame 2: two E-Snakes. */
	@Test
	public void chartsShowCountsAndMeansAndCloseTogether() {
		CTExtractedData[] data = {
				frame(new int[] {0, 1, 1, 2}, new double[] {10, 20, 40, 30}, new double[] {0.2, 0.8, 0.6, 0.5}),
				frame(new int[] {1, 1}, new double[] {50, 70}, new double[] {0.9, 0.7})};
		CTStatistics statistics = new CTStatistics();
		statistics.segmentationPerformance(data);

		CategoryDataset bars = chart(CTStackedBarChart.class).getCategoryPlot().getDataset();
		// Rows are types 0 to 2 and columns frames 1 and 2; zero counts must be stored as values,
		// or intValue would fail on null.
		int[][] counts = {{1, 0}, {2, 2}, {1, 0}};
		for (int type = 0; type < 3; type++)
			for (int f = 0; f < 2; f++)
				assertEquals(counts[type][f], bars.getValue("" + type, "" + (f + 1)).intValue());

		XYDataset cells = chart(XYLineChart.class).getXYPlot().getDataset();
		assertEquals(2, cells.getItemCount(0));
		assertEquals(1, cells.getXValue(0, 0), 0);
		// One point per frame, x one-based: 4 regions in frame 1, 2 in frame 2.
		assertEquals(4, cells.getYValue(0, 0), 0);
		assertEquals(2, cells.getYValue(0, 1), 0);

		IntervalXYDataset area = (IntervalXYDataset) chart(CTLineDeviationChart.class).getXYPlot().getDataset();
		assertEquals(25, area.getYValue(0, 0), 1e-9);
		// Frame 1 areas 10, 20, 40 and 30 have mean 25 and squared deviations summing to 500,
		// which over 4 gives 125, so the band is the population deviation; frame 2 gives 60 plus
		// or minus 10.
		assertEquals(25 + Math.sqrt(125), area.getEndYValue(0, 0), 1e-9);
		assertEquals(60, area.getYValue(0, 1), 1e-9);
		assertEquals(50, area.getStartYValue(0, 1), 1e-9);

		// One line per type; the ovuscule and the region have no point on frame 2.
		IntervalXYDataset quality = (IntervalXYDataset) chart(CTLinesDeviationChart.class).getXYPlot().getDataset();
		assertEquals(3, quality.getSeriesCount());
		assertEquals(1, quality.getItemCount(0));
		assertEquals(0.2, quality.getYValue(0, 0), 1e-9);
		assertEquals(0.7, quality.getYValue(1, 0), 1e-9);
		// E-Snake qualities 0.8 and 0.6 average 0.7 with deviation 0.1.
		assertEquals(0.6, quality.getStartYValue(1, 0), 1e-9);
		assertEquals(2, quality.getXValue(1, 1), 0);
		assertEquals(0.8, quality.getYValue(1, 1), 1e-9);
		assertEquals(1, quality.getItemCount(2));
		assertEquals(0.5, quality.getYValue(2, 0), 1e-9);
		// The legend tells the types' lines apart
		assertNotNull(chart(CTLinesDeviationChart.class).getLegend());

		// Collected before disposal, since window only finds visible frames.
		JFrame[] opened = {window(CTStackedBarChart.class), window(XYLineChart.class),
				window(CTLineDeviationChart.class), window(CTLinesDeviationChart.class)};
		statistics.disposeAll();
		for (JFrame f : opened)
			assertFalse(f.isDisplayable());
	}
}
