/*
 * An ImageJ plug-in filter that needs no open image and runs segmentation and tracking over two
 * folders of frames, one folder per channel. showDialog builds a parameter dialog, or fills it
 * from macro options. run then reads the fields back by position, checks the folders, the output
 * path and the ROI against the first channel-1 image, and calls runSegmentation, then runTracking,
 * then the CTOutput writers. Data passes between these methods through instance fields: the file
 * lists and nFiles feed segmentation, extractedData feeds tracking and output, and both result
 * arrays feed displayResults. runParameters, disableTracking and verbose are static, so their
 * values carry over from one run to the next.
 */
package unnamed;

import display.CTLUT;
import display.CTOverlay;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Macro;
import ij.gui.GenericDialog;
import ij.gui.Roi;
import ij.plugin.filter.ExtendedPlugInFilter;
import ij.plugin.filter.PlugInFilterRunner;
import ij.plugin.frame.Recorder;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import io.CTInput;
import io.CTOutput;

import java.awt.Checkbox;
import java.awt.TextField;
import java.util.Vector;

import segmentation.CTSegmentation;

import structures.CTConnectivity;
import structures.CTExtractedData;
import structures.CTRunParameters;

import tracking.CTTracking;

public class CellTracker_Cluster implements ExtendedPlugInFilter {
	
	/**
	 * One dialog per instance: showDialog adds the fields, and run and activateMacro read them by
	 * index, so the order of the add calls fixes every index used elsewhere.
	 */
	private final GenericDialog dialog =  new GenericDialog("Cell Tracker - Cluster Version");
		
	/**
	 * Each label is both a dialog caption and a macro option key for Recorder and Macro.getValue;
	 * if a key is renamed, macros recorded with the old key fall back to the defaults.
	 */
	private static final String XCORNERBOUNDINGBOXLABEL = "ROI_X_corner";
	private static final String YCORNERBOUNDINGBOXLABEL = "ROI_Y_corner";
	private static final String WIDTHBOUNDINGBOXLABEL = "ROI_width";
	private static final String HEIGHTBOUNDINGBOXLABEL = "ROI_height";
	private static final String REGIONOFFSETLABEL = "Region_offset";
	private static final String SIGMANONMOVINGREGIONLABEL = "Threshold_NMR";
	private static final String SIGMALABEL = "Smoothing_std";
	private static final String LAMBDALABEL = "N-regularization";
	private static final String UPDISTANCELABEL = "Max_up_displacement";
	private static final String DOWNDISTANCELABEL = "Max_down_displacement";
	private static final String LATERALDISTANCELABEL = "Max_lateral displacement";
	private static final String REGULARIZATIONITERLABEL = "N-regularization_iter";
	private static final String INPUTFOLDERCH1LABEL = "Input_folder_1st_channel";
	private static final String INPUTFOLDERCH2LABEL = "Input_folder_2nd_channel";
	private static final String OUTPUTFILELABEL = "Output_file";
	private static final String DISABLETRACKINGLABEL = "Disable_tracking";
	private static final String VERBOSELABEL = "Verbose";
	
	/**
	 * Defaults fill the dialog and are also the fallback values when a macro omits a key.
	 */
	private static final int XCORNERBOUNDINGBOXDEFAULT = 0;
	private static final int YCORNERBOUNDINGBOXDEFAULT = 0;
	private static final int WIDTHBOUNDINGBOXDEFAULT = 512;
	private static final int HEIGHTBOUNDINGBOXDEFAULT = 512;
	private static final int REGIONOFFSETDEFAULT = 3;
	private static final double SIGMANONMOVINGREGIONDEFAULT = 1.0;
	private static final double SIGMADEFAULT = 4.0;
	private static final double LAMBDADEFAULT = 0.0;
	private static final double UPDISTANCEDEFAULT = 30.0;
	private static final double DOWNDISTANCEDEFAULT = 10.0;
	private static final double LATERALDISTANCEDEFAULT = 10.0;
	private static final int REGULARIZATIONITERDEFAULT = 0;
	private static final String INPUTFOLDERCH1DEFAULT = "";
	private static final String INPUTFOLDERCH2DEFAULT = "";
	private static final String OUTPUTFILEDEFAULT = "";
	private static final boolean DISABLETRACKINGDEFAULT = false;
	private static final boolean VERBOSEDEFAULT = true;
	

