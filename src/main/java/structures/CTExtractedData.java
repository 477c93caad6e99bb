package structures;

import ij.IJ;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Polygon;

/**
 * Holder for per-region and per-cell results, one array entry per region index. Setters store the
 * caller's array and getters return the stored array itself, so edits on either side show up in
 * both. Array lengths are not checked against Nregions.
 */
public class CTExtractedData
{
	/**
	 * Indexed by the OVUSCULE, ESNAKE and REGION constants below, as is segmentationTypeColor.
	 * Reordering these entries or renumbering the constants changes which name and color each type
	 * gets.
	 */
	public static String segmentationTypeName[] = {"Ovuscule", "E-Snake", "Region" };
	public static Color segmentationTypeColor[] = {Color.yellow, Color.red, Color.blue};
	public static final int OVUSCULE = 0;
	public static final int ESNAKE = 1;
	public static final int REGION = 2;
	
	private FloatProcessor regionLabelMap = null;
	private boolean[][] neighborhoodMatrix = null;
	private double [] regionCentroidX  = null;
	private double [] regionCentroidY  = null;
	private double [] regionArea  = null;
	private double [] cellArea   = null;
	/**
	 * Loop bound for the extraction and recompute methods. Every region array they read must have
	 * at least Nregions entries, or they throw ArrayIndexOutOfBoundsException.
	 */
	private int Nregions = 0;
	private int [] regionXmin  = null;
	private int [] regionXmax  = null;
	private int [] regionYmin  = null;
	private int [] regionYmax  = null;
	private int [] regionWidth    = null;
	private int [] regionHeight   = null;
	
	private double[][] regionImageValuesCh1  = null;	// image values inside regions, the image orientation corresponds to the region w/h fields (not to image w/h)
	private double[][] regionImageValuesCh2  = null;	// image values inside regions, the image orientation corresponds to the region w/h fields (not to image w/h)
	
	private double[] cellMeanCh1   = null; 	// average image intensity of the pixels inside the cell
	private double[] cellMeanCh2   = null; 	// average image intensity of the pixels inside the cell
	
	private double[] cellTop5MeanCh1   = null; 	// average image intensity of the 5% of the pixels inside the cell whose value is the largest
	private double[] cellTop5MeanCh2   = null; 	// average image intensity of the 5% of the pixels inside the cell whose value is the largest
	
	private double[] cellTop3MeanCh1   = null; 	// average image intensity of the 3% of the pixels inside the cell whose value is the largest
	private double[] cellTop3MeanCh2   = null; 	// average image intensity of the 3% of the pixels inside the cell whose value is the largest
	
	private double[] cellMedianCh1   = null; 	// median image value of a cell
	private double[] cellMedianCh2   = null; 	// median image value of a cell
	
	private double[] regionMeanCh1   = null; 	// average image intensity of the pixels inside the region
	private double[] regionMeanCh2   = null; 	// average image intensity of the pixels inside the region
	
	private double[] minValueRegionCh1 = null; 	// lowest intensity value within the region
	private double[] minValueRegionCh2 = null; 	// lowest intensity value within the region
	
	private double[] minValueRegionNotCellCh1 = null; 	// lowest intensity value within the region, and outside the cell
	private double[] minValueRegionNotCellCh2 = null; 	// lowest intensity value within the region, and outside the cell
	
	private double[] regionBottomNPercentValueCh1 = null; 	// the value such that n% of the pixels inside the regions have a lower intensity value
	private double[] regionBottomNPercentValueCh2 = null; 	// the value such that n% of the pixels inside the regions have a lower intensity value
	
	private double[] regionNotCellBottomNPercentValueCh1 = null; 	// the value such that n% of the pixels inside the regions and outside the cell have a lower intensity value
	private double[] regionNotCellBottomNPercentValueCh2 = null; 	// the value such that n% of the pixels inside the regions and outside the cell have a lower intensity value
	
