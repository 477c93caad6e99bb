/*
 * Runs a two-channel cell detection and tracking workflow from a dialog. The user picks one folder
 * of frames per channel, and the two file lists are paired by index. Optionally, both full stacks
 * are shown so a ROI can be drawn. A worker thread then segments every frame, links regions across
 * frames and reopens the cropped stacks with linked overlays that can be edited, saved or
 * summarized. The `runmode` and `thread` fields gate which buttons act and keep runs from
 * overlapping. Spinners and checkboxes write straight into `runParameters` and the display flags,
 * which are read when a run starts.
 */
package unnamed;

import display.CTLUT;
import display.CTOverlay;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.GUI;
import ij.gui.Roi;
import ij.process.FloatProcessor;

import io.CTInput;
import io.CTOutput;

import java.awt.Choice;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import segmentation.CTSegmentation;

import structures.CTConnectivity;
import structures.CTExtractedData;
import structures.CTRunParameters;
import structures.CTStatistics;

import tracking.CTTracking;

/**
 * The dialog is its own listener for buttons, checkboxes, choosers and spinners, and its own
 * `Runnable` for the worker thread started from `actionPerformed`.
 */
public class CellTracker_Standalone extends JDialog implements ActionListener, ItemListener, ChangeListener, Runnable {
	
	private static String appName = "Cell Tracker - Standalone version";
	
	/**
	 * Values of `runmode`: `run()` dispatches on them and always resets to `IDLEMODE` when it
	 * ends. Only `IDLEMODE` lets the load, ROI, Run and Save buttons act.
	 */
	private static final int IDLEMODE = 0;
	private static final int ROIMODE = 1;
	private static final int RUNMODE = 2;
	
	/**
	 * Folder paths and file lists for the two channels; entry i of `fileListCh1` is processed
	 * together with entry i of `fileListCh2` as frame i.
	 */
	private String inputFolderCh1 = null;
	private String inputFolderCh2 = null;
	private String fileListCh1[] = null;
	private String fileListCh2[] = null;
	/**
	 * Non-null while a worker is running or just started; the Run branch only starts a new thread
	 * when this is null, and `run()` clears it at the end.
	 */
	private Thread thread;
	/**
	 * Both must be true before ROI or Run is enabled, and the lists must have equal length.
	 */
	private boolean ch1Loaded, ch2Loaded;
	private int runmode;
	/**
	 * Mirrors of the checkboxes, flipped in `itemStateChanged`; they start false to match the
	 * unchecked boxes, so each toggle keeps them in step.
	 */
	private boolean disableTracking;
	private boolean showTempStd;
	private boolean showNMRMap;
	private boolean showWatershedRegions;
	private boolean showOutline;
	
	/**
	 * Single parameter object shared with segmentation, tracking and the XML writer; spinner
	 * changes are written into it as they happen.
	 */
	private CTRunParameters runParameters = null;
	/**
	 * Number of frames per channel, set only when both lists have the same length; it sizes the
	 * progress bar and the result arrays.
	 */
	private int Nstack;
	
	// Interface objects:
	private JTextArea taskLog = null;
	private JScrollPane taskPane = null;
	private JProgressBar progressBar = null;
	private JButton bnExit = null;
	private JButton bnContinue = null;
	private JButton bnCredits = null;
	private JButton bnLoadCh1 = null;
	private JButton bnLoadCh2 = null;
	private JButton bnSave = null;
	private JButton bnROI = null;
	private JButton bnStats = null;
	
	private JLabel regionOffsetLabel = null;
	private JLabel sigmaNotMovingRegionLabel = null;
	private JLabel sigmaLabel = null;
	private JLabel upDistanceLabel = null;
	private JLabel downDistanceLabel = null;
	private JLabel lateralDistanceLabel = null;
	private JLabel lambdaLabel = null;
	private JLabel regularizationIterLabel = null;
	
	private SpinnerNumberModel regionOffsetModel = null;
	private SpinnerNumberModel sigmaNotMovingRegionModel = null;
	private SpinnerNumberModel sigmaModel = null;
	private SpinnerNumberModel upDisplacementModel = null;
	private SpinnerNumberModel downDisplacementModel = null;
	private SpinnerNumberModel lateralDisplacementModel = null;
	private SpinnerNumberModel lambdaModel = null;
	private SpinnerNumberModel regularizationIterModel = null;
	
	private JSpinner regionOffsetSpinner = null;
	private JSpinner sigmaNotMovingRegionSpinner = null;
	private JSpinner sigmaSpinner = null;
	private JSpinner upDisplacementSpinner = null;
	private JSpinner downDisplacementSpinner = null;
	private JSpinner lateralDisplacementSpinner = null;
	private JSpinner lambdaSpinner = null;
	private JSpinner regularizationIterSpinner = null;
	private Choice addremoveChooser;
	private Choice celltrackIDChooser;
	private Choice displayOptionsChooser;
	
	private JCheckBox showTempStdCheckBox = null;
	private JCheckBox showNMRMapCheckBox = null;
	private JCheckBox showWatershedRegionsCheckBox = null;
	private JCheckBox showCellOutlineCheckBox = null;
	private JCheckBox disableTrackingCheckBox = null;
	
	// Data:
	private CTExtractedData extractedData[] = null;
	/**
	 * One connectivity entry per frame, built in `runTracking` even when tracking is disabled.
	 */
	private CTConnectivity linkedData[] = null;
	/**
	 * Created only by `displayResults` after a successful run; `itemStateChanged` dereferences
	 * them, which works because the choosers and outline checkbox are enabled only then.
	 */
	private CTOverlay overlayCh1;
	private CTOverlay overlayCh2;
	/**
	 * Windows showing the loaded stacks: full-size after the ROI step, cropped after a run; they
	 * are closed on Exit and before segmentation starts.
	 */
	private ImagePlus imCh1 = null;
	private ImagePlus imCh2 = null;
	