	// image/stack attributes
	private String inputFolderCh1 = null;
	private String inputFolderCh2 = null;
	private String[] fileListCh1 = null;
	private String[] fileListCh2 = null;
	private String outputFile;
	/**
	 * Rebuilt at the start of every run call and shared by segmentation, tracking and the XML
	 * output.
	 */
	private static CTRunParameters runParameters = null;
	/**
	 * Frame count, equal to the length of both file lists; run sets it before segmentation or
	 * tracking sizes any array with it.
	 */
	private int nFiles;

	/**
	 * Images are read from folders rather than from an open window; setup and a successful
	 * showDialog both return this value.
	 */
	private static final int CAPABILITIES = NO_IMAGE_REQUIRED;
	/**
	 * activateMacro uses the current values of these flags as macro defaults, so a macro that
	 * omits them inherits the choices of the previous run.
	 */
	private static boolean disableTracking = DISABLETRACKINGDEFAULT;
	private static boolean verbose = VERBOSEDEFAULT;	
	
	/**
	 * extractedData holds one entry per frame, filled by CTSegmentation; linkedData holds one
	 * CTConnectivity per frame, sized by that frame's region count.
	 */
	private CTExtractedData[] extractedData = null;
	private CTConnectivity[] linkedData = null;

	// visualization Attributes
	CTOverlay overlayCh1;
	CTOverlay overlayCh2;
	private ImagePlus imCh1 = null;
	private ImagePlus imCh2 = null;

