package segmentation;

import analysis.CTCellAnalyzer;

import big.ij.snake2D.Snake2DKeeper;
import big.ij.snake2D.Snake2DScale;

import filters.CTBinaryDilation;
import filters.CTMinMax;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Roi;
import ij.plugin.filter.GaussianBlur;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import io.CTInput;

import java.awt.Polygon;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.JProgressBar;
import javax.swing.JTextArea;

import structures.CTExtractedData;
import structures.CTRunParameters;
import structures.CTUnsortedPairSortedList;

public class CTSegmentation {

	private int Nstack;
	
	private String inputFolderCh1  = null;
	private String inputFolderCh2  = null;
	private String[] fileListCh1   = null;
	private String[] fileListCh2   = null;
	
	private CTRunParameters runParameters = null;
	private CTExtractedData[] extractedData = null;

	private JProgressBar progressBar = null;
	private JTextArea taskLog        = null;
	
	private static int LAPLACIAN_WIDTH  = 3;
	private static int LAPLACIAN_HEIGHT = 3;
	private static float[] LAPLACIAN_KERNEL = { 0,-1, 0,-1, 4,-1,0,-1,0 };
	private static double GAUSSIANACCURACY  = 1e-6;
	
	private CTWatershedProcessing watershedProcessing;
	private GaussianBlur gaussianBlur;
	private CTMinMax minmaxFilter;
	private boolean[] regionMask = null;
	private int minVal;
	private int maxVal;
	
	private boolean successful = true;
	private boolean showWatershedRegions  = false;
	private boolean showTempStd           = false;
	private boolean showNMRMap            = false;
	
	
	/**
	 * Public class constructor
	 * @param inputFolderCh1
	 * @param fileListCh1
	 * @param inputFolderCh2
	 * @param fileListCh2
	 * @param runParameters
	 * @param extractedData
	 */
	public CTSegmentation(String inputFolderCh1, String[] fileListCh1, String inputFolderCh2, String[] fileListCh2, CTRunParameters runParameters, CTExtractedData[] extractedData) {
		this.inputFolderCh1 = inputFolderCh1;
		this.inputFolderCh2 = inputFolderCh2;
		this.fileListCh1    = fileListCh1;
		this.fileListCh2    = fileListCh2;
		this.runParameters  = runParameters;
		this.extractedData  = extractedData;
		// The frame count comes from extractedData, so both file lists must hold at least that
		// many names.
		this.Nstack         = extractedData.length;
		gaussianBlur        = new GaussianBlur();
		minmaxFilter        = new CTMinMax();
	}