	private Polygon cellOutline[] = null;	// cell outline detected by segmentation
	/**
	 * Each value must be 0, 1 or 2, because printCellInfo uses it directly as an index into
	 * segmentationTypeName.
	 */
	private int [] segmentationType = null; // OVUSCULE, ESNAKE, REGION
	private double[] segmentationQuality    = null; 	// 1 is high quality (E-Snake), 0 is low quality (small ovuscules)
	private double[] cellCircularity    = null; 	// ranges from 0 to 1. 1 is perfectly circular
	private double[] cellMeanVScellStdCh1 = null; 	// mean of the intensity values of the pixels inside the cell, divided over the std of the intensity values of the pixels inside the cell
	private double[] cellMeanVScellStdCh2 = null; 	// mean of the intensity values of the pixels inside the cell, divided over the std of the intensity values of the pixels inside the cell

	private double[] regionNotCellMeanVSCellMeanCh1 = null; 	// mean of the intensity values of the pixels in the region, but NOT inside the cell, divided over mean of the intensity values of the pixels inside the cell
	private double[] regionNotCellMeanVSCellMeanCh2 = null; 	// mean of the intensity values of the pixels in the region, but NOT inside the cell, divided over mean of the intensity values of the pixels inside the cell

	private double[] energyLoG10Ch1 = null; 	// energy of the Laplacian of gaussian (sigma = 10), considering energy as the L2-norm
	private double[] energyLoG10Ch2 = null; 	// energy of the Laplacian of gaussian (sigma = 10), considering energy as the L2-norm
	
	private double[] energyLoG3Ch1 = null; 	// energy of the Laplacian of gaussian (sigma = 3), considering energy as the L2-norm
	private double[] energyLoG3Ch2 = null; 	// energy of the Laplacian of gaussian (sigma = 3), considering energy as the L2-norm
	
	private double[] energySteerable4Ch1 = null; 	// energy of the steerable filter response, considering energy as the L2-norm
	private double[] energySteerable4Ch2 = null; 	// energy of the steerable filter response, considering energy as the L2-norm
	
	/**
	 * Needs segmentationType to be set and cellID to be a valid index into it. Otherwise it throws
	 * before logging the type line.
	 */
	public void printCellInfo(int cellID)
	{
		IJ.log("================");
		IJ.log("Cell ID = "+cellID);
		IJ.log("- segmentation type "+segmentationTypeName[segmentationType[cellID]]);
		IJ.log("================");
	}
	
	public double[] getEnergySteerable4Ch1() {
		return energySteerable4Ch1;
	}

	public double[] getEnergySteerable4Ch2() {
		return energySteerable4Ch2;
	}

	public void setEnergySteerable4Ch1(double[] _energySteerable4Ch1) {
		this.energySteerable4Ch1 = _energySteerable4Ch1;
	}

	public void setEnergySteerable4Ch2(double[] _energySteerable4Ch2) {
		this.energySteerable4Ch2 = _energySteerable4Ch2;
	}

	public double[] getEnergyLoG10Ch1() {
		return energyLoG10Ch1;
	}

	public double[] getEnergyLoG10Ch2() {
		return energyLoG10Ch2;
	}

	public double[] getEnergyLoG3Ch1() {
		return energyLoG3Ch1;
	}

	public double[] getEnergyLoG3Ch2() {
		return energyLoG3Ch2;
	}

	public void setEnergyLoG10Ch1(double[] _energyLoG10Ch1) {		
		this.energyLoG10Ch1 = _energyLoG10Ch1;
	}

	public void setEnergyLoG10Ch2(double[] _energyLoG10Ch2) {
		this.energyLoG10Ch2 = _energyLoG10Ch2;
	}

	public void setEnergyLoG3Ch1(double[] _energyLoG3Ch1) {
		this.energyLoG3Ch1 = _energyLoG3Ch1;
	}

	public void setEnergyLoG3Ch2(double[] _energyLoG3Ch2) {
		this.energyLoG3Ch2 = _energyLoG3Ch2;
	}

	public double[] getMinValueRegionCh1() {
		return minValueRegionCh1;
	}
	
	public double[] getMinValueRegionCh2() {
		return minValueRegionCh2;
	}
	
	public void setMinValueRegionCh1(double[] _minValueRegionCh1){
		this.minValueRegionCh1 = _minValueRegionCh1;
	}
	
	public void setMinValueRegionCh2(double[] _minValueRegionCh2){
		this.minValueRegionCh2 = _minValueRegionCh2;
	}
	
	public double[] getMinValueRegionNotCellCh1() {
		return minValueRegionNotCellCh1;
	}
	
	public double[] getMinValueRegionNotCellCh2() {
		return minValueRegionNotCellCh2;
	}
	
