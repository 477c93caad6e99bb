/*
 * Shows a vector of 2D points as one connected line with point markers in a Swing window, with the
 * horizontal axis labelled "Frame" and the vertical axis named by the caller. The constructor
 * turns the points into a single-series dataset, builds a chart with no title, legend or tooltips,
 * and swaps in a renderer painted with the given colour. It then installs the chart panel as the
 * window content, but it neither sizes nor shows the frame.
 */
package display;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.util.Vector;

import javax.swing.JFrame;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class XYLineChart extends JFrame {

	public XYLineChart(String applicationTitle, String axis, Color color, Vector<Point2D.Double> data) {
		super(applicationTitle);
		XYDataset dataSet = getData(data);
		JFreeChart chart = ChartFactory.createXYLineChart(
				null,
				"Frame",
				axis,
				dataSet,
				PlotOrientation.VERTICAL,
				false, // display legend
				false, // tooltips
				false);

		XYPlot plot = (XYPlot) chart.getPlot();
		// Series 0 is the only series getData adds, so these three settings style the whole plot.
		XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();
		renderer.setSeriesLinesVisible(0, true);
		renderer.setSeriesShapesVisible(0, true);
		renderer.setSeriesPaint(0, color);
		plot.setRenderer(renderer);
		ChartPanel chartPanel = new ChartPanel(chart);
		setContentPane(chartPanel);
	}

	private static XYDataset getData(Vector<Point2D.Double> data) {
		XYSeries series = new XYSeries("");
		for (int i=0, length = data.size() ; i<length; i++) 
			series.add(data.elementAt(i).x,data.elementAt(i).y);
		XYSeriesCollection dataSet = new XYSeriesCollection();
		dataSet.addSeries(series);
		return dataSet;
	}
	
	
}
