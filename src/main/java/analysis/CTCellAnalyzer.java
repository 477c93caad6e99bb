package analysis;

import filters.CTLoG;
import filters.CTQuadraticSteerableJFilter;

import ij.process.FloatProcessor;

import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.Arrays;
import java.util.Vector;

/**
 * Class containing static methods for computing various features of a cell region
 */

public class CTCellAnalyzer {

	/**
	 * Computes the cell steerable 4 energy, the sum of the non-maximum suppressed
	 * steerable 4 filter response over the pixels of the cell
	 * 
	 * @param cell - polygon defining the cell
	 * @param cellArea - number of pixels of the cell region
	 * @param imageData - data of image where to compute the filter
	 * @param regionXmin - x coordinate of the up-left corner of the region in "imageData"
	 * @param regionYmin - y coordinate of the up-left corner of the region in "imageData"
	 * @param regionWidth - region width 
	 * @param regionHeight - region height
	 * @param sigma - specifies the w parameter of the steerable 4 filter
	 * @return - the cell s4 energy, or 0 if the region is too small for the filter
	 */
	public static double getCellSteerable4Energy(Polygon cell, double cellArea, FloatProcessor imageData, 
			int regionXmin, int regionYmin, int regionWidth, int regionHeight, double sigma)
	{
		double energy = 0.0;
		
		// The filter support must fit inside the region
		int nMirrPixels = (int)Math.round(8.0*sigma);
		
		// The filter support is round(8*sigma) pixels. With sigma 2.0 the region must be at least
		// 16 px wide and 16 px high, otherwise 0 is returned without filtering.
		if (nMirrPixels > regionWidth || nMirrPixels > regionHeight)
			return energy;
		
		CTQuadraticSteerableJFilter filterSteerable4 = new CTQuadraticSteerableJFilter(imageData, sigma);
		filterSteerable4.filter();
		double []filteredImage = filterSteerable4.getNMS();
		
		Rectangle bounds = cell.getBounds();
		
		// The index below assumes the arrays cover exactly the region, row-major with regionWidth
		// px per row, and start at (regionXmin, regionYmin). Cell bounds are clipped to the region
		// so each index (x - regionXmin) + regionWidth*(y - regionYmin) stays in range. getMaxX is
		// one past the last column of the bounds, and contains never accepts that column.
		int xMin = (int) Math.max(regionXmin, bounds.getMinX());
		int yMin = (int) Math.max(regionYmin, bounds.getMinY());
		int xMax = (int) Math.min(regionXmin + regionWidth  - 1, bounds.getMaxX());
		int yMax = (int) Math.min(regionYmin + regionHeight - 1, bounds.getMaxY());
		
		for (int x = xMin; x <= xMax; ++x) {
			for (int y = yMin; y <= yMax; ++y) {
				if (cell.contains(x, y)) {
					// Add value
					energy += filteredImage[(x - regionXmin) + regionWidth * (y - regionYmin)];
				}
			}
		}
		
		return energy;
	}
	
	
	/**
	 * Computes the cell energy using LoG image as "feature" image
	 * 
	 * @param cell
	 * @param cellArea
	 * @param imageData
	 * @param regionXmin
	 * @param regionYmin
	 * @param regionWidth
	 * @param regionHeight
	 * @param std
	 * @param th
	 * @return
	 */
	public static double getCellLoGEnergy(Polygon cell, double cellArea, FloatProcessor imageData, 
			int regionXmin, int regionYmin, int regionWidth, int regionHeight, 
			double std, double th)
	{
		// Filtering a copy leaves the caller's imageData pixels unchanged.
		FloatProcessor filtered = (FloatProcessor)imageData.duplicate();
		CTLoG filterLoG = new CTLoG();
		filterLoG.runFilter(filtered, std, std);
		
		float[] imageDataArray = (float []) filtered.getPixels();
		
		double energy = 0.0;
		double value = 0.0;
		
		Rectangle bounds = cell.getBounds();
		
		int xMin = (int) Math.max(regionXmin, bounds.getMinX());
		int yMin = (int) Math.max(regionYmin, bounds.getMinY());
		int xMax = (int) Math.min(regionXmin + regionWidth  - 1, bounds.getMaxX());
		int yMax = (int) Math.min(regionYmin + regionHeight - 1, bounds.getMaxY());
		
		for (int x = xMin; x <= xMax; ++x) {
			for (int y = yMin; y <= yMax; ++y) {
				if (cell.contains(x, y)) {
					// Add value
					value = imageDataArray[(x - regionXmin) + regionWidth * (y - regionYmin)];
					// Only responses at or above th add to the energy, so a cell with none of them
					// returns 0.
					if (value >= th)
						energy += value;
				}
			}
		}
		
		return energy;
	}
	
	
	/**
	 * Returns the average intensity of the top N pixels of the cell
	 * 
	 * @param cell
	 * @param n
	 * @return
	 */
	public static double getCellTopNMean(Polygon cell, double cellArea, FloatProcessor imageData, 
			int regionXmin, int regionYmin, int regionWidth, int regionHeight, int n)
	{
		// A zero or negative area, or n of zero or less, returns 0.
		if (cellArea > 0 && n > 0)
		{
			// create array to store the pixels of the cell
			int arrayLength = (int) Math.ceil(cellArea);
			// The array size comes from cellArea, so cellArea must be at least the number of cell
			// pixels inside the region, as counted by getCellArea. Otherwise collection runs past
			// the end of the array.
			double[]pixArray = new double[arrayLength];
			
			//Collect all values within the cell
			float[]imageDataArray = (float[])imageData.getPixels();
			
			Rectangle bounds = cell.getBounds();
			
			int xMin = (int) Math.max(regionXmin, bounds.getMinX());
			int yMin = (int) Math.max(regionYmin, bounds.getMinY());
			int xMax = (int) Math.min(regionXmin + regionWidth  - 1, bounds.getMaxX());
			int yMax = (int) Math.min(regionYmin + regionHeight - 1, bounds.getMaxY());
			
			int count = 0;
			
			// TODO: maybe the two nested loops can be replaced to gain speed
			for (int x = xMin; x <= xMax; ++x) {
				for (int y = yMin; y <= yMax; ++y) {
					if (cell.contains(x, y)) {
						// Collect pixel
						pixArray[count] = imageDataArray[(x - regionXmin) + regionWidth * (y - regionYmin)];
						count++;	
					}
				}
			}
			
			// Sort the array
			Arrays.sort(pixArray);
			
			// Compute the mean of the top N
			double topNMean = 0;
			int topNCont = 0;
			// This takes the largest min(n, arrayLength) values. With arrayLength 10 and n 3 it
			// averages indices 9, 8 and 7.
			for (int i = arrayLength - 1; i >= 0 && i >= arrayLength - n; --i) {
				topNCont++;
				topNMean += pixArray[i];
			}
			
			if (topNCont > 0)
				return topNMean/topNCont;
			else
				return 0.0;
		} else {
			return 0.0;
		}
	}
	
	
	/**
	 * Compute the circularity of the cell as defined in the ImageJ
	 * circularity = 4*PI*area/perimeter^2
	 * 
	 * This parameter has 1 as maximum value
	 * 
	 * @param cell - polygon defining the cell
	 * @param cellArea - number of pixels inside the cell
	 * @return - computed circularity
	 */
	public static double computeCircularity(Polygon cell, double cellArea)
	{
		double P = 0;
		int npoints = cell.npoints;
		int [] xpoints = cell.xpoints;
		int [] ypoints = cell.ypoints;
		
		// The index wraps from the last vertex back to the first, so the closing edge is part of
		// the perimeter.
		for (int point = 0; point < npoints; point++) {
			double dx = xpoints[(point+1)%npoints]- (double)xpoints[point];
			double dy = ypoints[(point+1)%npoints]- (double)ypoints[point];
			P += Math.sqrt(dx*dx+dy*dy);
		}
		
		// A 10x10 square with area 100 has P 40, so circ = 400π/1600 ≈ 0.785. With a zero
		// perimeter the double division gives Infinity or NaN instead of throwing.
		return cellArea * 4.0 * Math.PI / (P*P);
	}
	
	
	/**
	 * Computes the ratio between the cell and its convexhull
	 * 
	 * @return area of the cell over the area of its convex hull
	 */
	public static double getCellAreaVSConvexHullArea(Polygon cell, double cellArea)
	{
		if (cellArea > 0) {
			Vector<Point2D.Double> cellOutline = new Vector<Point2D.Double>();
			
			int nPoints = cell.npoints;
			int[]xPoints = cell.xpoints;
			int[]yPoints = cell.ypoints;
			
			for (int i = 0; i < nPoints; ++i) {
				cellOutline.add(new Point2D.Double(xPoints[i], yPoints[i]));
			}
			
			// CTMelkman reads the first three vertices, so the cell needs at least three points.
			CTMelkman melkman = new CTMelkman(cellOutline);
			Vector<Point2D.Double> convexHullOutlineVector = melkman.getOutputPoints();
			int nPointsConvexHull = convexHullOutlineVector.size();
			int[]xPointsConvexHull = new int[nPointsConvexHull];
			int[]yPointsConvexHull = new int[nPointsConvexHull];
			
			for (int i = 0; i < nPointsConvexHull; ++i) {
				// Hull vertices are taken from the input vertices, so rounding back to int loses
				// nothing.
				xPointsConvexHull[i] = (int)Math.round(convexHullOutlineVector.elementAt(i).x);
				yPointsConvexHull[i] = (int)Math.round(convexHullOutlineVector.elementAt(i).y);
			}
			
			Polygon convexHullOutline = new Polygon(xPointsConvexHull, yPointsConvexHull, 
					nPointsConvexHull);
			
			// Compute the area of the convex hull
			Rectangle bounds = convexHullOutline.getBounds();
			int convexHullArea = 0;
			// Count the pixels of the hull bounding box that lie inside the hull
			for (int x = (int) bounds.getMinX(); x <= bounds.getMaxX(); ++x) {
				for (int y = (int) bounds.getMinY(); y <= bounds.getMaxY(); ++y) {
					if (convexHullOutline.contains(x, y)) {
						convexHullArea++;
					}
				}
			}
			
			if (convexHullArea > 0)
				return (cellArea/convexHullArea);
			else
				return 0.0;
		} else
			return 0.0;
	}
	
	
	/**
	 * Returns the number of pixels inside the cell
	 * 
	 * @return the area of the cell in px^2
	 */
	public static double getCellArea(Polygon cell)
	{
		// Count the pixels of the cell bounding box that lie inside the cell
		int cellArea = 0;
		Rectangle bounds = cell.getBounds();
		// Polygon.contains follows the Shape insideness rule, which excludes pixels on the right
		// and bottom edges. The square (0,0),(10,0),(10,10),(0,10) counts 100 pixels, not 121, and
		// the last column and row reached at getMaxX/getMaxY never count.
		for (int x = (int) bounds.getMinX(); x <= bounds.getMaxX(); ++x) {
			for (int y = (int) bounds.getMinY(); y <= bounds.getMaxY(); ++y) {
				if (cell.contains(x, y)) {
					cellArea++;
				}
			}
		}
		return cellArea;
	}
	
	
	