	public void setMinValueRegionNotCellCh1(double[] _minValueRegionNotCellCh1){
		this.minValueRegionNotCellCh1 = _minValueRegionNotCellCh1;
	}
	
	public void setMinValueRegionNotCellCh2(double[] _minValueRegionNotCellCh2){
		this.minValueRegionNotCellCh2 = _minValueRegionNotCellCh2;
	}
	
	public double[] getRegionBottomNPercentValueCh1() {
		return regionBottomNPercentValueCh1;
	}
	
	public double[] getRegionBottomNPercentValueCh2() {
		return regionBottomNPercentValueCh2;
	}
	
	public void setRegionBottomNPercentValueCh1(double[] _regionBottomNPercentValueCh1){
		this.regionBottomNPercentValueCh1 = _regionBottomNPercentValueCh1;
	}
	
	public void setRegionBottomNPercentValueCh2(double[] _regionBottomNPercentValueCh2){
		this.regionBottomNPercentValueCh2 = _regionBottomNPercentValueCh2;
	}
	
	public double[] getRegionNotCellBottomNPercentValueCh1() {
		return regionNotCellBottomNPercentValueCh1;
	}
	
	public double[] getRegionNotCellBottomNPercentValueCh2() {
		return regionNotCellBottomNPercentValueCh2;
	}
	
	public void setRegionNotCellBottomNPercentValueCh1(double[] _regionNotCellBottomNPercentValueCh1){
		this.regionNotCellBottomNPercentValueCh1 = _regionNotCellBottomNPercentValueCh1;
	}
	
	public void setRegionNotCellBottomNPercentValueCh2(double[] _regionNotCellBottomNPercentValueCh2){
		this.regionNotCellBottomNPercentValueCh2 = _regionNotCellBottomNPercentValueCh2;
	}
	
	public double[] getCellTop3MeanCh1() {
		return cellTop3MeanCh1;
	}
	
	public double[] getCellTop3MeanCh2() {
		return cellTop3MeanCh2;
	}
	
	public void setCellTop3MeanCh1(double[] _cellTop3MeanCh1){
		this.cellTop3MeanCh1 = _cellTop3MeanCh1;
	}
	
	public void setCellTop3MeanCh2(double[] _cellTop3MeanCh2){
		this.cellTop3MeanCh2 = _cellTop3MeanCh2;
	}
	
	public double[] getCellTop5MeanCh1() {
		return cellTop5MeanCh1;
	}
	
	public double[] getCellTop5MeanCh2() {
		return cellTop5MeanCh2;
	}
	
	public void setCellTop5MeanCh1(double[] _cellTop5MeanCh1){
		this.cellTop5MeanCh1 = _cellTop5MeanCh1;
	}
	
	public void setCellTop5MeanCh2(double[] _cellTop5MeanCh2){
		this.cellTop5MeanCh2 = _cellTop5MeanCh2;
	}

	public double[] getCellMedianCh1() {
		return cellMedianCh1;
	}

	public double[] getCellMedianCh2() {
		return cellMedianCh2;
	}
	
	public void setCellMedianCh1(double[] _cellMedianCh1){
		this.cellMedianCh1 = _cellMedianCh1;
	}
	
	public void setCellMedianCh2(double[] _cellMedianCh2){
		this.cellMedianCh2 = _cellMedianCh2;
	}
	
	public double[] getRegionNotCellMeanVSCellMeanCh1() {
		return regionNotCellMeanVSCellMeanCh1;
	}

	public double[] getRegionNotCellMeanVSCellMeanCh2() {
		return regionNotCellMeanVSCellMeanCh2;
	}
	
	public void setRegionNotCellMeanVSCellMeanCh1(double[] _regionNotCellMeanVSCellMeanCh1){
		this.regionNotCellMeanVSCellMeanCh1 = _regionNotCellMeanVSCellMeanCh1;
	}
	
	public void setRegionNotCellMeanVSCellMeanCh2(double[] _regionNotCellMeanVSCellMeanCh2){
		this.regionNotCellMeanVSCellMeanCh2 = _regionNotCellMeanVSCellMeanCh2;
	}
	
	public double[] getCellMeanVScellStdCh1() {
		return cellMeanVScellStdCh1;
	}

