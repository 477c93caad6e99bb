/*
 * Opens a Swing frame that plots several XY series as lines with shaded deviation bands. getData
 * turns each data/std pair into one interval series. The constructor colours series i with
 * colorArray[i] and replaces the automatic legend with fixed items coloured by the same index, so
 * labels, series and colours line up by position.
 */
package display;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.util.Vector;

import javax.swing.JFrame;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.DeviationRenderer;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYIntervalSeries;
import org.jfree.data.xy.XYIntervalSeriesCollection;

public class CTLinesDeviationChart extends JFrame {

	/**
	 * Index i gives the colour of both series i and legend label i.
	 */
	private static Color[] colorArray={Color.red,Color.yellow,Color.blue,Color.green,Color.cyan}; //max 5 classes

	public CTLinesDeviationChart(String applicationTitle,String axis,Vector<Point2D.Double>[] data,Vector<Point2D.Double>[] std,String[] legend) {

		super(applicationTitle);
		// With more than five labels the constructor returns before building a chart, so the frame
		// has its title but no chart content.
		if(legend.length>colorArray.length){
			//only 5 classes have a colour
			return;
		}

		XYDataset dataSet = getData(data,std);
		JFreeChart chart = ChartFactory.createXYLineChart(null,
				"Frame",axis,dataSet,PlotOrientation.VERTICAL,
				true, false, false);
		
		XYPlot plot = (XYPlot)chart.getPlot();
		DeviationRenderer renderer = new DeviationRenderer();
		for(int i=0;i<data.length;i++){
			renderer.setSeriesLinesVisible(i,true);
			renderer.setSeriesShapesVisible(i,true);
			// Series are coloured by position, so at most five series can be drawn.
			renderer.setSeriesPaint(i,colorArray[i]);
			renderer.setSeriesFillPaint(i,colorArray[i]);
		}
		plot.setRenderer(renderer);
		plot.setFixedLegendItems(createLegendItems(legend));

		ChartPanel chartPanel = new ChartPanel(chart);
		setContentPane(chartPanel);
	}

	private static XYDataset getData(Vector<Point2D.Double>[] data,Vector<Point2D.Double>[] std) {

		XYIntervalSeriesCollection dataSet = new XYIntervalSeriesCollection();

		for(int k=0;k<data.length;k++){
			int length = data[k].size();
			// Keys are "0", "1", ... by index; the visible legend comes from createLegendItems,
			// not from these keys.
			XYIntervalSeries series = new XYIntervalSeries("" + k);
			for(int i = 0; i < length; i += 1){
				// std[k] needs at least as many points as data[k], and its y is the half-width of
				// the band around each y.
				series.add(data[k].elementAt(i).x,data[k].elementAt(i).x,data[k].elementAt(i).x,data[k].elementAt(i).y,data[k].elementAt(i).y-std[k].elementAt(i).y,data[k].elementAt(i).y+std[k].elementAt(i).y);
			}
			dataSet.addSeries(series);
		}
		
		return dataSet;
	}
	
	private static LegendItemCollection createLegendItems(String[] legend){

		int nLabels = legend.length;
		LegendItemCollection legenditemcollection = new LegendItemCollection();
		for(int i = 0; i < nLabels; i++){
			// "-" is the description; the null tooltip and URL leave those unset.
			LegendItem legenditem = new LegendItem(legend[i],"-",null,null,Plot.DEFAULT_LEGEND_ITEM_BOX,colorArray[i]);
			legenditemcollection.add(legenditem);
		}
		return legenditemcollection;
	}
}