	// Statistics module
	private CTStatistics statisticsModule = null;
	
	public CellTracker_Standalone () {
		// An unshown new `JFrame` serves as owner of the dialog.
		super(new JFrame(), appName);
		
		// General initializations:
		ch1Loaded = false;
		ch2Loaded = false;
		runmode = IDLEMODE;
		
		// Statistics module
		statisticsModule = new CTStatistics();
		
		// Run parameters initialization:
		runParameters = new CTRunParameters();		
		
		// Buttons:
		bnExit = new JButton("Exit");
		bnContinue = new JButton("Run");
		bnCredits = new JButton("Credits");
		bnLoadCh1 = new JButton("Load 1st channel");
		bnLoadCh2 = new JButton("Load 2nd channel");
		bnROI = new JButton("Select ROI");
		bnStats = new JButton("Show statistics");
		bnSave = new JButton("Save results");
		
		// Labels:
		regionOffsetLabel = new JLabel("Region offset:");
		sigmaNotMovingRegionLabel = new JLabel("Threshold NMR:");
		sigmaLabel = new JLabel("Smoothing std:");
		lambdaLabel = new JLabel("N-regularization:");
		upDistanceLabel = new JLabel("Max up displacement");
		downDistanceLabel = new JLabel("Max down displacement");
		lateralDistanceLabel = new JLabel("Max lateral displacement");
		regularizationIterLabel = new JLabel("N-regularization iter");
		
		// Checker boxes:
		disableTrackingCheckBox = new JCheckBox("Disable tracking");
		disableTracking = false;
		disableTrackingCheckBox.setSelected(disableTracking);
		
		showTempStdCheckBox = new JCheckBox("Show temporal std");
		showTempStd = false;
		showTempStdCheckBox.setSelected(showTempStd);

		showNMRMapCheckBox = new JCheckBox("Show non-moving region map");
		showNMRMap = false;
		showNMRMapCheckBox.setSelected(showNMRMap);

		showWatershedRegionsCheckBox = new JCheckBox("Show watershed regions");
		showWatershedRegions = false;
		showWatershedRegionsCheckBox.setSelected(showWatershedRegions);
		
		showCellOutlineCheckBox = new JCheckBox("Show cell outline");
		showOutline = false;
		showCellOutlineCheckBox.setSelected(showOutline);
		
		// Spinners models:
		runParameters.regionOffset = 3;
		regionOffsetModel = new SpinnerNumberModel(runParameters.regionOffset, 0, Integer.MAX_VALUE, 1);
		runParameters.sigmaNotMovingRegion = .008;
		sigmaNotMovingRegionModel = new SpinnerNumberModel(runParameters.sigmaNotMovingRegion, 0., 1., .001);
		runParameters.sigma = 4.0;
		sigmaModel = new SpinnerNumberModel(runParameters.sigma, .0, Double.POSITIVE_INFINITY, .001);
		runParameters.upDisplacement = 30.0;
		upDisplacementModel = new SpinnerNumberModel(runParameters.upDisplacement, .0, Double.POSITIVE_INFINITY, 1.);
		runParameters.downDisplacement = 10.0;
		downDisplacementModel = new SpinnerNumberModel(runParameters.downDisplacement, .0, Double.POSITIVE_INFINITY, 1.);
		runParameters.lateralDisplacement = 10.0;
		lateralDisplacementModel = new SpinnerNumberModel(runParameters.lateralDisplacement, .0, Double.POSITIVE_INFINITY, 1.);
		runParameters.lambda = 0.0;
		lambdaModel = new SpinnerNumberModel(runParameters.lambda, .0, Double.POSITIVE_INFINITY, .001);
		runParameters.regularizationIter = 0;
		regularizationIterModel = new SpinnerNumberModel(runParameters.regularizationIter, 0, Integer.MAX_VALUE, 1);
		
		// Spinners:
		regionOffsetSpinner = new JSpinner(regionOffsetModel);
		sigmaNotMovingRegionSpinner = new JSpinner(sigmaNotMovingRegionModel);
		sigmaSpinner = new JSpinner(sigmaModel);
		upDisplacementSpinner = new JSpinner(upDisplacementModel);
		downDisplacementSpinner = new JSpinner(downDisplacementModel);
		lateralDisplacementSpinner = new JSpinner(lateralDisplacementModel);
		lambdaSpinner = new JSpinner(lambdaModel);
		regularizationIterSpinner = new JSpinner(regularizationIterModel);
				
		// Choosers:
		addremoveChooser = new Choice();
		addremoveChooser.add("Disable edit mode");
		addremoveChooser.add("Remove connection");
		addremoveChooser.add("Add connection");
		celltrackIDChooser = new Choice();
		celltrackIDChooser.add("Do not show ID");
		celltrackIDChooser.add("Show cell ID");
		celltrackIDChooser.add("Show track ID");
		displayOptionsChooser = new Choice();
		displayOptionsChooser.add("Do not display tracking");
		displayOptionsChooser.add("Overlay pairing");
		displayOptionsChooser.add("Overlay tracks");
		
		// Adjust spinners preferred size:
		regionOffsetSpinner.setPreferredSize(new Dimension(110,22));
		sigmaNotMovingRegionSpinner.setPreferredSize(new Dimension(110,22));
		sigmaSpinner.setPreferredSize(new Dimension(110,22));
		upDisplacementSpinner.setPreferredSize(new Dimension(110,22));
		downDisplacementSpinner.setPreferredSize(new Dimension(110,22));
		lateralDisplacementSpinner.setPreferredSize(new Dimension(110,22));
		lambdaSpinner.setPreferredSize(new Dimension(110,22));
		regularizationIterSpinner.setPreferredSize(new Dimension(110,22));

		// Task log and progress bar:
		taskLog = new JTextArea();
		taskLog.setEditable(false);
		taskPane = new JScrollPane(taskLog);
		taskPane.setPreferredSize(new Dimension(600, 140));
		
		progressBar = new JProgressBar();
		progressBar.setValue(0);
		progressBar.setStringPainted(true);
		progressBar.setVisible(false);
		
		// Some objects are initially inactive:
		addComponentsToInterface();
		showCellOutlineCheckBox.setEnabled(false);
		addremoveChooser.setEnabled(false);
		celltrackIDChooser.setEnabled(false);
		displayOptionsChooser.setEnabled(false);
		bnContinue.setEnabled(false);
		bnSave.setEnabled(false);
		bnROI.setEnabled(false);
		bnStats.setEnabled(false);
		
		// Buttons listener:
		bnStats.addActionListener(this);
		bnContinue.addActionListener(this);
		bnExit.addActionListener(this);
		bnCredits.addActionListener(this);
		bnLoadCh1.addActionListener(this);
		bnLoadCh2.addActionListener(this);
		bnSave.addActionListener(this);
		bnROI.addActionListener(this);
		
		// Checker box listener:
		disableTrackingCheckBox.addItemListener(this);
		showTempStdCheckBox.addItemListener(this);
		showNMRMapCheckBox.addItemListener(this);
		showWatershedRegionsCheckBox.addItemListener(this);
		showCellOutlineCheckBox.addItemListener(this);
		addremoveChooser.addItemListener(this);
		celltrackIDChooser.addItemListener(this);
		displayOptionsChooser.addItemListener(this);
		
		// Spinner listener:
		regionOffsetSpinner.addChangeListener(this);
		sigmaNotMovingRegionSpinner.addChangeListener(this);
		sigmaSpinner.addChangeListener(this);
		upDisplacementSpinner.addChangeListener(this);
		downDisplacementSpinner.addChangeListener(this);
		lateralDisplacementSpinner.addChangeListener(this);
		lambdaSpinner.addChangeListener(this);
		regularizationIterSpinner.addChangeListener(this);
		
		// Task Pane:
		writeLog("Please, select the source folder");
		
		// Window:
		GUI.center(this);
		setPreferredSize(new Dimension(750,450));
		setResizable(false);
		pack();
		GUI.center(this);
		setVisible(true);
	} // public CellTracker_Standalone()
	