	public double[] getCellMeanVScellStdCh2() {
		return cellMeanVScellStdCh2;
	}
	
	public void setCellMeanVScellStdCh1(double[] _cellMeanVScellStdCh1){
		this.cellMeanVScellStdCh1 = _cellMeanVScellStdCh1;
	}
	
	public void setCellMeanVScellStdCh2(double[] _cellMeanVScellStdCh2){
		this.cellMeanVScellStdCh2 = _cellMeanVScellStdCh2;
	}
	
	public double[] getCellCircularity() {
		return cellCircularity;
	}
	
	public void setCellCircularity(double[] _cellCircularity){
		this.cellCircularity = _cellCircularity;
	}
	
	public double[] getSegmentationQuality() {
		return segmentationQuality;
	}

	public double[] getCellArea() {
		return cellArea;
	}

	public int[] getSegmentationType() {
		return segmentationType;
	}

	public int[] getRegionWidth() {
		return regionWidth;
	}

	public int[] getRegionHeight() {
		return regionHeight;
	}

	public double[] getRegionMeanCh1() {
		return regionMeanCh1;
	}
	
	public double[] getRegionMeanCh2() {
		return regionMeanCh2;
	}
	
	public double[] getCellMeanCh1() {
		return cellMeanCh1;
	}
	
	public double[] getCellMeanCh2() {
		return cellMeanCh2;
	}

	public double[][] getRegionImageValuesCh1() {
		return regionImageValuesCh1;
	}
	
	public double[][] getRegionImageValuesCh2() {
		return regionImageValuesCh2;
	}

	public void setRegionLabelMap(FloatProcessor _regionLabelMap)
	{
		regionLabelMap = _regionLabelMap;
	}

	public int getNregions()
	{
		return Nregions;
	}

	public FloatProcessor getRegionLabelMap()
	{
		return regionLabelMap;
	}

	public double[] getRegionCentroidX()
	{
		return regionCentroidX;
	}
	public double[] getRegionCentroidY()
	{
		return regionCentroidY;
	}

	public double[] getRegionArea()
	{
		return regionArea;
	}

	public int[] getRegionXmin()
	{
		return regionXmin;
	}
	public int[] getRegionYmin()
	{
		return regionYmin;
	}
	public int[] getRegionXmax()
	{
		return regionXmax;
	}
	public int[] getRegionYmax()
	{
		return regionYmax;
	}

	public Polygon[] getCellOutline()
	{
		return cellOutline;
	}

	public void setSegmentationQuality(double [] _segmentationQuality)
	{
		segmentationQuality = _segmentationQuality;
	}

	public void setCellArea(double [] _cellArea)
	{
		cellArea = _cellArea;
	}

	public void setSegmentationType(int [] _segmentationType)
	{
		segmentationType = _segmentationType;
	}

	public void setNeighborhoodMatrix(boolean[][] _neighborhoodMatrix)
	{
		neighborhoodMatrix = _neighborhoodMatrix;
	}

	public boolean[][] getNeighborhoodMatrix()
	{
		return neighborhoodMatrix;
	}

	public void setRegionCentroidX(double[] _regionCentroidX)
	{
		regionCentroidX = _regionCentroidX;
	}
	public void setRegionCentroidY(double[] _regionCentroidY)
	{
		regionCentroidY = _regionCentroidY;
	}

	public void setRegionArea(double[] _regionArea)
	{
		regionArea = _regionArea;
	}

	public void setNregions(int _Nregions)
	{
		Nregions = _Nregions;
	}

	public void setRegionXmin(int[] _regionXmin)
	{
		regionXmin = _regionXmin;
	}
	public void setRegionXmax(int[] _regionXmax)
	{
		regionXmax = _regionXmax;
	}
	public void setRegionYmin(int[] _regionYmin)
	{
		regionYmin = _regionYmin;
	}
	public void setRegionYmax(int[] _regionYmax)
	{
		regionYmax = _regionYmax;
	}
	
	public void setRegionMeanCh1(double[] _regionMeanCh1)
	{
		regionMeanCh1 = _regionMeanCh1;
	}
	
	public void setRegionMeanCh2(double[] _regionMeanCh2)
	{
		regionMeanCh2 = _regionMeanCh2;
	}
	
	public void setCellMeanCh1(double[] _cellMeanCh1)
	{
		cellMeanCh1 = _cellMeanCh1;
	}
	