	/**
	 * Reads every parameter from the dialog text fields by index (numeric 0-11, string 0-2,
	 * checkbox 0-1), matching the add order in showDialog. Integer fields are parsed with new
	 * Integer, so text such as "3.0" throws NumberFormatException.
	 */
	@Override
	public void run(ImageProcessor ip) {

		// read parameters from the dialog
		Vector numbers = dialog.getNumericFields();
		Vector strings = dialog.getStringFields();
		Vector checkboxes = dialog.getCheckboxes();
		runParameters = new CTRunParameters();
		
		int xCornerBoundingBox = new Integer((((TextField) numbers.elementAt(0)).getText()))
				.intValue();
		int yCornerBoundingBox = new Integer((((TextField) numbers.elementAt(1)).getText()))
				.intValue();
		int widthBoundingBox = new Integer((((TextField) numbers.elementAt(2)).getText()))
				.intValue();
		int heightBoundingBox = new Integer((((TextField) numbers.elementAt(3)).getText()))
				.intValue();
		runParameters.regionOffset = new Integer((((TextField) numbers.elementAt(4)).getText()))
				.intValue();
		runParameters.sigmaNotMovingRegion = new Double((((TextField) numbers.elementAt(5)).getText()))
				.doubleValue();
		runParameters.sigma = new Double((((TextField) numbers.elementAt(6)).getText()))
				.doubleValue();
		runParameters.lambda = new Double((((TextField) numbers.elementAt(7)).getText()))
				.doubleValue();
		runParameters.upDisplacement = new Double((((TextField) numbers.elementAt(8)).getText()))
				.doubleValue();
		runParameters.downDisplacement = new Double((((TextField) numbers.elementAt(9)).getText()))
				.doubleValue();
		runParameters.lateralDisplacement = new Double((((TextField) numbers.elementAt(10)).getText()))
				.doubleValue();
		runParameters.regularizationIter = new Integer((((TextField) numbers.elementAt(11)).getText()))
				.intValue();
		inputFolderCh1 = ((TextField) strings.elementAt(0)).getText();
		inputFolderCh2 = ((TextField) strings.elementAt(1)).getText();
		outputFile = ((TextField) strings.elementAt(2)).getText();
		disableTracking = ((Checkbox) checkboxes.elementAt(0)).getState();
		verbose = ((Checkbox) checkboxes.elementAt(1)).getState();
		
		
		// roiBox starts as the bounds of this Roi; the width and height of that rectangle may be
		// reduced below once the image size is known.
		Roi roi = new Roi(xCornerBoundingBox, yCornerBoundingBox, widthBoundingBox, heightBoundingBox);
		runParameters.roiBox = roi.getBounds();
	
		// Both channel folders are required; if either is empty, run returns before any option is
		// recorded.
		if (inputFolderCh1.length() == 0 || inputFolderCh2.length() == 0) {
			IJ.error("No destination file specified");
			return;
		}
		// output file
		if (outputFile.length() == 0) {
			IJ.error("No destination file specified");
			return;
		}

		// record options
		Recorder.setCommand("CellTracker Cluster");
		Recorder.recordOption(XCORNERBOUNDINGBOXLABEL, "" + xCornerBoundingBox);
		Recorder.recordOption(YCORNERBOUNDINGBOXLABEL, "" + yCornerBoundingBox);
		Recorder.recordOption(WIDTHBOUNDINGBOXLABEL, "" + widthBoundingBox);
		Recorder.recordOption(HEIGHTBOUNDINGBOXLABEL, "" + heightBoundingBox);
		Recorder.recordOption(REGIONOFFSETLABEL, "" + runParameters.regionOffset);
		Recorder.recordOption(SIGMANONMOVINGREGIONLABEL, "" + runParameters.sigmaNotMovingRegion);
		Recorder.recordOption(SIGMALABEL, "" + runParameters.sigma);
		Recorder.recordOption(LAMBDALABEL, "" + runParameters.lambda);
		Recorder.recordOption(UPDISTANCELABEL, "" + runParameters.upDisplacement);
		Recorder.recordOption(DOWNDISTANCELABEL, "" + runParameters.downDisplacement);
		Recorder.recordOption(LATERALDISTANCELABEL, "" + runParameters.lateralDisplacement);
		Recorder.recordOption(REGULARIZATIONITERLABEL, "" + runParameters.regularizationIter);
		Recorder.recordOption(INPUTFOLDERCH1LABEL, inputFolderCh1);
		Recorder.recordOption(INPUTFOLDERCH2LABEL, inputFolderCh2);
		Recorder.recordOption(OUTPUTFILELABEL, outputFile);
		Recorder.recordOption(DISABLETRACKINGLABEL, "" + disableTracking);
		Recorder.recordOption(VERBOSELABEL, "" + verbose);
		Recorder.saveCommand();
		
		// A null listing ends the run without an error message from this method.
		fileListCh1 = CTInput.getListDir(inputFolderCh1);
		if(fileListCh1 == null) {
			return;
		}
			
		fileListCh2 = CTInput.getListDir(inputFolderCh2);
		if(fileListCh2 == null) {
			return;
		}

		// Frames are paired by index across the two folders, so the counts must match before
		// nFiles can index both lists.
		if (fileListCh1.length != fileListCh2.length) {
			IJ.error("Stack sizes do not match");
			return;
		}

		nFiles = fileListCh1.length;
		
		// check the size of images and ROI
		FloatProcessor ipr = CTInput.readProcessor(inputFolderCh1, fileListCh1[0], null);
		int imWidth = ipr.getWidth();
		int imHeight = ipr.getHeight();
		
		// A corner on or beyond the image edge is rejected, while a corner inside the image with
		// an oversized box is cropped below.
		if (xCornerBoundingBox >= imWidth || yCornerBoundingBox >= imHeight) {
			IJ.error("Selected ROI is outside the imaging area");
			return;
		}

		// Example: on a 512-pixel-wide image with x = 400 and width = 512, 400 + 512 ≥ 512, so the
		// width becomes 112. Because the test uses >=, an exact fit (x = 0, width = 512) also logs
		// the cropping message while the width stays 512.
		if ((xCornerBoundingBox + widthBoundingBox) >= imWidth) {
			writeLog("Selected ROI is partially outside the imaging area...");
			writeLog("Cropping ROI");
			runParameters.roiBox.width = imWidth - xCornerBoundingBox;
		}

		if ((yCornerBoundingBox + heightBoundingBox) >= imHeight) {
			writeLog("Selected ROI is partially outside the imaging area...");
			writeLog("Cropping ROI");
			runParameters.roiBox.height = imHeight - yCornerBoundingBox;
		}

		boolean success;
		
		// segmentation 
		success = runSegmentation();

		// If segmentation is not successful, nothing is tracked, saved or displayed.
		if (success){

			// tracking 
			runTracking();

			// output storage
			CTOutput.saveXML(outputFile, runParameters, extractedData, linkedData);
			CTOutput.saveSingleCell(outputFile, extractedData);
			CTOutput.saveSingleCellOutline(outputFile, extractedData);

			if (verbose) {
				// The display ROI keeps the original corner but takes the possibly cropped size,
				// so the displayed stacks cover the same region that was processed.
				roi = new Roi(xCornerBoundingBox, yCornerBoundingBox,
						runParameters.roiBox.width, runParameters.roiBox.height);
				displayResults(roi);
			}
		}
	}