	/**
	 * Exit, Stats and Credits respond in any mode. Every other button is ignored unless `runmode`
	 * is `IDLEMODE`, so clicks during ROI loading or a run have no effect.
	 */
	synchronized public void actionPerformed(ActionEvent e) {
		
		if (e.getSource() == bnExit) {
			// Exit application:
			thread = null;
			if (imCh1 != null)
				imCh1.close();
			if (imCh2 != null)
				imCh2.close();
			statisticsModule.disposeAll();
			dispose();
		} else if (e.getSource() == bnStats) {
			// Statistics - show quantitative analysis
			statisticsModule.segmentationPerformance(extractedData);
		} else if (e.getSource() == bnCredits) {
			// Credits dialog
			new CTCredits(null);
		} else if (runmode == IDLEMODE) {
			if (e.getSource() == bnROI) {
				// Select ROI:
				if (ch1Loaded && ch2Loaded) {
					runmode = ROIMODE;
					bnContinue.setEnabled(false);
					thread = new Thread(this);
					thread.setPriority(Thread.MIN_PRIORITY);
					thread.start();
				}
			} else if (e.getSource() == bnContinue) {
				// Run segmentation and connectivity:
				if (thread == null) {
					runmode = RUNMODE;
					bnContinue.setEnabled(false);
					bnROI.setEnabled(false);
					thread = new Thread(this);
					thread.setPriority(Thread.MIN_PRIORITY);
					thread.start();
				}
			} else if (e.getSource() == bnSave) {
				// Save results
				saveResults();
			} else if (e.getSource() == bnLoadCh1) {
				// Load first stack:
				if (readFrames(0)) {
					ch1Loaded = true;
					if (ch2Loaded && ch1Loaded) {
						bnLoadCh1.setEnabled(false);
						bnLoadCh2.setEnabled(false);
						if (fileListCh1.length == fileListCh2.length) {
							Nstack = fileListCh1.length;
							bnROI.setEnabled(true);
							bnContinue.setEnabled(true);
							writeLog("Stacks loaded, please select a ROI or press continue");
						} else {
							writeLog("Stack sizes do not match");
							writeLog("Please, select stacks with the same size");
							bnLoadCh1.setEnabled(true);
							bnLoadCh2.setEnabled(true);
						}
					}
				}
			} else if (e.getSource() == bnLoadCh2) {
				// Load second stack:
				if (readFrames(1)) {
					ch2Loaded = true;
					if (ch2Loaded && ch1Loaded) {
						bnLoadCh1.setEnabled(false);
						bnLoadCh2.setEnabled(false);
						if (fileListCh1.length == fileListCh2.length) {
							Nstack = fileListCh1.length;
							bnROI.setEnabled(true);
							bnContinue.setEnabled(true);
							writeLog("Stacks loaded, please select a ROI or press continue");
						} else {
							writeLog("Stack sizes do not match");
							writeLog("Please, select stacks with the same size");
							bnLoadCh1.setEnabled(true);
							bnLoadCh2.setEnabled(true);
						}
					}
				}
			}
		}
	}
	