	/**
	 * Returns the median value of the cell
	 * 
	 * @param cell
	 * @param cellArea
	 * @param imageData
	 * @param regionXmin
	 * @param regionYmin
	 * @param regionWidth
	 * @param regionHeight
	 * @return
	 */
	public static double getCellMedian(Polygon cell, double cellArea, FloatProcessor imageData,
			int regionXmin, int regionYmin, int regionWidth, int regionHeight)
	{
		if (cellArea > 0) {
			// create array to store the pixels of the cell
			double[]pixArray = new double[(int)Math.ceil(cellArea)];
			
			//Collect all values within the cell
			float[]imageDataArray = (float[])imageData.getPixels();
			
			Rectangle bounds = cell.getBounds();
			
			int xMin = (int) Math.max(regionXmin, bounds.getMinX());
			int yMin = (int) Math.max(regionYmin, bounds.getMinY());
			int xMax = (int) Math.min(regionXmin + regionWidth  - 1, bounds.getMaxX());
			int yMax = (int) Math.min(regionYmin + regionHeight - 1, bounds.getMaxY());
			
			int count = 0;
			
			// TODO: maybe the two nested loops can be replaced to gain speed
			for (int x = xMin; x <= xMax; ++x) {
				for (int y = yMin; y <= yMax; ++y) {
					if (cell.contains(x, y)) {
						// Collect pixel
						pixArray[count] = imageDataArray[(x - regionXmin) + regionWidth * (y - regionYmin)];
						count++;	
					}
				}
			}
			
			// Sort the array
			Arrays.sort(pixArray);
			
			// The index is ceil(area/2)-1. Area 5 gives 2, the middle value; area 4 gives 1, the
			// lower of the two middle values.
			int medianPix = (int) Math.ceil(cellArea/2.0) - 1;
			if (medianPix >= 0)
				return pixArray[medianPix];
			else
				return pixArray[0];
		}
		return 0;
	}
	
	
	/**
	 * Returns the average value of the cell
	 * 
	 * @param cell
	 * @param cellArea
	 * @param imageData
	 * @param regionXmin
	 * @param regionYmin
	 * @param regionWidth
	 * @param regionHeight
	 * @return
	 */
	public static double getCellMean(Polygon cell, double cellArea, FloatProcessor imageData,
			int regionXmin, int regionYmin, int regionWidth, int regionHeight)
	{
		if (cellArea > 0) {
			//Collect all values within the cell
			float[]imageDataArray = (float[])imageData.getPixels();
			
			double cellMean = 0;
			
			Rectangle bounds = cell.getBounds();
			
			int xMin = (int) Math.max(regionXmin, bounds.getMinX());
			int yMin = (int) Math.max(regionYmin, bounds.getMinY());
			int xMax = (int) Math.min(regionXmin + regionWidth  - 1, bounds.getMaxX());
			int yMax = (int) Math.min(regionYmin + regionHeight - 1, bounds.getMaxY());
			
			// TODO: maybe the two nested loops can be replaced to gain speed
			for (int x = xMin; x <= xMax; ++x) {
				for (int y = yMin; y <= yMax; ++y) {
					if (cell.contains(x, y)) {
						cellMean += imageDataArray[(x - regionXmin) + regionWidth * (y - regionYmin)];
					}
				}
			}
			
			// The sum is divided by cellArea, not by the number of pixels visited, so cellArea
			// should equal the count of cell pixels in the region.
			return cellMean/cellArea;
		}
		return 0;
	}
	
	
	/**
	 * Returns the bottom N percent value in the region x watershed region map,
	 * excluding the pixels inside the cell outline
	 * 
	 * @param cell - polygon defining the cell
	 * @param region - region id
	 * @param percent - percent to compute 0 to 100
	 * @param regionXmin - x-pos of upper left corner of the region in ip
	 * @param regionYmin - y-pos of upper left corner of the region in ip
	 * @param regionWidth - region width in px
	 * @param regionHeight - region height in px
	 * @param rawData
	 * @param watershedRegionMap
	 * @return
	 */
	public static double getRegionNotCellBottomNPercentValue(Polygon cell, int region, double percent, 
			int regionXmin, int regionYmin, int regionWidth, int regionHeight,
			double []rawData, double []watershedRegionMap)
	{
		if (percent < 0 || percent > 100)
			return 0.0;
		else {
			// The first pass only counts matches so the array can be sized exactly. The second
			// pass must use the same test, or count and array size disagree.
			int NBackgroundPix = 0;
			// compute background pixels (watershed region codes are offset by 11)
			for (int x = 0; x < regionWidth; ++x) {
				for (int y = 0; y < regionHeight; ++y) {
					// A region id is stored in the map as id + 11. watershedRegionMap and rawData
					// are region-local and row-major, and the cell test shifts back to image
					// coordinates.
					if (region + 11 == 
						(int)Math.round(watershedRegionMap[x + regionWidth * y]) && 
						!cell.contains(x + regionXmin, y + regionYmin)) {
						NBackgroundPix++;
					}
				}
			}
			
			if (NBackgroundPix > 0) {
				double[]pixArray = new double[NBackgroundPix];
				
				// compute background pixels
				int count = 0;
				for (int x = 0; x < regionWidth; ++x) {
					for (int y = 0; y < regionHeight; ++y) {
						if (region + 11 == 
							(int)Math.round(watershedRegionMap[x + regionWidth * y]) && 
							!cell.contains(x + regionXmin, y + regionYmin)) {
							pixArray[count] = rawData[x + y * regionWidth];
							count++;
						}
					}
				}
				
				// Sort the array
				Arrays.sort(pixArray);
				
				// get the pixel at "percent" position
				int nPixPercent = (int) Math.ceil(percent * NBackgroundPix / 100.0) - 1;
				// The index is ceil(percent*N/100)-1. 10 percent of 25 pixels gives 2, the
				// third-smallest value. Percent 0 gives -1 and falls back to the minimum; percent
				// 100 gives the maximum.
				if (nPixPercent >= 0)
					return pixArray[nPixPercent];
				else
					return pixArray[0];
			} else
				return 0.0;
		}
	}
	
	
	/**
	 * Returns the bottom N percent value in the region x watershed region map
	 * 
	 * @param region - region id
	 * @param percent - percent to compute 0 to 100
	 * @param regionXmin - x-pos of upper left corner of the region in ip
	 * @param regionYmin - y-pos of upper left corner of the region in ip
	 * @param regionWidth - region width in px
	 * @param regionHeight - region height in px
	 * @param rawData
	 * @param watershedRegionMap
	 * @return
	 */
	public static double getRegionBottomNPercentValue(int region, double percent, 
			int regionXmin, int regionYmin, int regionWidth, int regionHeight,
			double []rawData, double []watershedRegionMap)
	{
		if (percent < 0 || percent > 100)
			return 0.0;
		else {
			// The counting pass sizes the array, and the fill pass below must use the same region
			// test.
			int NBackgroundPix = 0;
			// compute background pixels (watershed region codes are offset by 11)
			for (int x = 0; x < regionWidth; ++x) {
				for (int y = 0; y < regionHeight; ++y) {
					if (region + 11 == 
						(int)Math.round(watershedRegionMap[x + regionWidth * y])) {
						NBackgroundPix++;
					}
				}
			}
			
			if (NBackgroundPix > 0) {
				double[]pixArray = new double[NBackgroundPix];
				
				// compute background pixels
				int count = 0;
				for (int x = 0; x < regionWidth; ++x) {
					for (int y = 0; y < regionHeight; ++y) {
						if (region + 11 == 
							(int)Math.round(watershedRegionMap[x + regionWidth * y])) {
							pixArray[count] = rawData[x + y * regionWidth];
							count++;
						}
					}
				}
				
				// Sort the array
				Arrays.sort(pixArray);
				
				// get the pixel at "percent" position
				int nPixPercent = (int) Math.ceil(percent * NBackgroundPix / 100.0) - 1;
				// The position rule is the same as in getRegionNotCellBottomNPercentValue: percent
				// 0 maps to the minimum and 100 to the maximum.
				if (nPixPercent >= 0)
					return pixArray[nPixPercent];
				else
					return pixArray[0];
			} else
				return 0.0;
		}
	}
	
	
	/**
	 * Returns the minimum value in the region x watershed region map
	 * 
	 * @param region - region id
	 * @param regionXmin
	 * @param regionYmin
	 * @param regionWidth
	 * @param regionHeight
	 * @param rawData
	 * @param watershedRegionMap
	 * @return
	 */
	public static double getMinValueRegion(int region, int regionXmin, int regionYmin, int regionWidth, int regionHeight,
			double []rawData, double []watershedRegionMap)
	{
		// MAX_VALUE marks that no pixel matched, which is reported as 0.0.
		double min = Double.MAX_VALUE;
		for (int x = 0; x < regionWidth; ++x) {
			for (int y = 0; y < regionHeight; ++y) {
				if (region + 11 == 
					(int)Math.round(watershedRegionMap[x + regionWidth * y])) {
					double value = rawData[x + y * regionWidth];
					if (value < min) {
						min = value;
					}
				}
			}
		}
		
		if (min == Double.MAX_VALUE)
			return 0.0;
		else
			return min;
	}
	
	
	