	/**
	 * Requires every extractedData entry to be filled, because each frame's region count sizes its
	 * CTConnectivity. linkedData is allocated even when tracking is disabled, so the output and
	 * overlay code always receive one entry per frame, just not filled by CTTracking.
	 */
	private void runTracking(){

		// tracking

		writeLog("Starting linking stage...");
		linkedData = new CTConnectivity[nFiles];

		for (int frame = 0; frame < nFiles; frame++) {
			linkedData[frame] = new CTConnectivity(extractedData[frame].getNregions());
			linkedData[frame].frame = frame;
		}

		if (!disableTracking) {
			CTTracking tracking = new CTTracking(runParameters, extractedData, linkedData);
			tracking.doTracking();

		}

		writeLog("Linking stage finished");

	}

	/**
	 * Allocates the result array and hands it to CTSegmentation, which fills it. The three display
	 * switches follow verbose and are set before doSegmentation runs; the return value comes from
	 * isSuccessful.
	 */
	private boolean runSegmentation(){

		// detection and segmentation

		writeLog("Starting detection and segmentation stage...");

		extractedData = new CTExtractedData[nFiles];
		CTSegmentation segmentation = new CTSegmentation(inputFolderCh1, fileListCh1,
				inputFolderCh2, fileListCh2, runParameters, extractedData);
		segmentation.showWatershedRegions(verbose);
		segmentation.showTempStd(verbose);
		segmentation.showNMRMap(verbose);
		segmentation.doSegmentation();
		writeLog("Detection and segmentation stage finished");

		return segmentation.isSuccessful();
	}

	/**
	 * Empty: the filter runs a single pass and reports no per-pass progress.
	 */
	@Override
	public void setNPasses(int nPasses) {
	}

	/**
	 * Returns the same capabilities whatever arg and imp are.
	 */
	@Override
	public int setup(String arg, ImagePlus imp) {
		return CAPABILITIES;
	}


	/**
	 * Adds all fields to the shared dialog; this add order defines the indices used by run and
	 * activateMacro. When macro options are present, the dialog is never shown: the fields are
	 * filled from the options and the filter proceeds.
	 */
	@Override
	public int showDialog(ImagePlus imp, String command, PlugInFilterRunner pfr) {

		dialog.addNumericField(XCORNERBOUNDINGBOXLABEL,XCORNERBOUNDINGBOXDEFAULT, 0);
		dialog.addNumericField(YCORNERBOUNDINGBOXLABEL,YCORNERBOUNDINGBOXDEFAULT, 0);
		dialog.addNumericField(WIDTHBOUNDINGBOXLABEL,WIDTHBOUNDINGBOXDEFAULT, 0);
		dialog.addNumericField(HEIGHTBOUNDINGBOXLABEL,HEIGHTBOUNDINGBOXDEFAULT, 0);
		dialog.addNumericField(REGIONOFFSETLABEL,REGIONOFFSETDEFAULT, 0);
		dialog.addNumericField(SIGMANONMOVINGREGIONLABEL,SIGMANONMOVINGREGIONDEFAULT, 3);
		dialog.addNumericField(SIGMALABEL,SIGMADEFAULT, 1);
		dialog.addNumericField(LAMBDALABEL,LAMBDADEFAULT, 0);
		dialog.addNumericField(UPDISTANCELABEL,UPDISTANCEDEFAULT, 1);
		dialog.addNumericField(DOWNDISTANCELABEL,DOWNDISTANCEDEFAULT, 1);
		dialog.addNumericField(LATERALDISTANCELABEL,LATERALDISTANCEDEFAULT, 1);
		dialog.addNumericField(REGULARIZATIONITERLABEL,REGULARIZATIONITERDEFAULT, 0);

		dialog.addStringField(INPUTFOLDERCH1LABEL,INPUTFOLDERCH1DEFAULT);
		dialog.addStringField(INPUTFOLDERCH2LABEL,INPUTFOLDERCH2DEFAULT);
		dialog.addStringField(OUTPUTFILELABEL,OUTPUTFILEDEFAULT);
		dialog.addCheckbox(DISABLETRACKINGLABEL,DISABLETRACKINGDEFAULT);
		dialog.addCheckbox(VERBOSELABEL,VERBOSEDEFAULT);
		dialog.addPanel(new CTCreditsButton());

		// Non-null when the plug-in is called from a macro that passes options.
		if (Macro.getOptions() != null) {
			activateMacro(imp);
			return CAPABILITIES;
		}

		dialog.showDialog();
		if (dialog.wasCanceled())
			return DONE;
		// Closing the dialog without OK or Cancel also returns DONE.
		if (dialog.wasOKed())
			return CAPABILITIES;
		else
			return DONE;
	}

