/*
 * Opens a Swing frame with a stacked bar chart: one bar per column of data, numbered from 1 along
 * the "Frame" axis, with each row stacked as its own coloured series. getData fills the category
 * dataset. createChart then installs a GroupedStackedBarRenderer with colours from the five-entry
 * table and fixes the legend to the caller's labels, matched to rows by index.
 */
package display;

import java.awt.Color;

import javax.swing.JFrame;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.GroupedStackedBarRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;

public class CTStackedBarChart extends JFrame {

	private static Color[] colorArray={Color.red,Color.yellow,Color.blue,Color.green,Color.cyan}; //max 5 classes

	public CTStackedBarChart(String applicationTitle, int[][] data, String[] legend) {

		super(applicationTitle);
		// More than five labels leave the frame titled but without a chart.
		if(legend.length > colorArray.length){
			//only 5 classes have a colour
			return;
		}
		CategoryDataset dataset = getData(data);
		JFreeChart chart = createChart(dataset,legend);

		ChartPanel chartPanel = new ChartPanel(chart);
		setContentPane(chartPanel);
	}
	
	private static CategoryDataset getData(int[][] data){
		
		DefaultCategoryDataset dataSet = new DefaultCategoryDataset();
		int nElements = data.length;
		// data must be non-empty, and every row needs at least as many values as the first. For
		// example, {{3,4},{1,2}} gives bar "1" stacking 3 and 1, and bar "2" stacking 4 and 2.
		int nClasses = data[0].length;
		for(int i=0;i<nClasses;i++){
			for(int j=0;j<nElements;j++){
				dataSet.addValue(data[j][i],""+j,""+(i+1));
			}
		}
		return dataSet;
	}
	
	private static JFreeChart createChart(CategoryDataset categorydataset,String[] labels){

		JFreeChart jfreechart = ChartFactory.createStackedBarChart(
				null,
				"Frame",
				"Count",
				categorydataset,
				PlotOrientation.VERTICAL,
				true,
				true,
				false);

		GroupedStackedBarRenderer renderer = new GroupedStackedBarRenderer();
		renderer.setItemMargin(0.01);
		renderer.setDrawBarOutline(false);
		// Only as many series as there are labels get a colour from the table.
		for(int i=0;i<labels.length;i++){
			renderer.setSeriesPaint(i,colorArray[i]);
		}
		CategoryPlot categoryplot = (CategoryPlot)jfreechart.getPlot();
		categoryplot.setRenderer(renderer);
		categoryplot.setFixedLegendItems(createLegendItems(labels));
		return jfreechart;
	}
	
	private static LegendItemCollection createLegendItems(String[] legend){

		int nLabels = legend.length;
		LegendItemCollection legenditemcollection = new LegendItemCollection();
		for(int i = 0; i < nLabels; i++){
			// Legend item i takes the colour of series i, which ties each label to the same row of
			// data.
			LegendItem legenditem = new LegendItem(legend[i],"-",null,null,Plot.DEFAULT_LEGEND_ITEM_BOX,colorArray[i]);
			legenditemcollection.add(legenditem);
		}
		return legenditemcollection;
	}
}