	/**
	 * Returns the minimum value in the region x watershed region map
	 * that is not inside the cell outline
	 * 
	 * @param cell - polygon defining the cell
	 * @param region - region id
	 * @param regionXmin
	 * @param regionYmin
	 * @param regionWidth
	 * @param regionHeight
	 * @param rawData
	 * @param watershedRegionMap
	 * @return
	 */
	public static double getMinValueRegionNotCell(Polygon cell, int region, 
			int regionXmin, int regionYmin, int regionWidth, int regionHeight,
			double []rawData, double []watershedRegionMap)
	{
		// MAX_VALUE marks that no matching pixel lies outside the cell, which is reported as 0.0.
		double min = Double.MAX_VALUE;
		for (int x = 0; x < regionWidth; ++x) {
			for (int y = 0; y < regionHeight; ++y) {
				if (region + 11 == 
					(int)Math.round(watershedRegionMap[x + regionWidth * y]) && 
					!cell.contains(x + regionXmin, y + regionYmin)) {
					double value = rawData[x + y * regionWidth];
					if (value < min) {
						min = value;
					}
				}
			}
		}
		
		if (min == Double.MAX_VALUE)
			return 0.0;
		else
			return min;
	}
	
	
	/**
	 * Computes the average intensity of the region not describing the cell
	 * over the average intensity of the cell
	 * 
	 * @param cell
	 * @param cellMean
	 * @param region - watershed/region ID
	 * @param regionXmin
	 * @param regionYmin
	 * @param regionWidth
	 * @param regionHeight
	 * @param rawData
	 * @param watershedRegionMap
	 * @return
	 */
	public static double getRegionNotCellMeanVSCellMean(Polygon cell, double cellMean, 
			int region, int regionXmin, int regionYmin, int regionWidth, int regionHeight,
			double []rawData, double []watershedRegionMap)
	{
		// A zero cell mean returns 0 instead of dividing by it.
		if (cellMean != 0.0) {
			int NBackgroundPix = 0;
			double regionNotCellMean = 0.0;
			
			// compute background pixels and its average
			for (int x = 0; x < regionWidth; ++x) {
				for (int y = 0; y < regionHeight; ++y) {
					if (region + 11 == 
						(int)Math.round(watershedRegionMap[x + regionWidth * y]) && 
						!cell.contains(x + regionXmin, y + regionYmin)) {
						regionNotCellMean += rawData[x + y * regionWidth];
						++NBackgroundPix;
					}
				}
			}
			
			// The sum is divided by N when there is more than one pixel, and by 1 when there is
			// exactly one. Four pixels summing to 30 give 7.5 before the division by cellMean.
			if (NBackgroundPix > 1) {
				regionNotCellMean /= NBackgroundPix;
				return regionNotCellMean/cellMean;
			} else {
				if (NBackgroundPix == 1) {
					return regionNotCellMean/cellMean;
				} else {
					return 0.0;
				}
			}
		} else
			return 0.0;
	}
	
	
	/**
	 * Computes the standard deviation of the cell pixels around the cell mean,
	 * with the squared deviations divided by (cellArea - 1), relative to the cell mean
	 * 
	 * @param cell
	 * @param cellArea
	 * @param cellMean
	 * @param imageData
	 * @param regionXmin
	 * @param regionYmin
	 * @param regionWidth
	 * @param regionHeight
	 * @return
	 */
	public static double getCellMeanVScellStd(Polygon cell, double cellArea, 
			double cellMean, 
			FloatProcessor imageData,
			int regionXmin, int regionYmin, int regionWidth, int regionHeight)
	{
		if (cellArea > 0 && cellMean != 0) {
			//Collect all values within the cell
			float[]imageDataArray = (float[])imageData.getPixels();
			
			double cellStd = 0;
			
			Rectangle bounds = cell.getBounds();
			
			int xMin = (int) Math.max(regionXmin, bounds.getMinX());
			int yMin = (int) Math.max(regionYmin, bounds.getMinY());
			int xMax = (int) Math.min(regionXmin + regionWidth  - 1, bounds.getMaxX());
			int yMax = (int) Math.min(regionYmin + regionHeight - 1, bounds.getMaxY());
			
			// TODO: maybe the two nested loops can be replaced to gain speed
			for (int x = xMin; x <= xMax; ++x) {
				for (int y = yMin; y <= yMax; ++y) {
					if (cell.contains(x, y)) {
						float val = imageDataArray[(x - regionXmin) + 
								regionWidth * (y - regionYmin)];
						cellStd += (val - cellMean) * (val - cellMean);
					}
				}
			}
			
			// The divisor is cellArea-1 for areas above one pixel, and cellArea itself for areas
			// in (0,1].
			if (cellArea > 1) {
				cellStd /= (cellArea - 1.0);
				return Math.sqrt(cellStd)/cellMean;
			} else {
				if (cellArea > 0) {
					cellStd /= (cellArea);
					return Math.sqrt(cellStd)/cellMean;
				} else {
					return 0.0;
				}
			}
		}
		return 0;
	}
	
}
