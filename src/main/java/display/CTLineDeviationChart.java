/*
 * Opens a Swing frame with one XY line chart in which every point carries a shaded band from y
 * minus to y plus its deviation, all in the caller's colour. getData builds the interval dataset,
 * ChartFactory makes the chart, and the DeviationRenderer swapped in afterwards draws the bands.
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
import org.jfree.chart.renderer.xy.DeviationRenderer;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYIntervalSeries;
import org.jfree.data.xy.XYIntervalSeriesCollection;

public class CTLineDeviationChart extends JFrame {

	public CTLineDeviationChart(String applicationTitle,String axis,Color color,Vector<Point2D.Double> data,Vector<Point2D.Double> std) {

		super(applicationTitle);

		XYDataset dataSet = getData(data,std);
		// The three false flags turn off the legend, tooltips and URLs for the single unnamed
		// series.
		JFreeChart chart = ChartFactory.createXYLineChart(null,
				"Frame",axis,dataSet,PlotOrientation.VERTICAL,
				false, false, false);

		final XYPlot plot = (XYPlot)chart.getPlot();
		final DeviationRenderer renderer = new DeviationRenderer();
		renderer.setSeriesLinesVisible(0,true);
		renderer.setSeriesShapesVisible(0,true);
		renderer.setSeriesPaint(0,color);
		renderer.setSeriesFillPaint(0,color);
		plot.setRenderer(renderer);

		ChartPanel chartPanel = new ChartPanel(chart);
		setContentPane(chartPanel);
	}

	private static XYDataset getData(Vector<Point2D.Double> data,Vector<Point2D.Double> std) {

		XYIntervalSeries series = new XYIntervalSeries("");
		int length = data.size();
		for(int i = 0; i < length; i += 1){
			// Points are paired with std by index and only std's y is used, so std needs at least
			// as many entries as data. For example, point (4, 10) with std y 2 gives a band from 8
			// to 12 at x 4.
			series.add(data.elementAt(i).x,data.elementAt(i).x,data.elementAt(i).x,data.elementAt(i).y,data.elementAt(i).y-std.elementAt(i).y,data.elementAt(i).y+std.elementAt(i).y);
		}
		final XYIntervalSeriesCollection dataSet = new XYIntervalSeriesCollection();
		dataSet.addSeries(series);
		return dataSet;
	}
}