	/**
	 * Writes the macro values into the same text fields and checkboxes that run reads, so macro
	 * and interactive input go through one parsing path. Each missing key takes its default.
	 */
	private void activateMacro(ImagePlus imp) {

		Vector numbers = dialog.getNumericFields();
		Vector strings = dialog.getStringFields();
		Vector checkboxes = dialog.getCheckboxes();

		TextField xCornerBoundingBoxTextField = (TextField) numbers.elementAt(0);
		TextField yCornerBoundingBoxTextField = (TextField) numbers.elementAt(1);
		TextField widthBoundingBoxTextField = (TextField) numbers.elementAt(2);
		TextField heightBoundingBoxTextField = (TextField) numbers.elementAt(3);
		TextField regionOffsetTextField = (TextField) numbers.elementAt(4);
		TextField sigmaNonMovingRegionTextField = (TextField) numbers.elementAt(5);
		TextField sigmaTextField = (TextField) numbers.elementAt(6);		
		TextField lambdaTextField = (TextField) numbers.elementAt(7);		
		TextField maxUpDistanceTextField = (TextField) numbers.elementAt(8);
		TextField maxDownDistanceTextField = (TextField) numbers.elementAt(9);
		TextField maxLateralDistanceTextField = (TextField) numbers.elementAt(10);
		TextField regularizationTextField = (TextField) numbers.elementAt(11);

		TextField inputFolderCh1TextField = (TextField) strings.elementAt(0);
		TextField inputFolderCh2TextField = (TextField) strings.elementAt(1);
		TextField outputFileTextField = (TextField) strings.elementAt(2);

		Checkbox disableTrackingCheckBox = (Checkbox) checkboxes.elementAt(0);
		Checkbox verboseCheckBox = (Checkbox) checkboxes.elementAt(1);

		String options = Macro.getOptions();
		xCornerBoundingBoxTextField.setText(Macro.getValue(options, XCORNERBOUNDINGBOXLABEL, "" + XCORNERBOUNDINGBOXDEFAULT));
		yCornerBoundingBoxTextField.setText(Macro.getValue(options, YCORNERBOUNDINGBOXLABEL, "" + YCORNERBOUNDINGBOXDEFAULT));
		widthBoundingBoxTextField.setText(Macro.getValue(options, WIDTHBOUNDINGBOXLABEL, "" + WIDTHBOUNDINGBOXDEFAULT));
		heightBoundingBoxTextField.setText(Macro.getValue(options, HEIGHTBOUNDINGBOXLABEL, "" + HEIGHTBOUNDINGBOXDEFAULT));
		regionOffsetTextField.setText(Macro.getValue(options, REGIONOFFSETLABEL, "" + REGIONOFFSETDEFAULT));
		sigmaNonMovingRegionTextField.setText(Macro.getValue(options, SIGMANONMOVINGREGIONLABEL, "" + SIGMANONMOVINGREGIONDEFAULT));
		sigmaTextField.setText(Macro.getValue(options, SIGMALABEL, "" + SIGMADEFAULT));
		lambdaTextField.setText(Macro.getValue(options, LAMBDALABEL, "" + LAMBDADEFAULT));
		maxUpDistanceTextField.setText(Macro.getValue(options, UPDISTANCELABEL, "" + UPDISTANCEDEFAULT));
		maxDownDistanceTextField.setText(Macro.getValue(options, DOWNDISTANCELABEL, "" + DOWNDISTANCEDEFAULT));
		maxLateralDistanceTextField.setText(Macro.getValue(options, LATERALDISTANCELABEL, "" + LATERALDISTANCEDEFAULT));
		regularizationTextField.setText(Macro.getValue(options, REGULARIZATIONITERLABEL, "" + REGULARIZATIONITERDEFAULT));

		inputFolderCh1TextField.setText(Macro.getValue(options, INPUTFOLDERCH1LABEL, INPUTFOLDERCH1DEFAULT));
		inputFolderCh2TextField.setText(Macro.getValue(options, INPUTFOLDERCH2LABEL, INPUTFOLDERCH2DEFAULT));
		outputFileTextField.setText(Macro.getValue(options, OUTPUTFILELABEL, OUTPUTFILEDEFAULT));

		// Only the exact string "true" checks the box; any other text, such as "True", clears it.
		String s1 = Macro.getValue(options, DISABLETRACKINGLABEL, disableTracking + "");
		if (s1.equals("true"))
			disableTrackingCheckBox.setState(true);
		else
			disableTrackingCheckBox.setState(false);

		String s2 = Macro.getValue(options, VERBOSELABEL, verbose + "");
		if (s2.equals("true"))
			verboseCheckBox.setState(true);
		else
			verboseCheckBox.setState(false);
	}