	public void setCellMeanCh2(double[] _cellMeanCh2)
	{
		cellMeanCh2 = _cellMeanCh2;
	}

	public void setCellOutline(Polygon[] _cellOutline)
	{
		cellOutline = _cellOutline;
	}

	/**
	 * Needs Nregions and all four extreme arrays set first, with inclusive pixel bounds. It also
	 * replaces regionWidth and regionHeight, so any earlier width or height arrays are discarded.
	 */
	public void extractRegionImageValuesCh1(ImageProcessor imProcessor)
	{
		regionImageValuesCh1 = new double[Nregions][];
		regionWidth = new int[Nregions];
		regionHeight = new int[Nregions];
		for (int i=0; i<Nregions; i++)
		{
			// Bounds are inclusive, hence the +1. For example, xmin 10 and xmax 14 give a width of
			// 5.
			regionWidth[i] = regionXmax[i] - regionXmin[i] + 1;
			regionHeight[i] = regionYmax[i] - regionYmin[i] + 1;
			// One flat buffer per region, row by row, sized height*width. A 5-wide, 3-high box
			// holds 15 values.
			regionImageValuesCh1[i] = new double[regionHeight[i]*regionWidth[i]];

			// The index below is computed from x and y, so the loop order does not affect the
			// layout.
			for (int x = regionXmin[i]; x<=regionXmax[i]; x++)
				for (int y = regionYmin[i]; y<=regionYmax[i]; y++)
				{
					// Row-major offset inside the bounding box. With xmin 10, ymin 20 and width 5,
					// pixel (12,21) goes to 2 + 1*5 = 7.
					regionImageValuesCh1[i][x-regionXmin[i]+(y-regionYmin[i])*regionWidth[i]] = imProcessor.getPixelValue(x, y);
				}
		}
	}
	
	/**
	 * Same layout and preconditions as the Ch1 version. Widths and heights come from the same
	 * extremes, so calling either method leaves regionWidth and regionHeight consistent with both
	 * channel buffers.
	 */
	public void extractRegionImageValuesCh2(ImageProcessor imProcessor)
	{
		regionImageValuesCh2 = new double[Nregions][];
		regionWidth = new int[Nregions];
		regionHeight = new int[Nregions];
		for (int i=0; i<Nregions; i++)
		{
			regionWidth[i] = regionXmax[i] - regionXmin[i] + 1;
			regionHeight[i] = regionYmax[i] - regionYmin[i] + 1;
			regionImageValuesCh2[i] = new double[regionHeight[i]*regionWidth[i]];

			for (int x = regionXmin[i]; x<=regionXmax[i]; x++)
				for (int y = regionYmin[i]; y<=regionYmax[i]; y++)
				{
					// Uses the same offset as Ch1, so index k refers to the same pixel in both
					// channels.
					regionImageValuesCh2[i][x-regionXmin[i]+(y-regionYmin[i])*regionWidth[i]] = imProcessor.getPixelValue(x, y);
				}
		}
	}

	/**
	 * Drops the buffer reference. After this, getRegionImageValuesCh1 returns null until the next
	 * extraction.
	 */
	public void clearRegionImageValuesCh1()
	{
		regionImageValuesCh1 = null;
	}
	
	public void clearRegionImageValuesCh2()
	{
		regionImageValuesCh2 = null;
	}

	/**
	 * Rebuilds only the widths, without touching the pixel buffers.
	 */
	public void recomputeRegionWidthFromExtremes()
	{
		// Allocated before the null check, so missing extremes leave an all-zero array rather than
		// null.
		regionWidth = new int[Nregions];
		if ((regionXmax == null)||(regionXmin == null))
			return;

		for (int i=0; i<Nregions; i++)
		{
			// The same inclusive +1 rule as the extraction methods, so the results match theirs.
			regionWidth[i] = regionXmax[i] - regionXmin[i] + 1;
		}
	}

	public void recomputeRegionHeightFromExtremes()
	{
		// As with the widths, missing extremes give all-zero heights rather than null.
		regionHeight = new int[Nregions];
		if ((regionYmax == null)||(regionYmin == null))
			return;

		for (int i=0; i<Nregions; i++)
		{
			regionHeight[i] = regionYmax[i] - regionYmin[i] + 1;
		}
	}
}