	/**
	 * The same absolute path chosen by the user goes to all three writers; how each one names its
	 * output is decided in `CTOutput`. Cancelling the dialog writes nothing.
	 */
	private void saveResults() {
		JFrame frame = new JFrame();
		JFileChooser fc = new JFileChooser();
		FileNameExtensionFilter filter;
		filter = new FileNameExtensionFilter("XML Files", "xml");
		fc.setFileFilter(filter);
		int returnVal = fc.showSaveDialog(frame);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			CTOutput.saveXML(fc.getSelectedFile().getAbsolutePath(), runParameters, extractedData, linkedData);
			CTOutput.saveSingleCell(fc.getSelectedFile().getAbsolutePath(), extractedData);
			CTOutput.saveSingleCellOutline(fc.getSelectedFile().getAbsolutePath(), extractedData);
		}
	}
	
	/**
	 * Channel 0 fills the first-channel fields and channel 1 the second. If the chooser is
	 * cancelled, the previous list is kept and the check below reports on it. A cancel on the
	 * first attempt returns false with the error message, while a cancel after an earlier
	 * successful load returns true with the old list.
	 */
	private boolean readFrames(int channel) {
		JFrame frame = new JFrame();
		JFileChooser fc = new JFileChooser();
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (channel == 0) {
			int returnVal = fc.showOpenDialog(frame);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				inputFolderCh1 = fc.getSelectedFile().getPath();
				fileListCh1 = CTInput.getListDir(inputFolderCh1);
			}
			if (fileListCh1 != null && fileListCh1.length > 0) {
				writeLog(""+fileListCh1.length+" files detected in folder "+inputFolderCh1);
				return true;
			} else {
				writeLog("The selected folder did not contain any valid image");
				writeLog("Please select another folder");
				return false;
			}
		} else if (channel == 1) {
			int returnVal = fc.showOpenDialog(frame);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				inputFolderCh2 = fc.getSelectedFile().getPath();
				fileListCh2 = CTInput.getListDir(inputFolderCh2);
			}
			if (fileListCh2 != null && fileListCh2.length > 0) {
				writeLog(""+fileListCh2.length+" files detected in folder "+inputFolderCh2);
				return true;
			} else {
				writeLog("The selected folder did not contain any valid image");
				writeLog("Please select another folder");
				return false;
			}
		} else {
			// Any other channel value is reported through ImageJ and treated as a failed load.
			IJ.error("readFrames internal error");
			return false;
		}
	}
	
	/**
	 * The three titled panels (settings, display, actions) sit side by side in row 0 of the
	 * dialog, the log spans all three columns in row 1, and Run and Exit sit in row 2. The one
	 * `GridBagConstraints` object is reused throughout, so fields not reset carry forward. For
	 * example, `fill` HORIZONTAL from the display and actions rows also applies to the settings
	 * rows, and `anchor` WEST stays in force.
	 */
	private void addComponentsToInterface() {
		
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		setLayout(gridbag);
		
		// ... display options group ...
		JPanel displayPanel = new JPanel(new GridBagLayout());
		displayPanel.setBorder(BorderFactory.createTitledBorder("Display"));
		displayPanel.setPreferredSize(new Dimension(235,240));
		// ... first row --- show temporal std (checkbox):
		c.insets = new Insets(0,0,0,0);
		c.gridwidth = 1;
		c.gridheight = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 0; c.gridy = 0;
		gridbag.setConstraints(showTempStdCheckBox, c);
		displayPanel.add(showTempStdCheckBox, c);
		// ... second row --- show non-moving region map (checkbox):
		c.insets = new Insets(0,0,0,0);
		c.gridwidth = 1;
		c.gridheight = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 0; c.gridy = 1;
		gridbag.setConstraints(showNMRMapCheckBox, c);
		displayPanel.add(showNMRMapCheckBox, c);
		// ... third row --- show watershed regions (checkbox):
		c.insets = new Insets(0,0,0,0);
		c.gridwidth = 1;
		c.gridheight = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 0; c.gridy = 2;
		gridbag.setConstraints(showWatershedRegionsCheckBox, c);
		displayPanel.add(showWatershedRegionsCheckBox, c);
		// ... fourth row --- show cell outline:
		c.insets = new Insets(0,0,0,0);
		c.gridwidth = 1;
		c.gridheight = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 0; c.gridy = 3;
		gridbag.setConstraints(showCellOutlineCheckBox, c);
		displayPanel.add(showCellOutlineCheckBox, c);
		// ... fifth row --- show cell or track label chooser:
		c.insets = new Insets(0,0,0,0);
		c.gridwidth = 1;
		c.gridheight = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 0; c.gridy = 4;
		gridbag.setConstraints(celltrackIDChooser, c);
		displayPanel.add(celltrackIDChooser, c);
		// ... sixth row --- tracking options chooser:
		c.insets = new Insets(0,0,0,0);
		c.gridwidth = 1;
		c.gridheight = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 0; c.gridy = 5;
		gridbag.setConstraints(displayOptionsChooser, c);
		displayPanel.add(displayOptionsChooser, c);
		
		// ... action options group ...
		JPanel actionsPanel = new JPanel(new GridBagLayout());
		actionsPanel.setBorder(BorderFactory.createTitledBorder("Actions"));
		actionsPanel.setPreferredSize(new Dimension(205,240));
		// ... first row --- load first channel data (button):
		c.insets = new Insets(0,0,0,0);
		c.gridwidth = 1;
		c.gridheight = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 0; c.gridy = 0;
		gridbag.setConstraints(bnLoadCh1, c);
		actionsPanel.add(bnLoadCh1, c);
		// ... second row --- load second channel data (button):
		c.insets = new Insets(0,0,0,0);
		c.gridwidth = 1;
		c.gridheight = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 0; c.gridy = 1;
		gridbag.setConstraints(bnLoadCh2, c);
		actionsPanel.add(bnLoadCh2, c);
		// ... third row --- select ROI (button):
		c.insets = new Insets(0,0,0,0);
		c.gridwidth = 1;
		c.gridheight = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 0; c.gridy = 2;
		gridbag.setConstraints(bnROI, c);
		actionsPanel.add(bnROI, c);
		// ... fourth row --- show statistics (button):
		c.insets = new Insets(0,0,0,0);
		c.gridwidth = 1;
		c.gridheight = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 0; c.gridy = 3;
		gridbag.setConstraints(bnStats, c);
		actionsPanel.add(bnStats, c);
		// ... fifth row --- save results (button):
		c.insets = new Insets(0,0,0,0);
		c.gridwidth = 1;
		c.gridheight = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 0; c.gridy = 4;
		gridbag.setConstraints(bnSave, c);
		actionsPanel.add(bnSave, c);
		// ... sixth row --- credits (button):
		c.insets = new Insets(0,0,0,0);
		c.gridwidth = 1;
		c.gridheight = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 0; c.gridy = 5;
		gridbag.setConstraints(bnCredits, c);
		actionsPanel.add(bnCredits, c);
		// ... seventh row --- add remove chooser (chooser):
		c.insets = new Insets(0,0,0,0);
		c.gridwidth = 1;
		c.gridheight = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 0; c.gridy = 6;
		gridbag.setConstraints(addremoveChooser, c);
		actionsPanel.add(addremoveChooser, c);

		// ... settings panel ...
		JPanel settingsPanel = new JPanel(new GridBagLayout());
		settingsPanel.setBorder(BorderFactory.createTitledBorder("Settings"));
		settingsPanel.setPreferredSize(new Dimension(285,240));

		// ... first row --- region offset:
		c.insets = new Insets(0,0,0,0);
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 0; c.gridy = 0;
		gridbag.setConstraints(regionOffsetLabel, c);
		settingsPanel.add(regionOffsetLabel, c);
		c.insets = new Insets(0,0,0,0);
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 1; c.gridy = 0;
		gridbag.setConstraints(regionOffsetSpinner, c);
		settingsPanel.add(regionOffsetSpinner, c);
		// ... second row --- sigma not moving region:
		c.insets = new Insets(0,0,0,0);
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 0; c.gridy = 1;
		gridbag.setConstraints(sigmaNotMovingRegionLabel, c);
		settingsPanel.add(sigmaNotMovingRegionLabel, c);
		c.insets = new Insets(0,0,0,0);
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 1; c.gridy = 1;
		gridbag.setConstraints(sigmaNotMovingRegionSpinner, c);
		settingsPanel.add(sigmaNotMovingRegionSpinner, c);
		// ... third row --- smoothing sigma:
		c.insets = new Insets(0,0,0,0);
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 0; c.gridy = 2;
		gridbag.setConstraints(sigmaLabel, c);
		settingsPanel.add(sigmaLabel, c);
		c.insets = new Insets(0,0,0,0);
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 1; c.gridy = 2;
		gridbag.setConstraints(sigmaSpinner, c);
		settingsPanel.add(sigmaSpinner, c);
		// ... fourth row --- regularization (lambda):
		c.insets = new Insets(0,0,0,0);
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 0; c.gridy = 3;
		gridbag.setConstraints(lambdaLabel, c);
		settingsPanel.add(lambdaLabel, c);
		c.insets = new Insets(0,0,0,0);
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 1; c.gridy = 3;
		gridbag.setConstraints(lambdaSpinner, c);
		settingsPanel.add(lambdaSpinner, c);
		// ... fifth row --- regularization iterations:
		c.insets = new Insets(0,0,0,0);
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 0; c.gridy = 4;
		gridbag.setConstraints(regularizationIterLabel, c);
		settingsPanel.add(regularizationIterLabel, c);
		c.insets = new Insets(0,0,0,0);
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 1; c.gridy = 4;
		gridbag.setConstraints(regularizationIterSpinner, c);
		settingsPanel.add(regularizationIterSpinner, c);
		// ... sixth row --- max up distance
		c.insets = new Insets(0,0,0,0);
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 0; c.gridy = 5;
		gridbag.setConstraints(upDistanceLabel, c);
		settingsPanel.add(upDistanceLabel, c);
		c.insets = new Insets(0,0,0,0);
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 1; c.gridy = 5;
		gridbag.setConstraints(upDisplacementSpinner, c);
		settingsPanel.add(upDisplacementSpinner, c);
		// ... seventh row --- max down distance
		c.insets = new Insets(0,0,0,0);
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 0; c.gridy = 6;
		gridbag.setConstraints(downDistanceLabel, c);
		settingsPanel.add(downDistanceLabel, c);
		c.insets = new Insets(0,0,0,0);
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 1; c.gridy = 6;
		gridbag.setConstraints(downDisplacementSpinner, c);
		settingsPanel.add(downDisplacementSpinner, c);
		// ... eighth row --- max lateral distance
		c.insets = new Insets(0,0,0,0);
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 0; c.gridy = 7;
		gridbag.setConstraints(lateralDistanceLabel, c);
		settingsPanel.add(lateralDistanceLabel, c);
		c.insets = new Insets(0,0,0,0);
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 1; c.gridy = 7;
		gridbag.setConstraints(lateralDisplacementSpinner, c);
		settingsPanel.add(lateralDisplacementSpinner, c);
		// ... ninth row --- disable tracking (checkbox):
		c.insets = new Insets(0,0,0,0);
		c.gridwidth = 1;
		c.gridheight = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 0; c.gridy = 8;
		gridbag.setConstraints(disableTrackingCheckBox, c);
		settingsPanel.add(disableTrackingCheckBox, c);

		// ... whole panel
		c.insets = new Insets(0,0,0,0);
		c.gridwidth = 1;
		c.gridheight = 1;
		c.gridx = 0; c.gridy = 0;
		gridbag.setConstraints(settingsPanel, c);
		add(settingsPanel);
		
		c.insets = new Insets(0,0,0,0);
		c.gridx = 1; c.gridy = 0;
		gridbag.setConstraints(displayPanel, c);
		add(displayPanel);
		
		c.insets = new Insets(0,0,0,0);
		c.gridx = 2; c.gridy = 0;
		gridbag.setConstraints(actionsPanel, c);
		add(actionsPanel);
		
		c.insets = new Insets(2,2,2,3);
		c.anchor = GridBagConstraints.CENTER;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.gridx = 0; c.gridy = 1;
		gridbag.setConstraints(taskPane, c);
		add(taskPane);
		
		// Run and the progress bar share cell (0,2); `loadStack` and `run()` hide one while
		// showing the other, so only one is visible at a time.
		c.insets = new Insets(0,0,0,0);
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.gridx = 0; c.gridy = 2;
		gridbag.setConstraints(bnContinue, c);
		add(bnContinue);
		
		c.insets = new Insets(0,0,0,0);
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.gridx = 0; c.gridy = 2;
		gridbag.setConstraints(progressBar, c);
		add(progressBar);

		c.insets = new Insets(0,0,0,0);
		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.gridx = 2; c.gridy = 2;
		gridbag.setConstraints(bnExit, c);
		// Exit is added with `c` directly, which holds the same values just recorded for it.
		add(bnExit, c);
	} // private void addComponentsToInterface()
	
	/**
	 * Appends one line and moves the caret to the end so the scroll pane follows the newest
	 * message. The ImageJ log is used only if the text area does not exist.
	 */
	private void writeLog(String str) {
		
		if (taskLog != null) {
			taskLog.append(str + "\n");
			taskLog.setCaretPosition(taskLog.getDocument().getLength());
		} else {
			IJ.log(str);
		}
	} // private void writeLog(String str)
	
	/**
	 * Called on the worker thread. Reads every frame of both channels, cropped to `roi` when one
	 * is given, into two stacks and shows each in its own window. The stack size comes from the
	 * ROI bounds or, without a ROI, from the first channel-1 frame; every later frame is expected
	 * to match it. Channel 2 frames get a green LUT. With `Nstack` = 10, the bar spans 0 to 9 and
	 * the loop sets values 0 to 8.
	 */
	private void loadStack(Roi roi) {
		
		progressBar.setMinimum(0);
		progressBar.setMaximum(Nstack - 1);
		progressBar.setVisible(true);
		bnContinue.setVisible(false);
		
		FloatProcessor fpch1 = CTInput.readProcessor(inputFolderCh1, fileListCh1[0], roi);
		FloatProcessor fpch2 = CTInput.readProcessor(inputFolderCh2, fileListCh2[0], roi);
		CTLUT.setLUT(fpch2, CTLUT.GREEN);
		int nx, ny;
		if (roi == null) {
			nx = fpch1.getWidth();
			ny = fpch1.getHeight();
		} else {
			nx = roi.getBounds().width;
			ny = roi.getBounds().height;			
		}
		ImageStack originalStackCh1 = new ImageStack(nx,ny);
		ImageStack originalStackCh2 = new ImageStack(nx,ny);
		originalStackCh1.addSlice("", fpch1);
		originalStackCh2.addSlice("", fpch2);
		for (int frame = 1; frame < Nstack; frame++) {
			progressBar.setValue(frame-1);
			fpch1 = CTInput.readProcessor(inputFolderCh1, fileListCh1[frame], roi);
			fpch2 = CTInput.readProcessor(inputFolderCh2, fileListCh2[frame], roi);
			CTLUT.setLUT(fpch2, CTLUT.GREEN);
			originalStackCh1.addSlice("", fpch1);
			originalStackCh2.addSlice("", fpch2);
		}
		
		bnContinue.setVisible(true);
		progressBar.setVisible(false);
		writeLog("Stack of "+Nstack+" files loaded");
		imCh1 = new ImagePlus("Segmentation Window - Channel 1", originalStackCh1);
		imCh2 = new ImagePlus("Segmentation Window - Channel 2", originalStackCh2);
		imCh1.show();
		imCh2.show();
	} // private void loadStack(Roi roi)
	
	/**
	 * Body of the worker thread started from `actionPerformed`; the wait cursor is shown
	 * throughout and the saved cursor is restored at the end.
	 */
	public void run() {
		
		Cursor cursor = getCursor();
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		
		switch (runmode) {
		case IDLEMODE:
			break;
		case ROIMODE:
			// Loads the full, uncropped stacks so a ROI can be drawn on either window before Run
			// is pressed.
			loadStack(null);
			bnContinue.setEnabled(true);
			break;
		case RUNMODE:
			// Desactivate parameters:
			regionOffsetSpinner.setEnabled(false);
			sigmaNotMovingRegionSpinner.setEnabled(false);
			sigmaSpinner.setEnabled(false);
			upDisplacementSpinner.setEnabled(false);
			downDisplacementSpinner.setEnabled(false);
			lateralDisplacementSpinner.setEnabled(false);
			lambdaSpinner.setEnabled(false);
			regularizationIterSpinner.setEnabled(false);
			disableTrackingCheckBox.setEnabled(false);
			showTempStdCheckBox.setEnabled(false);
			showNMRMapCheckBox.setEnabled(false);
			showWatershedRegionsCheckBox.setEnabled(false);
			
			// Set run parameters and get ROI:
			bnContinue.setVisible(false);
			progressBar.setMinimum(0);
			progressBar.setMaximum(Nstack-1);
			progressBar.setVisible(true);
			Roi roiCh1, roiCh2;
			writeLog("Adjusting ROI...");
			// The windows exist only if the ROI step ran. When both channels carry a ROI, channel
			// 1 wins. Without any ROI, the box starts at the origin and spans width-1 by height-1
			// of the image.
			if (imCh1 != null && imCh2 != null) {
				roiCh1 = imCh1.getRoi();
				roiCh2 = imCh2.getRoi();
				if (roiCh1 == null && roiCh2 == null) {
					runParameters.roiBox = new Rectangle(imCh1.getWidth()-1, imCh1.getHeight()-1);
					writeLog("Complete image selected as ROI");
				} else if (roiCh1 == null && roiCh2 != null) {
					runParameters.roiBox = roiCh2.getBounds();
					writeLog("ROI from channel 2 selected");
				} else if (roiCh1 != null && roiCh2 == null) {
					runParameters.roiBox = roiCh1.getBounds();	
					writeLog("ROI from channel 1 selected");
				} else {
					runParameters.roiBox = roiCh1.getBounds();
					writeLog("ROI from channel 1 selected");
				}
				// The full-size windows are closed here; `displayResults` later opens new windows
				// cropped to the chosen box.
				imCh1.close();
				imCh2.close();
			} else {
				// Without the ROI step, no stack is open, so only the first frame is read to get
				// the image size.
				FloatProcessor fpch1 = CTInput.readProcessor(inputFolderCh1, fileListCh1[0], null);
				runParameters.roiBox = new Rectangle(fpch1.getWidth()-1, fpch1.getHeight()-1);
				writeLog("Complete image selected as ROI");
			}

			// Do segmentation
			boolean success = runSegmentation();
			
			// Perform tracking and display results:
			if (success) {
				runTracking();
				// A rectangular `Roi` is built from `roiBox`, so the displayed stacks are cropped
				// to the same box stored in `runParameters`.
				displayResults(new Roi(runParameters.roiBox));
			}
			
			writeLog("Execution finished");
			
			// Activate edition tools, only when there are results to edit:
			showCellOutlineCheckBox.setEnabled(success);
			addremoveChooser.setEnabled(success);
			celltrackIDChooser.setEnabled(success);
			displayOptionsChooser.setEnabled(success);
			bnContinue.setEnabled(false);
			bnContinue.setVisible(true);
			progressBar.setVisible(false);
			bnSave.setEnabled(success);
			bnStats.setEnabled(success);
			break;
		}
		
		// Returning to `IDLEMODE` and clearing `thread` make the idle-only buttons act again.
		runmode = IDLEMODE;
		setCursor(cursor);
		thread = null;
	} // public void run()
	
	/**
	 * Reopens both channels cropped to `roi` and attaches an overlay of the results to each,
	 * giving each overlay a reference to the other. Edit mode starts idle, matching chooser index
	 * 0, and outline drawing follows the checkbox state.
	 */
	private void displayResults(Roi roi) {
		
		loadStack(roi);
		overlayCh1 = new CTOverlay(imCh1, extractedData, linkedData);
		overlayCh2 = new CTOverlay(imCh2, extractedData, linkedData);
		overlayCh1.setOtherChannel(overlayCh2);
		overlayCh2.setOtherChannel(overlayCh1);
		overlayCh1.canvas.setEditMode(CTOverlay.CTCanvas.IDLESTATE);
		overlayCh2.canvas.setEditMode(CTOverlay.CTCanvas.IDLESTATE);
		overlayCh1.canvas.showCellOutline(showOutline);
		overlayCh2.canvas.showCellOutline(showOutline);
	}
	
	/**
	 * Allocates one empty slot per frame; `CTSegmentation` receives the array and fills it. It
	 * shares the dialog's log and progress bar, and the three display flags are passed as they
	 * stand when the run starts. The return value is `isSuccessful()`, which decides whether
	 * tracking and display follow.
	 */
	private boolean runSegmentation() {
		
		writeLog("Starting detection and segmentation stage...");
		extractedData = new CTExtractedData[Nstack];
		CTSegmentation segmentation = new CTSegmentation(inputFolderCh1, fileListCh1, inputFolderCh2, fileListCh2, runParameters, extractedData);
		segmentation.setLog(taskLog);
		segmentation.setProgressBar(progressBar);
		segmentation.showWatershedRegions(showWatershedRegions);
		segmentation.showTempStd(showTempStd);
		segmentation.showNMRMap(showNMRMap);
		segmentation.doSegmentation();
		writeLog("Detection and segmentation stage finished");
		return segmentation.isSuccessful();
	} // private boolean runSegmentation()
	
	/**
	 * Creates a connectivity entry for every frame, sized by that frame's region count. This needs
	 * a filled `extractedData` entry for every frame, which is why `run()` calls it only after a
	 * successful segmentation. The entries exist even with tracking disabled, so overlays and
	 * saving still get one per frame.
	 */
	private void runTracking() {
		
		// Run connectivity
		writeLog("Starting linking stage...");
		linkedData = new CTConnectivity[Nstack];
		for (int frame = 0; frame < Nstack; frame++) {
			linkedData[frame] = new CTConnectivity(extractedData[frame].getNregions());
			linkedData[frame].frame = frame;
		}
		if (!disableTracking) {
			CTTracking tracking = new CTTracking(runParameters, extractedData, linkedData);
			tracking.setLog(taskLog);
			tracking.setProgressBar(progressBar);
			tracking.doTracking();
		}
		writeLog("Linking stage finished");
	} // private void runTracking()

	/**
	 * Copies each spinner's value into the matching field of `runParameters`. Each cast matches
	 * the number type the spinner's model was built with, `Integer` for region offset and
	 * regularization iterations and `Double` for the rest; a different cast would throw
	 * `ClassCastException`.
	 */
	public void stateChanged(ChangeEvent e) {
		
		if (e.getSource() == sigmaSpinner) {
			runParameters.sigma = (Double)sigmaSpinner.getValue();
		} else if (e.getSource() == upDisplacementSpinner) {
			runParameters.upDisplacement = (Double)upDisplacementSpinner.getValue();
		} else if (e.getSource() == downDisplacementSpinner) {
			runParameters.downDisplacement = (Double)downDisplacementSpinner.getValue();
		} else if (e.getSource() == lateralDisplacementSpinner) {
			runParameters.lateralDisplacement = (Double) lateralDisplacementSpinner.getValue();
		} else if (e.getSource() == regionOffsetSpinner) {
			runParameters.regionOffset = (Integer) regionOffsetSpinner.getValue();
		} else if (e.getSource() == lambdaSpinner) {
			runParameters.lambda = (Double) lambdaSpinner.getValue();
		} else if (e.getSource() == sigmaNotMovingRegionSpinner) {
			runParameters.sigmaNotMovingRegion = (Double) sigmaNotMovingRegionSpinner.getValue();
		} else if (e.getSource() == regularizationIterSpinner) {
			runParameters.regularizationIter = (Integer) regularizationIterSpinner.getValue();
		}
	} // public void stateChanged(ChangeEvent e)
	
	/**
	 * Chooser events map the selected index to the same mode on both canvases; the overlays exist
	 * because the choosers are enabled only after a successful run.
	 */
	public void itemStateChanged(ItemEvent e) {
		
		if (e.getSource() == addremoveChooser) {
			switch (addremoveChooser.getSelectedIndex()) {
			case 0:
				writeLog("Edit mode disabled");
				overlayCh1.canvas.setEditMode(CTOverlay.CTCanvas.IDLESTATE);
				overlayCh2.canvas.setEditMode(CTOverlay.CTCanvas.IDLESTATE);
				break;
			case 1:
				writeLog("Edit mode enabled");
				writeLog("Remove connection mode set");
				overlayCh1.canvas.setEditMode(CTOverlay.CTCanvas.REMOVECONECTIONSTATE);
				overlayCh2.canvas.setEditMode(CTOverlay.CTCanvas.REMOVECONECTIONSTATE);
				break;
			case 2:
				writeLog("Edit mode enabled");
				writeLog("Add connection mode set");
				overlayCh1.canvas.setEditMode(CTOverlay.CTCanvas.ADDCONECTIONSTATE);
				overlayCh2.canvas.setEditMode(CTOverlay.CTCanvas.ADDCONECTIONSTATE);
				break;
			}
		} else if (e.getSource() == celltrackIDChooser){
			switch (celltrackIDChooser.getSelectedIndex()) {
			case 0:
				writeLog("Hiding ID's");
				overlayCh1.canvas.setLabelMode(CTOverlay.CTCanvas.NOLABELMODE);
				overlayCh2.canvas.setLabelMode(CTOverlay.CTCanvas.NOLABELMODE);
				break;
			case 1:
				writeLog("Displaying cell ID's");
				overlayCh1.canvas.setLabelMode(CTOverlay.CTCanvas.CELLLABELMODE);
				overlayCh2.canvas.setLabelMode(CTOverlay.CTCanvas.CELLLABELMODE);
				break;
			case 2:
				writeLog("Displaying track ID's");
				overlayCh1.canvas.setLabelMode(CTOverlay.CTCanvas.TRACKLABELMODE);
				overlayCh2.canvas.setLabelMode(CTOverlay.CTCanvas.TRACKLABELMODE);
				break;
			}
		} else if (e.getSource() == displayOptionsChooser) {
			switch(displayOptionsChooser.getSelectedIndex()) {
			case 0:
				writeLog("Hiding tracking information");
				overlayCh1.canvas.setDisplayMode(CTOverlay.CTCanvas.NOTRACKINGMODE);
				overlayCh2.canvas.setDisplayMode(CTOverlay.CTCanvas.NOTRACKINGMODE);
				break;
			case 1:
				writeLog("Displaying pairing infomation");
				overlayCh1.canvas.setDisplayMode(CTOverlay.CTCanvas.PAIRINGMODE);
				overlayCh2.canvas.setDisplayMode(CTOverlay.CTCanvas.PAIRINGMODE);
				break;
			case 2:
				writeLog("Displaying track information");
				overlayCh1.canvas.setDisplayMode(CTOverlay.CTCanvas.TRACKMODE);
				overlayCh2.canvas.setDisplayMode(CTOverlay.CTCanvas.TRACKMODE);
				break;
			}
		}
		
		// Checkbox flags are flipped rather than read back, which stays correct because each
		// selection change fires exactly one item event. Chooser events fall through this part
		// without matching. Only the outline flag takes effect at once on both canvases; the other
		// flags are read at the next run.
		Object source = e.getItemSelectable();
		if (source == showTempStdCheckBox) {
			showTempStd = !showTempStd;
		} else if (source == disableTrackingCheckBox) {
			disableTracking = !disableTracking;
		} else if (source == showNMRMapCheckBox) {
			showNMRMap = !showNMRMap;
		} else if (source == showWatershedRegionsCheckBox) {
			showWatershedRegions = !showWatershedRegions;
		} else if (source == showCellOutlineCheckBox) {
			showOutline = !showOutline;
			overlayCh1.canvas.showCellOutline(showOutline);
			overlayCh2.canvas.showCellOutline(showOutline);
		}
	}
	
}