	/**
	 * Loads both channel stacks, then builds one overlay per channel over the same extractedData
	 * and linkedData. Each overlay gets a reference to the other, and both start in idle edit
	 * mode, showing cell outlines in track display mode.
	 */
	private void displayResults(Roi roi) {

		loadStack(roi);

		overlayCh1 = new CTOverlay(imCh1, extractedData, linkedData);
		overlayCh2 = new CTOverlay(imCh2, extractedData, linkedData);
		overlayCh1.setOtherChannel(overlayCh2);
		overlayCh2.setOtherChannel(overlayCh1);

		overlayCh1.canvas.setEditMode(CTOverlay.CTCanvas.IDLESTATE);
		overlayCh2.canvas.setEditMode(CTOverlay.CTCanvas.IDLESTATE);

		overlayCh1.canvas.showCellOutline(true);
		overlayCh2.canvas.showCellOutline(true);

		overlayCh1.canvas.setDisplayMode(CTOverlay.CTCanvas.TRACKMODE);
		overlayCh2.canvas.setDisplayMode(CTOverlay.CTCanvas.TRACKMODE);
	}

	/**
	 * Reads every frame of both channels again, cropped to roi, and shows them as two stacks. The
	 * stack size comes from the ROI bounds when a ROI is given, otherwise from the first channel-1
	 * image. Frame 0 is added before the loop, which therefore starts at 1.
	 */
	private void loadStack(Roi roi) {
	
		FloatProcessor fpch1 = CTInput.readProcessor(inputFolderCh1, fileListCh1[0], roi);
		FloatProcessor fpch2 = CTInput.readProcessor(inputFolderCh2, fileListCh2[0], roi);
		// Channel 2 gets the green lookup table, frame by frame, so the two windows can be told
		// apart.
		CTLUT.setLUT(fpch2, CTLUT.GREEN);

		int nx, ny;
		if (roi == null) {
			nx = fpch1.getWidth();
			ny = fpch1.getHeight();
		} else {
			nx = roi.getBounds().width;
			ny = roi.getBounds().height;
		}
	
		ImageStack originalStackCh1 = new ImageStack(nx, ny);
		ImageStack originalStackCh2 = new ImageStack(nx, ny);
	
		originalStackCh1.addSlice("", fpch1);
		originalStackCh2.addSlice("", fpch2);
	
		for (int frame = 1; frame < nFiles; frame++) {
			fpch1 = CTInput.readProcessor(inputFolderCh1, fileListCh1[frame], roi);
			fpch2 = CTInput.readProcessor(inputFolderCh2, fileListCh2[frame], roi);
			CTLUT.setLUT(fpch2, CTLUT.GREEN);
	
			originalStackCh1.addSlice("", fpch1);
			originalStackCh2.addSlice("", fpch2);
	
		}
	
		writeLog("Stack of " + nFiles + " files loaded");
	
		imCh1 = new ImagePlus("Segmentation Window - Channel 1", originalStackCh1);
		imCh2 = new ImagePlus("Segmentation Window - Channel 2", originalStackCh2);
		imCh1.show();
		imCh2.show();
	}

	/**
	 * Writes only when verbose is set, so the ROI cropping notices are silent otherwise.
	 */
	private void writeLog(String str){
		if (verbose) {		
			IJ.log(str);
		}
	}

}