	/**
	 * Set the progress bar for the GUI
	 * @param progressBar progress bar
	 */
	public void setProgressBar(JProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	/**
	 * If true, show detected watershed regions.
	 * It is useful for debugging parameters of the laplacian
	 * @param showWatershedRegions true to show watershed regions, otherwise false
	 */
	public void showWatershedRegions(boolean showWatershedRegions) {
		this.showWatershedRegions = showWatershedRegions;
	}

	/**
	 * If true, show the temporal standard deviation mask.
	 * It is useful for debugging parameters of the mask
	 * @param showTempStd true to show the temporal standard deviation mask, otherwise false
	 */
	public void showTempStd(boolean showTempStd) {
		this.showTempStd = showTempStd;
	}
	
	/**
	 * If true, show non moving region map  .
	 * It is useful for debugging parameters of the mask
	 * @param showNMRMap true to show non moving region map , otherwise false
	 */
	public void showNMRMap(boolean showNMRMap) {
		this.showNMRMap = showNMRMap;
	}
	
	/**
	 * Set the object for writing the log of the current task
	 * @param taskLog 
	 */
	public void setLog(JTextArea taskLog) {
		this.taskLog = taskLog;
	}
	
	/**
	 * Write message to log
	 * @param message
	 */
	private void writeLog(String message) {
		// With a text area the caret moves to the end so the newest line stays visible; without
		// one, messages go to the ImageJ log.
		if(this.taskLog != null) {
			this.taskLog.append(message  + "\n");
			this.taskLog.setCaretPosition(this.taskLog.getDocument().getLength());
		}
		else
			IJ.log(message);
	}
		
	/**
	 * Do the segmentation algorithm
	 */
	public void doSegmentation() {

		if(progressBar != null)
			progressBar.setValue(0);
				
		// Region of interest		
		Roi roi = new Roi(runParameters.roiBox);
		
		// Compute regionMask (non moving mask)
		this.computeRegionMask(roi);
		
		// Loop over image stack
		for(int frame=0;frame<Nstack && successful;frame++) {
			
			this.writeLog("Analyzing frame " + (frame + 1) + " of " + Nstack);
						
			// Read 2d image processor from image stacks channel 1 and channel 2.
			FloatProcessor ipr1 = CTInput.readProcessor(inputFolderCh1, fileListCh1[frame], roi);
			// Both channels are cropped to the same ROI, so their pixels line up with each other
			// and with regionMask.
			FloatProcessor ipr2 = CTInput.readProcessor(inputFolderCh2, fileListCh2[frame], roi);
			
			// Do channel 1 watershed segmentation
			successful = this.watershedSegmentation(frame, ipr1, ipr2);
			
			// Set to the zero-based frame index, so the last value is Nstack - 1.
			if(progressBar != null)
				progressBar.setValue(frame);
		}
		
		// Show watershed regions
		if(showWatershedRegions && successful) {
			// Regions are shown only when every frame succeeded, since a failed run leaves later
			// extractedData entries unfilled.
			this.writeLog("Showing watershed regions");
			// The stack uses the ROI size, because every label map comes from a frame cropped to
			// that ROI.
			ImageStack watershedRegionsStack = new ImageStack(runParameters.roiBox.width,runParameters.roiBox.height);
			for(int i=0;i<Nstack;i++) {
				watershedRegionsStack.addSlice("frame " + i, extractedData[i].getRegionLabelMap());
			}
			ImagePlus watershedRegionsImagPlus = new ImagePlus("Watershed regions", watershedRegionsStack);
			watershedRegionsImagPlus.show();
		}
		
	}

	/**
	 * Do watershed segmentation for the frame specified by the argument frame.
	 * Processed data are saved in the object extractedData.
	 * @param frame index frame corresponding to the frame to execute from the image stack
	 * @param ipr1 2d image processor corresponding to channel 1
	 * @param ipr2 2d image processor corresponding to channel 2
	 * @return true if the segmentation process was successful
	 */
	private boolean watershedSegmentation(int frame, FloatProcessor ipr1, FloatProcessor ipr2) {
		
		// Filtering works on a copy, so ipr1 keeps the raw values later extracted per region. The
		// min/max filter runs before the Gaussian blur, and the cast for blurFloat holds because
		// the duplicate of a FloatProcessor is a FloatProcessor.
		ImageProcessor tmp_imProcessor = ipr1.duplicate();

		// Filter channel with the min/max filter
		minmaxFilter.filter2DMINMAX(tmp_imProcessor, 1, 1, 1);
		
		// Smooth channel image with a gaussian filter
		gaussianBlur.blurFloat((FloatProcessor)tmp_imProcessor,this.runParameters.sigma,this.runParameters.sigma,GAUSSIANACCURACY);
		
		// Do watershed segmentation
		watershedProcessing = new CTWatershedProcessing(tmp_imProcessor,regionMask,minVal,maxVal,this.runParameters.regionOffset);
		watershedProcessing.setLog(this.taskLog);

		// Write to log
		this.writeLog("Performing watershed...");

		// Do watershed
		boolean watershedSuccess = watershedProcessing.watershed();
		
		// Write to log
		this.writeLog("Watershed finished");
				
		// On failure extractedData[frame] is left as it was, and doSegmentation stops at this
		// frame.
		if(watershedSuccess) {

			// Extract data from watershed and rawdata
			
			// Write to log
			this.writeLog("Extracting data from image...");
			
			// Field data
			extractedData[frame] = new CTExtractedData();
			extractedData[frame].setRegionLabelMap(watershedProcessing.getLabelsMap());
			extractedData[frame].setNeighborhoodMatrix(watershedProcessing.getNeighborhoodMatrix());
			extractedData[frame].setRegionCentroidX(watershedProcessing.getCentroidsX());
			extractedData[frame].setRegionCentroidY(watershedProcessing.getCentroidsY());
			extractedData[frame].setRegionArea(watershedProcessing.getArea());
			extractedData[frame].setNregions(watershedProcessing.getNregions());
			extractedData[frame].setRegionXmin(watershedProcessing.getXminRegions());
			extractedData[frame].setRegionXmax(watershedProcessing.getXmaxRegions());
			extractedData[frame].setRegionYmin(watershedProcessing.getYminRegions());
			extractedData[frame].setRegionYmax(watershedProcessing.getYmaxRegions());
							
			// For each region, extract image values of both channels
			extractedData[frame].extractRegionImageValuesCh1(ipr1);
			extractedData[frame].extractRegionImageValuesCh2(ipr2);
			
			// Analyze cells, that is, extract mean, top 3 mean, top 5 mean, median, energy, etc, for each region (nuclei)
			this.analyzeCell(extractedData[frame]);
		}
		else {
			this.writeLog("No regions detected in the imaging area.");
			this.writeLog("Segmentation process aborted.");
		}
		
		// Write to log
		this.writeLog("Extraction finished");
		
		// A false result ends the frame loop in doSegmentation and turns isSuccessful false.
		return watershedSuccess;
	}
	
	/**
	 * Get parameters for certain features
	 * @return array with values for first and second color channels
	 */
	private double[] getParameters() {
		String path = null;
		double[] par = null;
		try {
			path = new File( "." ).getCanonicalPath();
		} catch (IOException e) {
			e.printStackTrace();			
			par    = new double[2];
			par[0] = 0d;
			par[1] = 0d;
			return par;
		}
		
		// param.xml is read from the working directory on every call. The result needs at least
		// two entries: index 0 feeds the LoG energies and index 1 the steerable energy. When the
		// path or the file cannot be read, both default to 0.
		par = CTInput.loadParamXML(path + System.getProperty("file.separator") + "param.xml");

		if(par == null) {
			par    = new double[2];
			par[0] = 0d;
			par[1] = 0d;
			return par;
		}
		else
			return par;
	}
	
	/**
	 * Do cell analysis for each region
	 * @param frameData data from segmentation process
	 */
	private void analyzeCell(CTExtractedData frameData) {

		// Data for analysis
		int nx = frameData.getRegionLabelMap().getWidth();      // Number of columns
		int ny = frameData.getRegionLabelMap().getHeight();     // Number of rows
		double[][] rawDataCh1 = frameData.getRegionImageValuesCh1();
		double[][] rawDataCh2 = frameData.getRegionImageValuesCh2();
		int Nregions = frameData.getNregions();
		FloatProcessor labelMap = frameData.getRegionLabelMap();
		float[] labelMapPixels = (float[])labelMap.getPixels();

		// Watershed data and variables
		int[] regionWidth   = frameData.getRegionWidth();
		int[] regionHeight  = frameData.getRegionHeight();
		int[] regionXmin    = frameData.getRegionXmin();
		int[] regionXmax    = frameData.getRegionXmax();
		int[] regionYmin    = frameData.getRegionYmin();
		int[] regionYmax    = frameData.getRegionYmax();
		double[] regionArea = frameData.getRegionArea();
		
		// Variables
		Polygon[] cellOutline     = new Polygon[Nregions];
		double[]  cellArea        = new double[Nregions];
		double[]  regionMeanCh1   = new double[Nregions];
		double[]  regionMeanCh2   = new double[Nregions];
		double[]  cellMeanCh1     = new double[Nregions];
		double[]  cellMeanCh2     = new double[Nregions];
		double[]  cellTop3MeanCh1 = new double[Nregions];
		double[]  cellTop3MeanCh2 = new double[Nregions];
		double[]  cellTop5MeanCh1 = new double[Nregions];
		double[]  cellTop5MeanCh2 = new double[Nregions];
		double[]  cellMedianCh1   = new double[Nregions];
		double[]  cellMedianCh2   = new double[Nregions];
		double[]  minValueRegionCh1 = new double[Nregions];
		double[]  minValueRegionCh2 = new double[Nregions];
		double[]  regionNotCellBottomNPercentValueCh1     = new double[Nregions];
		double[]  regionNotCellBottomNPercentValueCh2     = new double[Nregions];
		double[]  minValueRegionNotCellCh1          = new double[Nregions];
		double[]  minValueRegionNotCellCh2          = new double[Nregions];
		double[]  regionBottomNPercentValueCh1            = new double[Nregions];
		double[]  regionBottomNPercentValueCh2            = new double[Nregions];
		double[]  cellMeanVScellStdCh1            = new double[Nregions];
		double[]  cellMeanVScellStdCh2            = new double[Nregions];
		double[]  regionNotCellMeanVSCellMeanCh1  = new double[Nregions];
		double[]  regionNotCellMeanVSCellMeanCh2  = new double[Nregions];		
		double[]  cellCircularity = new double[Nregions];
		double[]  energyLoG10Ch1  = new double[Nregions];
		double[]  energyLoG10Ch2  = new double[Nregions];
		double[]  energyLoG3Ch1   = new double[Nregions];
		double[]  energyLoG3Ch2   = new double[Nregions];
		double[]  energySteerable4Ch1   = new double[Nregions];
		double[]  energySteerable4Ch2   = new double[Nregions];
		double[]  segmentationQuality   = new double[Nregions];

		// Left at 0 here; every region is later set to 1 (snake) or 2 (threshold).
		int[] segmentationType         = new int[Nregions];
		double[] watershedRegionMap        = null;
		
		// Parameters for energy texture features
		double[] param = this.getParameters();
		
		// Variables
		int size;
		
		FloatProcessor singleCellDataCh1;
		FloatProcessor singleCellDataCh2;
		
		// Analyze all detected regions
		for (int i=0; i<Nregions;i++) {
	
			// Compute mean pixel values in each watershed region
			regionMeanCh1[i] = 0; regionMeanCh2[i] = 0;
			
			// Initialize cell outline
			cellOutline[i] = null;
			
			// Get label map values of region i
			watershedRegionMap = this.getSubImage(regionXmin[i],regionYmin[i],regionWidth[i],regionHeight[i],labelMap.getWidth(),labelMapPixels);

			// Region mean
			size = watershedRegionMap.length;
			// rawDataCh1[i] and rawDataCh2[i] must share the row-major bounding-box layout of
			// watershedRegionMap, since all three are indexed by the same j.
			for (int j = 0; j < size; j++)
				if((i + 11) == (int)(Math.round(watershedRegionMap[j]))) {
					regionMeanCh1[i] += rawDataCh1[i][j];
					regionMeanCh2[i] += rawDataCh2[i][j];
				}
			// Divides the labelled sum by regionArea[i] to give the region mean.
			regionMeanCh1[i] /= regionArea[i];
			regionMeanCh2[i] /= regionArea[i];
			
			// Region data	
			singleCellDataCh1 = new FloatProcessor(regionWidth[i],regionHeight[i],rawDataCh1[i]);
			singleCellDataCh2 = new FloatProcessor(regionWidth[i],regionHeight[i],rawDataCh2[i]);
			
			// The snake runs only when the box keeps at least two pixels of margin on every side
			// of the label map. With nx = 100 that means regionXmin >= 2 and regionXmax <= 97.
			// Other regions go straight to the threshold outline.
			if (regionXmin[i] > 1 && regionYmin[i] > 1 && regionXmax[i] < nx - 2 && regionYmax[i] < ny - 2 ) {
				// A new keeper is made for each region.
				Snake2DKeeper keeper = new Snake2DKeeper();				
				cellOutline[i] = this.outlineCellWithSnake(keeper, i, regionXmin[i], regionYmin[i], singleCellDataCh1, singleCellDataCh2, segmentationType, segmentationQuality);
			}
						
			// Fall back to threshold outline when the snake gives no outline
			if (cellOutline[i] == null) {
				// Reached both when the snake was skipped and when it was rejected. The type
				// becomes 2 and the quality is cell area over convex hull area, so every region
				// ends with type 1 or 2.
				cellOutline[i]    = this.outlineCellWithThreshold(labelMapPixels,labelMap.getWidth(),i,regionXmin[i],regionWidth[i],regionYmin[i],regionHeight[i],rawDataCh1[i],rawDataCh2[i]);
				cellArea[i]       = CTCellAnalyzer.getCellArea(cellOutline[i]);
				segmentationQuality[i] = CTCellAnalyzer.getCellAreaVSConvexHullArea(cellOutline[i],cellArea[i]);
				segmentationType[i] = CTExtractedData.REGION;
			} else
				cellArea[i] = CTCellAnalyzer.getCellArea(cellOutline[i]);
						
			// Compute cell mean
			cellMeanCh1[i] = CTCellAnalyzer.getCellMean(cellOutline[i],cellArea[i],singleCellDataCh1,regionXmin[i],regionYmin[i],regionWidth[i],regionHeight[i]);
			cellMeanCh2[i] = CTCellAnalyzer.getCellMean(cellOutline[i],cellArea[i],singleCellDataCh2,regionXmin[i],regionYmin[i],regionWidth[i],regionHeight[i]);

			// Compute cell top 3 mean
			cellTop3MeanCh1[i] = CTCellAnalyzer.getCellTopNMean(cellOutline[i],cellArea[i],singleCellDataCh1,regionXmin[i],regionYmin[i],regionWidth[i],regionHeight[i],3);
			cellTop3MeanCh2[i] = CTCellAnalyzer.getCellTopNMean(cellOutline[i],cellArea[i],singleCellDataCh2,regionXmin[i],regionYmin[i],regionWidth[i],regionHeight[i],3);
						
			// Compute cell top 5 mean
			cellTop5MeanCh1[i] = CTCellAnalyzer.getCellTopNMean(cellOutline[i],cellArea[i],singleCellDataCh1,regionXmin[i],regionYmin[i],regionWidth[i],regionHeight[i],5);
			cellTop5MeanCh2[i] = CTCellAnalyzer.getCellTopNMean(cellOutline[i],cellArea[i],singleCellDataCh2,regionXmin[i],regionYmin[i],regionWidth[i],regionHeight[i],5);

			// Compute cell median
			cellMedianCh1[i] = CTCellAnalyzer.getCellMedian(cellOutline[i],cellArea[i],singleCellDataCh1,regionXmin[i],regionYmin[i],regionWidth[i],regionHeight[i]);
			cellMedianCh2[i] = CTCellAnalyzer.getCellMedian(cellOutline[i],cellArea[i],singleCellDataCh2,regionXmin[i],regionYmin[i],regionWidth[i],regionHeight[i]);

			// Compute cell mean/stddev
			cellMeanVScellStdCh1[i] = CTCellAnalyzer.getCellMeanVScellStd(cellOutline[i], cellArea[i], cellMeanCh1[i], singleCellDataCh1,regionXmin[i],regionYmin[i],regionWidth[i],regionHeight[i]);
			cellMeanVScellStdCh2[i] = CTCellAnalyzer.getCellMeanVScellStd(cellOutline[i], cellArea[i], cellMeanCh2[i], singleCellDataCh2,regionXmin[i],regionYmin[i],regionWidth[i],regionHeight[i]);
			
			// Compute cell circularity
			cellCircularity[i] = CTCellAnalyzer.computeCircularity(cellOutline[i],cellArea[i]);

			// Compute min Value region
			minValueRegionCh1[i] = CTCellAnalyzer.getMinValueRegion(i,regionXmin[i],regionYmin[i],regionWidth[i],regionHeight[i],rawDataCh1[i],watershedRegionMap);
			minValueRegionCh2[i] = CTCellAnalyzer.getMinValueRegion(i,regionXmin[i],regionYmin[i],regionWidth[i],regionHeight[i],rawDataCh2[i],watershedRegionMap);

			// Compute min Value region not cell
			minValueRegionNotCellCh1[i] = CTCellAnalyzer.getMinValueRegionNotCell(cellOutline[i],i,regionXmin[i],regionYmin[i],regionWidth[i],regionHeight[i],rawDataCh1[i],watershedRegionMap);
			minValueRegionNotCellCh2[i] = CTCellAnalyzer.getMinValueRegionNotCell(cellOutline[i],i,regionXmin[i],regionYmin[i],regionWidth[i],regionHeight[i],rawDataCh2[i],watershedRegionMap);
			
			// Compute region bottom N percent value
			regionBottomNPercentValueCh1[i] = CTCellAnalyzer.getRegionBottomNPercentValue(i,5.0,regionXmin[i],regionYmin[i],regionWidth[i],regionHeight[i],rawDataCh1[i],watershedRegionMap);
			regionBottomNPercentValueCh2[i] = CTCellAnalyzer.getRegionBottomNPercentValue(i,5.0,regionXmin[i],regionYmin[i],regionWidth[i],regionHeight[i],rawDataCh2[i],watershedRegionMap);
			
			// Compute region not cell bottom N percent value
			regionNotCellBottomNPercentValueCh1[i] = CTCellAnalyzer.getRegionNotCellBottomNPercentValue(cellOutline[i],i,5.0,regionXmin[i],regionYmin[i],regionWidth[i],regionHeight[i],rawDataCh1[i],watershedRegionMap);
			regionNotCellBottomNPercentValueCh2[i] = CTCellAnalyzer.getRegionNotCellBottomNPercentValue(cellOutline[i],i,5.0,regionXmin[i],regionYmin[i],regionWidth[i],regionHeight[i],rawDataCh2[i],watershedRegionMap);
			
			// Compute region not cell mean vs cell mean
			regionNotCellMeanVSCellMeanCh1[i] = CTCellAnalyzer.getRegionNotCellMeanVSCellMean(cellOutline[i],cellMeanCh1[i],i,regionXmin[i],regionYmin[i],regionWidth[i],regionHeight[i],rawDataCh1[i],watershedRegionMap);
			regionNotCellMeanVSCellMeanCh2[i] = CTCellAnalyzer.getRegionNotCellMeanVSCellMean(cellOutline[i],cellMeanCh2[i],i,regionXmin[i],regionYmin[i],regionWidth[i],regionHeight[i],rawDataCh2[i],watershedRegionMap);
			
			// Compute the LoG energy for this cell, channel and scale
			energyLoG10Ch1[i] = CTCellAnalyzer.getCellLoGEnergy(cellOutline[i],cellArea[i],singleCellDataCh1,regionXmin[i],regionYmin[i],regionWidth[i],regionHeight[i],10d,param[0]);
			energyLoG10Ch2[i] = CTCellAnalyzer.getCellLoGEnergy(cellOutline[i],cellArea[i],singleCellDataCh2,regionXmin[i],regionYmin[i],regionWidth[i],regionHeight[i],10d,param[0]);
			energyLoG3Ch1[i]  = CTCellAnalyzer.getCellLoGEnergy(cellOutline[i],cellArea[i],singleCellDataCh1,regionXmin[i],regionYmin[i],regionWidth[i],regionHeight[i],3d,param[0]);
			energyLoG3Ch2[i]  = CTCellAnalyzer.getCellLoGEnergy(cellOutline[i],cellArea[i],singleCellDataCh2,regionXmin[i],regionYmin[i],regionWidth[i],regionHeight[i],3d,param[0]);

			// Compute the Steerable 4 energy for this cell, channel and scale
			energySteerable4Ch1[i] = CTCellAnalyzer.getCellSteerable4Energy(cellOutline[i],cellArea[i],singleCellDataCh1,regionXmin[i],regionYmin[i],regionWidth[i],regionHeight[i],param[1]);
			energySteerable4Ch2[i] = CTCellAnalyzer.getCellSteerable4Energy(cellOutline[i],cellArea[i],singleCellDataCh2,regionXmin[i],regionYmin[i],regionWidth[i],regionHeight[i],param[1]);

		}
		
		frameData.setRegionNotCellMeanVSCellMeanCh1(regionNotCellMeanVSCellMeanCh1);
		frameData.setRegionNotCellMeanVSCellMeanCh2(regionNotCellMeanVSCellMeanCh2);
		frameData.setCellMeanVScellStdCh1(cellMeanVScellStdCh1);
		frameData.setCellMeanVScellStdCh2(cellMeanVScellStdCh2);
		frameData.setMinValueRegionCh1(minValueRegionCh1);
		frameData.setMinValueRegionCh2(minValueRegionCh2);
		frameData.setMinValueRegionNotCellCh1(minValueRegionNotCellCh1);
		frameData.setMinValueRegionNotCellCh2(minValueRegionNotCellCh2);
		frameData.setRegionBottomNPercentValueCh1(regionBottomNPercentValueCh1);
		frameData.setRegionBottomNPercentValueCh2(regionBottomNPercentValueCh2);		
		frameData.setRegionNotCellBottomNPercentValueCh1(regionNotCellBottomNPercentValueCh1);
		frameData.setRegionNotCellBottomNPercentValueCh2(regionNotCellBottomNPercentValueCh2);
		frameData.setEnergyLoG10Ch1(energyLoG10Ch1);
		frameData.setEnergyLoG10Ch2(energyLoG10Ch2);
		frameData.setEnergyLoG3Ch1(energyLoG3Ch1);
		frameData.setEnergyLoG3Ch2(energyLoG3Ch2);
		frameData.setEnergySteerable4Ch1(energySteerable4Ch1);
		frameData.setEnergySteerable4Ch2(energySteerable4Ch2);
		frameData.setRegionMeanCh1(regionMeanCh1);
		frameData.setRegionMeanCh2(regionMeanCh2);
		frameData.setCellMeanCh1(cellMeanCh1);
		frameData.setCellMeanCh2(cellMeanCh2);
		frameData.setCellTop3MeanCh1(cellTop3MeanCh1);
		frameData.setCellTop3MeanCh2(cellTop3MeanCh2);
		frameData.setCellTop5MeanCh1(cellTop5MeanCh1);
		frameData.setCellTop5MeanCh2(cellTop5MeanCh2);
		frameData.setCellMedianCh1(cellMedianCh1);
		frameData.setCellMedianCh2(cellMedianCh2);
		frameData.setCellOutline(cellOutline);
		frameData.setCellArea(cellArea);
		frameData.setSegmentationType(segmentationType);
		frameData.setSegmentationQuality(segmentationQuality);
		frameData.setCellCircularity(cellCircularity);
		
	}
	
	/**
	 * Outline cell boundaries using the Snake algorithm 
	 * Only outline cell for channel 1
	 * 
	 * @param keeper snake optimizer
	 * @param i region number
	 * @param Xmin region minimum x
	 * @param Ymin region minimum y
	 * @param singleCellDataCh1 region data for channel 1
	 * @param singleCellDataCh2 region data for channel 2	
	 * @param segmentationType inout parameter, set to 1 when the snake is accepted
	 * @param segmentationQuality inout parameter, set to the snake energy when the snake is accepted
	 * @return the cell outline, or null if the snake is not accepted
	 */
	
	private Polygon outlineCellWithSnake(Snake2DKeeper keeper,int i,int Xmin,int Ymin,FloatProcessor singleCellDataCh1,FloatProcessor singleCellDataCh2,int[] segmentationType, double[] segmentationQuality) {

		Polygon cellOutline       = null;
		
		int regionWidth  = singleCellDataCh1.getWidth();
		int regionHeight = singleCellDataCh1.getHeight();
		double sigma = 2.5d, alpha = 1d;			
		int maxLife = 200, M = 5, detect = 0, energyType = 0;
		int[] xpoints;
		int[] ypoints;
		
		// Only channel 1 drives the snake.
		CTESnake eSnake = new CTESnake(singleCellDataCh1, sigma, maxLife, M, alpha, true, detect, energyType, null);
		
		keeper.optimize(eSnake, null);

		Snake2DScale[] skin = null; 
		// The snake is accepted only with orientation -1 and an enclosed area smaller than the
		// box. Only then is segmentationType[i] set to 1 and segmentationQuality[i] to the snake
		// energy; otherwise both arrays are left untouched and null is returned.
		if( eSnake.getOrientation() == -1 && 
				eSnake.getArea() < regionWidth*regionHeight) {
			skin = eSnake.getScales();
			segmentationType[i] = CTExtractedData.ESNAKE;
			segmentationQuality[i] = eSnake.energy();
		}	
		
		if (skin != null ) {
	    	// Scale 1 of the snake supplies the outline. Its coordinate arrays are shifted to
	    	// frame coordinates in place.
	    	int npoints = skin[1].npoints;
	    	xpoints = skin[1].xpoints;
	    	ypoints = skin[1].ypoints;
	  
	    	for(int point = 0 ; point<npoints ; point++) {
	    		xpoints[point] += Xmin;
		        ypoints[point] += Ymin;
			}
					
			cellOutline = new Polygon(xpoints,ypoints,npoints);
		}
					
		return cellOutline;
	}

	/**
	 * From a binary map, label the biggest 4-connected component with foreground true.
	 * @param binaryMap  binarized map
	 * @param regionWidth  width in pixels of the region  
	 * @param regionHeight height in pixels of the region  
	 * @return a binary map with similar size of binaryMap, true on the biggest component.
	 */
	private boolean[] labelBiggestComponent(boolean[] binaryMap, int regionWidth, int regionHeight) {
		int size = regionWidth * regionHeight;
		// T stays all false when the map has no foreground pixel, because nLabels stays 0 and no
		// pixel carries label 1.
		boolean[] T = new boolean[size];
		int regionWidth1 = regionWidth-1;
		CTUnsortedPairSortedList equivalenceClasses = new CTUnsortedPairSortedList();
		int[] labelizedBinaryMap = new int[size];
		
		for(int i=0;i<size;i++) 
			labelizedBinaryMap[i] = 0;
		
		int nLabels = 0;
		
		// Do first pixel
		if(binaryMap[0]) {
			nLabels++;
			labelizedBinaryMap[0] = nLabels;
		}
		
		// Do first row
		for(int j=1;j<regionWidth;j++) 
			if(binaryMap[j]) {
				if(binaryMap[j-1])
					labelizedBinaryMap[j] = labelizedBinaryMap[j-1];
				else {
					nLabels++;
					labelizedBinaryMap[j] = nLabels;
				}
			}
		
		// Do rest of the rows
		// * Compare with UP and LEFT pixels
		// * Avoid the borders by treating them separately
		for(int i=1;i<regionHeight;i++) {
			
			// LEFT BORDER
			if(binaryMap[i*regionWidth]) 
				if(binaryMap[(i-1)*regionWidth])
					labelizedBinaryMap[i*regionWidth] = labelizedBinaryMap[(i-1)*regionWidth];
				else {
					nLabels++;
					labelizedBinaryMap[i*regionWidth] = nLabels;
				}
		
			// MIDDLE
			for(int j=1;j<regionWidth1;j++)  
				if(binaryMap[j + i * regionWidth]) { // true -> foreground
					
					boolean UP   = binaryMap[j + (i-1)*regionWidth];
					boolean LEFT = binaryMap[j - 1 + i * regionWidth];

					// Two-pass labelling over up and left neighbours. A foreground pixel takes the
					// label of a foreground neighbour above or to the left, or a new label when it
					// has neither.
					if (UP == true && LEFT == false) 
						labelizedBinaryMap[j + i * regionWidth] = labelizedBinaryMap[j + (i - 1)*regionWidth];
					else if(UP == false && LEFT == true)
						labelizedBinaryMap[j + i * regionWidth] = labelizedBinaryMap[j - 1 + i * regionWidth];
					else if(UP == false && LEFT == false) {
						nLabels++; 
						labelizedBinaryMap[j + i * regionWidth] = nLabels;
					}					
					else if(UP == true && LEFT == true) {
												
						if(labelizedBinaryMap[j - 1 + i * regionWidth] == labelizedBinaryMap[j + (i - 1)*regionWidth]) 
							labelizedBinaryMap[j + i * regionWidth] = labelizedBinaryMap[j - 1 + i * regionWidth];
						else {
							
							// When up and left carry different labels, the pixel takes the left
							// one and the pair is recorded so both can end up in one class.
							labelizedBinaryMap[j + i * regionWidth] = labelizedBinaryMap[j - 1 + i * regionWidth];
							equivalenceClasses.addElement(labelizedBinaryMap[j - 1 + i * regionWidth], labelizedBinaryMap[j + (i - 1)*regionWidth]);
						}
					}						
				}
			
			// RIGHT BORDER
			if(binaryMap[regionWidth1+i*regionWidth]) 
				if(binaryMap[regionWidth1-1+i*regionWidth]) {
					labelizedBinaryMap[regionWidth1+i*regionWidth] = labelizedBinaryMap[regionWidth1-1+i*regionWidth];
					if(binaryMap[regionWidth1+(i-1)*regionWidth])
						equivalenceClasses.addElement(labelizedBinaryMap[regionWidth1-1+i*regionWidth], labelizedBinaryMap[regionWidth1+(i-1)*regionWidth]);
				}
				else if(binaryMap[regionWidth1+(i-1)*regionWidth])
					labelizedBinaryMap[regionWidth1+i*regionWidth] = labelizedBinaryMap[regionWidth1+(i-1)*regionWidth];
				else {
					nLabels++;
					labelizedBinaryMap[regionWidth1+i*regionWidth] = nLabels;
				}
		
		}
		
		// Compute equivalence classes
		boolean[][] equivalenceClassesFlags = new boolean[nLabels + 1][nLabels + 1];
		
		// Put all equivalence classes in false
		for(int i = 0; i <= nLabels; i++)
			for(int j = 0; j <= nLabels; j++)
				equivalenceClassesFlags[i][j] = false;
		
		// Add equivalence classes provided
		int nEquivalencePairs = equivalenceClasses.size();
		
		// All members self equivalent
		for(int i = 0; i <= nLabels; i++)
			equivalenceClassesFlags[i][i] = true;
		
		for(int i = 0; i < nEquivalencePairs; i++) {
			int min = equivalenceClasses.minElementAt(i);
			int max = equivalenceClasses.maxElementAt(i);		
			// Each recorded pair is marked equivalent in both directions, and the flags of min and
			// max are spread to the labels already linked to either one.
			equivalenceClassesFlags[min][max] = true;
			equivalenceClassesFlags[max][min] = true;
			for(int j = 0; j <= nLabels; j++) {
				
				if(equivalenceClassesFlags[min][j]) {
					equivalenceClassesFlags[j][max] = true;
					equivalenceClassesFlags[max][j] = true;
				}
				if(equivalenceClassesFlags[max][j]) {
					equivalenceClassesFlags[j][min] = true;
					equivalenceClassesFlags[min][j] = true;
				}
				
			}
		}

		int[] equivalenceClassesRepresentative = new int[nLabels + 1];

		equivalenceClassesRepresentative[0] = 0;
		// Each label maps to the lowest label flagged as equivalent to it; label 0, the
		// background, maps to itself.
		for(int i = 1; i <= nLabels; i++) {
			boolean found = false;
			for(int j = 1; j <= nLabels && !found; j++) {
				if (equivalenceClassesFlags[i][j]) {
					found = true;
					equivalenceClassesRepresentative[i] = j;
				}
			}
		}
		
		// Replace label map values with corresponding class representative
		for(int i = 0; i < size; i++)
			labelizedBinaryMap[i] = equivalenceClassesRepresentative[labelizedBinaryMap[i]];

		// Compute number of pixels with the same labelmap value for each i in [1,nLabels]
		int[] nPixelsInClass = new int[nLabels + 1];
		
		for(int i = 0; i <= nLabels; i++)
			nPixelsInClass[i] = 0;
		
		// Background pixels are counted under label 0, which the search below skips.
		for(int i = 0; i < size; i++)
			nPixelsInClass[labelizedBinaryMap[i]]++;
		
		// Find the biggest class (not label 0)
		int biggerClass = 1;
		// On equal sizes the lower label wins.
		for(int i = 2; i <= nLabels; i++)
			if(nPixelsInClass[i] > nPixelsInClass[biggerClass])
				biggerClass = i;
		
		// Return biggest region
		for(int i = 0; i < size; i++)
			T[i] = labelizedBinaryMap[i] == biggerClass;
		
		return T;
	}
	
	/**
	 * Outline cell boundaries using the threshold algorithm 
	 * Only outline cell for channel 1
	 * 
	 * @param labelMapPixels image values
	 * @param labelMapWidth image width
	 * @param i index corresponding to the region to use
	 * @param regionXmin region minimum x
	 * @param regionWidth region width
	 * @param regionYmin region minimum y
	 * @param regionHeight region height
	 * @param rawDataCh1 region data for channel 1
	 * @param rawDataCh2 region data for channel 2
	 * @return the cell outline
	 */
	private Polygon outlineCellWithThreshold(float[] labelMapPixels, int labelMapWidth, int i, int regionXmin, int regionWidth, int regionYmin, int regionHeight, double[] rawDataCh1, double[] rawDataCh2) {	

		Polygon cellOutline       = null;
		double[] watershedRegionMap = this.getSubImage(regionXmin,regionYmin,regionWidth,regionHeight,labelMapWidth,labelMapPixels);

		// Get binary image mask 
		boolean[] mask = this.generateMask(i,watershedRegionMap, Arrays.copyOf(rawDataCh1,regionWidth * regionHeight), regionWidth, regionHeight);
		
		// Label biggest component
		boolean[] T = this.labelBiggestComponent(mask, regionWidth, regionHeight);
		
		// Dilate mask
		T = CTBinaryDilation.binaryDilation(T, regionWidth, regionHeight);
		
		// Do contour tracing
		CTContourTracing contourTracing = new CTContourTracing(T,regionWidth,regionHeight);
		contourTracing.trace();
		int[] xpoints = contourTracing.getXCoordinates();
		int[] ypoints = contourTracing.getYCoordinates();
				
		// Translate outline to original coordinates
		int npoints   = contourTracing.getNPoints();
		int reduction = 5;

		// With at least 20 traced points only every fifth is kept: 23 points give 4 points, taken
		// from indices 0, 5, 10 and 15. Shorter contours are kept whole and shifted in place in
		// the tracer's own arrays.
		if(npoints >= 4 * reduction) {
			// Keep one point out of every reduction points
			int npoints2 = (int) Math.floor((double) npoints / reduction);
			int[] xpoints2 = new int[npoints2];
			int[] ypoints2 = new int[npoints2];
			for(int cont = 0; cont < npoints2; cont++) {
				xpoints2[cont] = xpoints[(reduction * cont) % npoints];
				ypoints2[cont] = ypoints[(reduction * cont) % npoints];
			}
			
			for(int point = 0 ; point < npoints2 ; point++) {
				xpoints2[point] += regionXmin;
				ypoints2[point] += regionYmin;
			}
			
			cellOutline = new Polygon(xpoints2,ypoints2,npoints2);
		} else {		
			
			for(int point = 0 ; point < npoints ; point++) {
				xpoints[point] += regionXmin;
				ypoints[point] += regionYmin;
			}
			
			cellOutline = new Polygon(xpoints,ypoints,npoints);
		}
					
		return cellOutline;
	}
	
	/** 
	 * Generate mask using channel 1
	 * @param nregion region number
	 * @param labelMapR labelmap image of the region
	 * @param imR data for channel 1 	
	 * @param wR width of the region
	 * @param hR height of the region
	 * @return mask
	 */
	private boolean[] generateMask(int nregion, double[] labelMapR, double[] imR, int wR, int hR) {
		int size = wR * hR;
		boolean[] maskR = new boolean[size];

		double max = getMax(imR);
		
		// Pixels outside region nregion are raised to the box maximum, so they never fall below
		// the threshold, which stays at or under min + 0.4 * (max - min). min is therefore taken
		// after this step and is the region's own minimum.
		for (int i=0; i<size; i++) 
			if(((int)labelMapR[i]) != nregion + 11)
				imR[i] = max;		
		
		double min = getMin(imR);
		
		int[] imRClasses = new int[size];
        // Rescales the box to classes 0..255, with min mapped to 0 and max to 255. For example,
        // min 10, max 110 and a value of 60 give class 127. If max equals min, the NaN casts to
        // class 0, the threshold comes back as min and the mask is all false.
        for(int i=0;i<size;i++)
        	imRClasses[i] = (int)Math.floor(255d*(imR[i]-min)/(max-min));
        
		// Maps the class threshold back to intensity. With min 10, max 110 and class 50 the
		// threshold is about 29.6.
		double th = (max - min) * this.IJDefaultThreshold(this.getHistogram(imRClasses)) / 255d + min;
		
		// The mask keeps the darker pixels, strictly below th.
		for (int i=0; i<size; i++) {
			if(imR[i]<th)
				maskR[i] = true;
			else
				maskR[i] = false;
		}		
		
		return maskR;
	}
	
	/**
	 * Return histogram of array containing values between 0 and 255
	 * @param array array
	 * @return bins of the histogram
	 */
	private int[] getHistogram(int[] array) {
		// Every value must lie in 0..255.
		int[] histo = new int[256];
		int size = array.length;

		for(int i = 0; i < size; i++)
			histo[array[i]]++;
		
		return histo;
	}
	
	/**
	 * Copies the w x h box with top-left corner (xmin, ymin) out of a row-major image of width
	 * bigW into a row-major array of width w. The box must lie inside the image. For xmin 2, ymin
	 * 3, w 2, h 2, bigW 10 the result is im[32], im[33], im[42], im[43].
	 */
	private double[] getSubImage(int xmin, int ymin, int w, int h, int bigW, float[] im) {
		double[] subim = new double[w * h];
		int xmax = xmin + w - 1;
		int ymax = ymin + h - 1;

		int jj = 0;
		int ii = 0;
		// The outer loop walks columns, but the index ii + jj * w still stores the result row by
		// row.
		for (int i = xmin; i <= xmax; i++) {
			jj = 0;
			for (int j = ymin; j <= ymax; j++) {
				subim[ii + jj * w] = im[i + j * bigW];
				jj++;
			}
			ii++;
		}
		return subim;
	}
	
	/**
	 * Return the minimum value of an array
	 * 
	 * @param array array
	 * @return minimum array value
	 */
	private double getMin(double[] array) {
		// An empty array yields positive infinity.
		double min = Double.POSITIVE_INFINITY;
		int size = array.length;
		
		for(int i = 0; i < size; i++)
			if(array[i] < min)
				min = array[i];
		
		return min;
	}

	/**
	 * Return the maximum value of an array
	 * 
	 * @param array array
	 * @return maximum array value
	 */
	private double getMax(double[] array) {
		// An empty array yields negative infinity.
		double max = Double.NEGATIVE_INFINITY;
		int size = array.length;
		
		for(int i = 0; i < size; i++)
			if(array[i] > max)
				max = array[i];
		
		return max;
	}
	
	/***		
	 * Iterative intermeans threshold of a histogram.
	 * 
	 * @param data data
	 * @return threshold level
	 */	
	private int IJDefaultThreshold(int[] data) {
        int max, min;
        double result, sum1, sum2, sum3, sum4;
        
        max = data.length - 1;
        min = 0;

        // find first non zero
        while ((data[min]==0) && (min < max))
          min++;
        // find last non zero
        while ((data[max]==0)&&(max > 0))
          max--;
        // An empty histogram, or one with a single filled bin, returns 128.
        if (min>=max){
          // only one bin has non zero entries: return half of the range
          return data.length / 2; 
        }
        int movingIndex = min;
        
        do {
		  sum1 = sum2 = sum3 = sum4 = 0.0d;

          // Calculate the means to the left and right of the current point
          for (int i = min; i <= movingIndex; i++){
            sum1 += i * data[i];
            sum2 += data[i];
          }
          // The right sum always includes bin max and the left sum always includes bin min, both
          // non-zero, so neither mean divides by zero.
          for (int i = movingIndex+1; i <= max; i++){
            sum3 += i * data[i];
            sum4 += data[i];
          }
          result = (sum1 / sum2 + sum3 / sum4) / 2.0d;

          movingIndex++;

        } while ((movingIndex + 1 <= result) && (movingIndex < max-1));

        // Returns only 40% of the intermeans level, which pushes the threshold toward the dark
        // end. Example: with 10 counts in bin 50 and 10 in bin 200, the level stays 125 on every
        // pass, the loop stops once movingIndex reaches 125, and the method returns round(0.4 *
        // 125) = 50.
        return (int)Math.round(0.4d * result);
    }
	
	/**
	 * Compute regionMask (non moving mask)
	 * @param roi region of interest
	 */
	private void computeRegionMask(Roi roi) {
		this.writeLog("Computing not moving region...");
		Rectangle roiBox = roi.getBounds();
		int width     = roiBox.width;
		int height    = roiBox.height;
		int totalSize = width * height;
				
		// minVal and maxVal span every rounded pixel of every channel 1 frame. They are also
		// handed to CTWatershedProcessing, so this method must finish before any frame is
		// segmented. maxVal starts at 0, so it never drops below 0 even when all values are
		// negative.
		minVal        = Integer.MAX_VALUE;
		maxVal        = 0;
		double[] meanArray = new double[totalSize];
		double[] stdArray  = new double[totalSize];
		regionMask    = new boolean[totalSize];
		
		for(int i=0;i<totalSize;i++) {
			meanArray[i] = 0d;
			stdArray[i]  = 0d;
		}

		double oldMean;

		for (int frame = 0; frame < Nstack; frame++) {

			// Read image processor
			FloatProcessor ipr = CTInput.readProcessor(inputFolderCh1, fileListCh1[frame], roi);
			float[] currentFrame = (float[])ipr.getPixels();
			
			for(int i=0;i<totalSize;i++) {

				if(currentFrame[i] < minVal)
					minVal = Math.round(currentFrame[i]);

				if(currentFrame[i] > maxVal)
					maxVal = Math.round(currentFrame[i]);

				// Running mean and sum of squared deviations
				oldMean = meanArray[i];
				// Running mean update. After this line meanArray holds the mean of frames
				// 0..frame, and the next line adds (x - newMean) * (x - oldMean), so stdArray
				// accumulates the sum of squared deviations. For values 2 then 4 the mean goes 2,
				// 3 and the sum goes 0, then (4-3)*(4-2) = 2, matching (2-3)^2 + (4-3)^2.
				meanArray[i] += (currentFrame[i] - meanArray[i]) / (frame + 1);
				stdArray[i] += (currentFrame[i] - meanArray[i]) * (currentFrame[i] - oldMean);
			}
		}
		
		for (int i = 0; i < totalSize; i++) {
			// Each pixel's sum of squared deviations is divided by the frame count and by the
			// intensity range maxVal - minVal, so sigmaNotMovingRegion applies on a
			// range-normalized scale. For example, 10 frames spanning 0..4095 give a divisor of
			// 40950. If every pixel rounds to one value, the divisor is zero, the result is NaN
			// and no pixel is marked as not moving.
			stdArray[i] = Math.sqrt(stdArray[i] / (Nstack * (maxVal - minVal)));
			// true marks a pixel whose normalized temporal deviation stays below
			// sigmaNotMovingRegion.
			regionMask[i] = (stdArray[i] < runParameters.sigmaNotMovingRegion);
		}
		
		// Show temp std
		if(showTempStd) {
			this.writeLog("Showing temporal standard deviation");
			FloatProcessor tempStdProcessor = new FloatProcessor(width,height,stdArray);
			ImagePlus tempStdImagPlus = new ImagePlus("Normalized temporal standard deviation", tempStdProcessor);
			tempStdImagPlus.show();
		}
		
		// Show non moving region map
		if(showNMRMap) {
			this.writeLog("Showing non-moving region map");
			float[] dataout = new float[totalSize];
			for(int i=0;i<totalSize;i++)
			{
			    if(regionMask[i] == true)
			    	dataout[i] = 255;
			    else
			    	dataout[i] = 0;
			}
			FloatProcessor NMRMapProcessor = new FloatProcessor(width,height,dataout,null);
			ImagePlus NMRMapImagPlus = new ImagePlus("Mask from temporal standard deviation", NMRMapProcessor);
			NMRMapImagPlus.show();
		}
		
	}

	/**
	 * @return the successful
	 */
	public boolean isSuccessful() {
		// False once any frame's watershed found no regions.
		return this.successful;
	}

}
