/*
 * Loads two channels of image frames and a saved XML results file, shows both channels as ImageJ
 * stacks with overlays of the results, and saves the results back out. The user first picks one
 * folder per channel with readFrames; once both listings have the same length, that length becomes
 * Nstack. loadResults then parses a results file into per-frame arrays and the shared
 * runParameters, and the disabled spinners mirror those values. Pressing Show starts run on a
 * low-priority thread, which reads both stacks through loadStack and attaches a linked CTOverlay
 * to each window. Only then are the display choices, the outline box, Save and Statistics enabled,
 * and their handlers forward each choice to both overlays.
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

import structures.CTConnectivity;
import structures.CTExtractedData;
import structures.CTRunParameters;
import structures.CTStatistics;

/**
 * Acts as its own ActionListener, ItemListener and ChangeListener and as the Runnable of the
 * display thread, so all GUI and result state lives in the fields below and is shared between the
 * event thread and that worker.
 */
public class CellTracker_Displayer extends JDialog implements ActionListener,
    ItemListener, ChangeListener, Runnable {

  private static String appName = "Cell Tracker - Displayer";

  // Run modes
  private static final int IDLEMODE = 0;
  /**
   * actionPerformed handles Show, Save and the three load buttons only while runmode is IDLEMODE.
   * RUNMODE is set just before the worker starts, and run puts IDLEMODE back when it ends.
   */
  private static final int RUNMODE = 2;
  
  // Various folders and data structures
  private String inputFolderCh1 = null;
  private String inputFolderCh2 = null;
  /**
   * Listings from CTInput.getListDir for each channel. loadStack indexes both by frame, so each
   * needs Nstack entries, and the equal-length check in actionPerformed must pass before Show is
   * enabled.
   */
  private String[] fileListCh1 = null;
  private String[] fileListCh2 = null;

  // Threading
  private Thread thread;
  /**
   * Set after a folder with at least one entry is picked for that channel and never cleared. After
   * a size mismatch, the next successful pick for either channel therefore repeats the length
   * check.
   */
  private boolean ch1Loaded;
  private boolean ch2Loaded;
  private int runmode;
  /**
   * Mirrors the outline check box. It starts false to match the unchecked box, and
   * itemStateChanged flips it on each box event rather than reading the box state.
   */
  private boolean showOutline;

  // Various variables and objects
  private CTRunParameters runParameters = null;
  /**
   * Frame count shared by both channels, assigned only when both listings have equal length. It
   * sizes the result arrays in loadResults and sets the progress range and read loop in loadStack.
   */
  private int Nstack;

  // GUI items
  private JTextArea taskLog = null;
  private JScrollPane taskPane = null;
  private JProgressBar progressBar = null;
  private JButton bnExit = null;
  private JButton bnContinue = null;
  private JButton bnCredits = null;
  private JButton bnLoadCh1 = null;
  private JButton bnLoadCh2 = null;
  private JButton bnSave = null;
  private JButton bnStats = null;
  private JButton bnLoad = null;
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
  private JCheckBox showCellOutlineCheckBox = null;

  // The extracted image data
  private CTExtractedData[] extractedData = null;
  /**
   * Per-frame results, both arrays of length Nstack after a load. The same array references are
   * handed to the overlays, the statistics module and the output writers.
   */
  private CTConnectivity[] linkedData = null;

  // Stuff needed to display
  CTOverlay overlayCh1, overlayCh2;
  /**
   * The two ImageJ windows built by loadStack; Exit closes whichever of them exists. overlayCh1
   * and overlayCh2 above stay null until displayResults runs, so every control that touches them
   * is enabled only at the end of run.
   */
  private ImagePlus imCh1 = null, imCh2 = null;

  // Performance analyzer fields
  private CTStatistics statisticsModule = null;

  /**
   * Builds and shows the dialog in its start state. At first only channel selection, results
   * loading, Credits and Exit respond, and the parameter spinners stay disabled for good, only
   * displaying values from a loaded results file.
   */
  public CellTracker_Displayer() {
    super(new JFrame(), appName);
    
    // Initializing ++++++++++++++++++++++

    ch1Loaded = false;
    ch2Loaded = false;
    // initialize threading
    runmode = IDLEMODE;
    // Create statistics object
    statisticsModule = new CTStatistics();
    // Create the parameters object
    runParameters = new CTRunParameters();
    // create the gui input components
    bnExit = new JButton("Exit");
    bnContinue = new JButton("Show");
    bnCredits = new JButton("Credits");
    bnLoadCh1 = new JButton("Select 1st channel");
    bnLoadCh2 = new JButton("Select 2nd channel");
    bnLoad = new JButton("Load results");
    bnStats = new JButton("Show statistics");
    bnSave = new JButton("Save results");
    regionOffsetLabel = new JLabel("Region offset:");
    sigmaNotMovingRegionLabel = new JLabel("Threshold NMR:");
    sigmaLabel = new JLabel("Smoothing std:");
    lambdaLabel = new JLabel("N-regularization:");
    upDistanceLabel = new JLabel("Max up displacement");
    downDistanceLabel = new JLabel("Max down displacement");
    lateralDistanceLabel = new JLabel("Max lateral displacement");
    regularizationIterLabel = new JLabel("N-regularization iter");
    showCellOutlineCheckBox = new JCheckBox("Show cell outline");
    showOutline = false;
    showCellOutlineCheckBox.setSelected(showOutline);


    // Each assignment inside the constructor call sets the runParameters field to zero and passes
    // that zero as the initial value, so parameters and spinners start equal. The number type of
    // each model must match the Double or Integer cast used for it in stateChanged.
    regionOffsetModel = new SpinnerNumberModel(
        runParameters.regionOffset = 0, 0, Integer.MAX_VALUE, 1);
    sigmaNotMovingRegionModel = new SpinnerNumberModel(
        runParameters.sigmaNotMovingRegion = 0, 0, 1, 0.001);
    sigmaModel = new SpinnerNumberModel(runParameters.sigma = 0, 0,
        Double.POSITIVE_INFINITY, 0.001);
    upDisplacementModel = new SpinnerNumberModel(
        runParameters.upDisplacement = 0, 0, Double.POSITIVE_INFINITY, 1);
    downDisplacementModel = new SpinnerNumberModel(
        runParameters.downDisplacement = 0, 0, Double.POSITIVE_INFINITY, 1);
    lateralDisplacementModel = new SpinnerNumberModel(
        runParameters.lateralDisplacement = 0, 0, Double.POSITIVE_INFINITY, 1);
    lambdaModel = new SpinnerNumberModel(runParameters.lambda = 0, 0,
        Double.POSITIVE_INFINITY, 0.001);
    regularizationIterModel = new SpinnerNumberModel(
        runParameters.regularizationIter = 0, 0, Integer.MAX_VALUE, 1);
    regionOffsetSpinner = new JSpinner(regionOffsetModel);
    sigmaNotMovingRegionSpinner = new JSpinner(sigmaNotMovingRegionModel);
    sigmaSpinner = new JSpinner(sigmaModel);
    upDisplacementSpinner = new JSpinner(upDisplacementModel);
    downDisplacementSpinner = new JSpinner(downDisplacementModel);
    lateralDisplacementSpinner = new JSpinner(lateralDisplacementModel);
    lambdaSpinner = new JSpinner(lambdaModel);
    regularizationIterSpinner = new JSpinner(regularizationIterModel);
    // The spinners are display only. Their values change only through the setValue calls made
    // after a results file loads, which fire stateChanged and write the same values back into
    // runParameters.
    regionOffsetSpinner.setEnabled(false);
    sigmaNotMovingRegionSpinner.setEnabled(false);
    sigmaSpinner.setEnabled(false);
    upDisplacementSpinner.setEnabled(false);
    downDisplacementSpinner.setEnabled(false);
    lateralDisplacementSpinner.setEnabled(false);
    lambdaSpinner.setEnabled(false);
    regularizationIterSpinner.setEnabled(false);

    // The position of each entry in these three choices is the index switched on in
    // itemStateChanged, so reordering or inserting entries here must be matched there.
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
    
    regionOffsetSpinner.setPreferredSize(new Dimension(110, 22));
    sigmaNotMovingRegionSpinner.setPreferredSize(new Dimension(110, 22));
    sigmaSpinner.setPreferredSize(new Dimension(110, 22));
    upDisplacementSpinner.setPreferredSize(new Dimension(110, 22));
    downDisplacementSpinner.setPreferredSize(new Dimension(110, 22));
    lateralDisplacementSpinner.setPreferredSize(new Dimension(110, 22));
    lambdaSpinner.setPreferredSize(new Dimension(110, 22));
    regularizationIterSpinner.setPreferredSize(new Dimension(110, 22));

    // Create the log pane and the progress bar
    taskLog = new JTextArea();
    taskLog.setEditable(false);
    taskPane = new JScrollPane(taskLog);
    taskPane.setPreferredSize(new Dimension(600, 140));
    progressBar = new JProgressBar();
    progressBar.setValue(0);
    progressBar.setStringPainted(true);
    // The bar stays hidden until loadStack or run shows it in place of the Show button, which
    // shares its grid cell.
    progressBar.setVisible(false);

    // add the components to the JDialog interface
    addComponentsToInterface();

    // disable some gui items
    showCellOutlineCheckBox.setEnabled(false);
    addremoveChooser.setEnabled(false);
    celltrackIDChooser.setEnabled(false);
    displayOptionsChooser.setEnabled(false);
    bnContinue.setEnabled(false);
    bnSave.setEnabled(false);
    bnStats.setEnabled(false);
    // add listeners
    bnStats.addActionListener(this);
    bnContinue.addActionListener(this);
    bnExit.addActionListener(this);
    bnCredits.addActionListener(this);
    bnLoadCh1.addActionListener(this);
    bnLoadCh2.addActionListener(this);
    bnLoad.addActionListener(this);
    bnSave.addActionListener(this);
    showCellOutlineCheckBox.addItemListener(this);
    addremoveChooser.addItemListener(this);
    celltrackIDChooser.addItemListener(this);
    displayOptionsChooser.addItemListener(this);
    regionOffsetSpinner.addChangeListener(this);
    sigmaNotMovingRegionSpinner.addChangeListener(this);
    sigmaSpinner.addChangeListener(this);
    upDisplacementSpinner.addChangeListener(this);
    downDisplacementSpinner.addChangeListener(this);
    lateralDisplacementSpinner.addChangeListener(this);
    lambdaSpinner.addChangeListener(this);
    regularizationIterSpinner.addChangeListener(this);

    writeLog("Please, select the source folder");
    GUI.center(this);
    setPreferredSize(new Dimension(750, 450));
    setResizable(false);
    pack();
    // Centred a second time after pack, because the first call ran before the preferred size was
    // applied.
    GUI.center(this);
    setVisible(true);

  }

  /**
   * Dispatches button presses while synchronized on the dialog. Exit, Statistics and Credits are
   * handled in any mode. Show, Save and the load buttons are ignored unless runmode is IDLEMODE,
   * so they do nothing while the worker is displaying results.
   */
  public synchronized void actionPerformed(ActionEvent e) {
    if (e.getSource() == bnExit) {
      thread = null;
      // Closes both image windows if they were opened and releases the statistics module before
      // disposing the dialog.
      if (imCh1 != null) {
        imCh1.close();
      }
      if (imCh2 != null) {
        imCh2.close();
      }
      statisticsModule.disposeAll();
      dispose();
    } else if (e.getSource() == bnStats) {
      // Works on whatever extractedData holds; this button is enabled only at the end of run.
      statisticsModule.segmentationPerformance(extractedData);
    } else if (e.getSource() == bnCredits) {
      new CTCredits(null);
    } else {
      if (runmode == IDLEMODE) {
        if (e.getSource() == bnContinue) {
          // The thread check keeps a second press from starting another worker while one is still
          // referenced. runmode is set to RUNMODE before start, so the worker's switch picks the
          // display task.
          if (thread == null) {
            runmode = RUNMODE;
            bnContinue.setEnabled(false);
            thread = new Thread(this);
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
          }
        } else if (e.getSource() == bnSave) {
          saveResults();
        } else if (e.getSource() == bnLoadCh1) {
          // readFrames returns true whenever the channel's listing is non-empty. That includes a
          // listing kept from an earlier pick when this chooser is cancelled.
          if (readFrames(0)) {
            ch1Loaded = true;
            // Both flags are tested here so the length check runs on whichever channel is picked
            // second. For example, 10 files in channel 1 and 12 in channel 2 log a mismatch and
            // re-enable both buttons; picking a 10-file folder for channel 2 then passes and sets
            // Nstack to 10.
            if (ch2Loaded && ch1Loaded) {
              bnLoadCh1.setEnabled(false);
              bnLoadCh2.setEnabled(false);
              if(fileListCh1.length == fileListCh2.length){
               Nstack = fileListCh1.length;
               bnContinue.setEnabled(true);
               writeLog("Stacks selected, please select a results file and press the Show button");
              } else {
               writeLog("Stack sizes do not match");
               writeLog("Please, select stacks with the same size");
               bnLoadCh1.setEnabled(true);
               bnLoadCh2.setEnabled(true); 
              }
            } 
          }
        } else if (e.getSource() == bnLoadCh2) {
          // Same steps as the channel 1 branch, with the two channels swapped.
          if (readFrames(1)) {
            ch2Loaded = true;
            if (ch2Loaded && ch1Loaded) {
              bnLoadCh1.setEnabled(false);
              bnLoadCh2.setEnabled(false);
              if(fileListCh1.length == fileListCh2.length){
               Nstack = fileListCh1.length;
               bnContinue.setEnabled(true);
               writeLog("Stacks selected, please select a results file and press the Show button");
              } else {
               writeLog("Stack sizes do not match");
               writeLog("Please, select stacks with the same size");
               bnLoadCh1.setEnabled(true);
               bnLoadCh2.setEnabled(true); 
              }
            } 
          }
        } else if (e.getSource() == bnLoad) {
          // Results can only be loaded after both stacks are selected with the same size, because
          // the result arrays are sized by Nstack.
          if (ch1Loaded && ch2Loaded && fileListCh1.length == fileListCh2.length) {
            // On success the spinners take the parsed parameters. Each setValue fires
            // stateChanged, which copies the value straight back into runParameters.
            if(loadResults()){
              regionOffsetSpinner.setValue(runParameters.regionOffset);
              sigmaNotMovingRegionSpinner.setValue(runParameters.sigmaNotMovingRegion);
              sigmaSpinner.setValue(runParameters.sigma);
              upDisplacementSpinner.setValue(runParameters.upDisplacement);
              downDisplacementSpinner.setValue(runParameters.downDisplacement);
              lateralDisplacementSpinner.setValue(runParameters.lateralDisplacement);
              lambdaSpinner.setValue(runParameters.lambda);
              regularizationIterSpinner.setValue(runParameters.regularizationIter);
              bnLoad.setEnabled(false);
            }
          } else {
            // Also reached when both folders are chosen but their sizes differ, because the length
            // is rechecked here.
            writeLog("Image stacks not selected, please select the image stacks before loading the results file");
          }
        }
      }
    }
  }

  
  /**
   * Returns false when the chooser is cancelled or the file fails to parse. The load button is
   * disabled before parsing and is re-enabled when the file fails to parse.
   */
  private boolean loadResults() {
    JFrame frame = new JFrame();
    JFileChooser fc = new JFileChooser();
    FileNameExtensionFilter filter = new FileNameExtensionFilter("XML Files", "xml");
    fc.setFileFilter(filter);
    int returnVal = fc.showOpenDialog(frame);
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      writeLog("Parsing "+fc.getSelectedFile().getAbsolutePath()+"...");
      // Fresh arrays of Nstack entries, one per frame, replace any earlier results before the
      // parser receives them. After a failed parse the fields therefore hold these new arrays, not
      // the previous ones.
      extractedData = new CTExtractedData[Nstack];
      linkedData = new CTConnectivity[Nstack];
      bnLoad.setEnabled(false);
      boolean goodLoad = CTInput.loadXML(fc.getSelectedFile().getAbsolutePath(), runParameters, extractedData, linkedData);
      if(!goodLoad){
        writeLog("Selected file corrupted");
        bnLoad.setEnabled(true);
      } else {
        writeLog("File "+fc.getSelectedFile().getAbsolutePath()+" parsed successfully");
      }
      return goodLoad;
    }
   // Reached when the chooser is cancelled or closed. In that case extractedData, linkedData and
   // the load button are left as they were.
   return false;
  }
  
  /**
   * Asks for one target path and passes it unchanged to all three CTOutput writers, with the
   * current parameters and result arrays. Does nothing if the chooser is cancelled.
   */
  private void saveResults() {
    JFrame frame = new JFrame();
    JFileChooser fc = new JFileChooser();
    FileNameExtensionFilter filter = new FileNameExtensionFilter("XML Files", "xml");
    fc.setFileFilter(filter);
    int returnVal = fc.showSaveDialog(frame);
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      CTOutput.saveXML(fc.getSelectedFile().getAbsolutePath(), runParameters, extractedData, linkedData);
      CTOutput.saveSingleCell(fc.getSelectedFile().getAbsolutePath(), extractedData);
      CTOutput.saveSingleCellOutline(fc.getSelectedFile().getAbsolutePath(), extractedData);
    }
  }

  /**
   * Asks for a directory for channel 0 or 1 and stores its path and listing in that channel's
   * fields. The result reflects the channel's current listing, not the chooser outcome: cancelling
   * keeps the earlier folder, so it returns true if an earlier pick had files and false if none
   * did. Any other channel number raises an ImageJ error and returns false.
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
      // A null or empty listing counts as no valid image, and this call then leaves the channel's
      // load flag unset.
      if (fileListCh1 != null && fileListCh1.length > 0) {
        writeLog(fileListCh1.length + " files detected in folder "
            + inputFolderCh1);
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
        writeLog(fileListCh2.length + " files detected in folder "
            + inputFolderCh2);
        return true;
      } else {
        writeLog("The selected folder did not contain any valid image");
        writeLog("Please select another folder");
        return false;
      }
    } else {
      IJ.error("readFrames internal error");
      return false;
    }
  }

  /**
   * Lays out three titled panels side by side, the log below them across all three columns, and a
   * bottom row with Show or the progress bar on the left and Exit on the right. One
   * GridBagConstraints object c is reused throughout, so each field keeps its last value until
   * reassigned. fill stays HORIZONTAL from the display panel on, and anchor stays WEST from the
   * settings panel until the log row.
   */
  private void addComponentsToInterface() {

    // gridbag becomes the dialog's layout and places only the top-level components. Components
    // inside the three panels are placed by each panel's own GridBagLayout, from the constraints
    // passed to add.
    GridBagLayout gridbag = new GridBagLayout();
    GridBagConstraints c = new GridBagConstraints();

    setLayout(gridbag);
    // components
    // -----------------------------------------
    // DISPLAY PANEL
    // -----------------------------------------
    JPanel displayPanel = new JPanel(new GridBagLayout());
    displayPanel.setBorder(BorderFactory.createTitledBorder("Display"));
    // to fit components
    displayPanel.setPreferredSize(new Dimension(235, 240));
    // 1st row
    c.insets = new Insets(0, 0, 0, 0);
    c.gridwidth = 1;
    c.gridheight = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.gridx = 0;
    c.gridy = 0;
    gridbag.setConstraints(showCellOutlineCheckBox, c);
    displayPanel.add(showCellOutlineCheckBox, c);
    // 2nd row
    c.insets = new Insets(0, 0, 0, 0);
    c.gridwidth = 1;
    c.gridheight = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.gridx = 0;
    c.gridy = 1;
    gridbag.setConstraints(celltrackIDChooser, c);
    displayPanel.add(celltrackIDChooser, c);
    // 3rd row
    c.insets = new Insets(0, 0, 0, 0);
    c.gridwidth = 1;
    c.gridheight = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.gridx = 0;
    c.gridy = 2;
    gridbag.setConstraints(displayOptionsChooser, c);
    displayPanel.add(displayOptionsChooser, c);

    // -----------------------------------------
    // ACTIONS PANEL
    // -----------------------------------------
    JPanel actionsPanel = new JPanel(new GridBagLayout());
    actionsPanel.setBorder(BorderFactory.createTitledBorder("Actions"));
    // to fit components
    actionsPanel.setPreferredSize(new Dimension(205, 240));
    // 1st row
    c.insets = new Insets(0, 0, 0, 0);
    c.gridwidth = 1;
    c.gridheight = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.gridx = 0;
    c.gridy = 0;
    gridbag.setConstraints(bnLoadCh1, c);
    actionsPanel.add(bnLoadCh1, c);
    // 2nd row
    c.insets = new Insets(0, 0, 0, 0);
    c.gridwidth = 1;
    c.gridheight = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.gridx = 0;
    c.gridy = 1;
    gridbag.setConstraints(bnLoadCh2, c);
    actionsPanel.add(bnLoadCh2, c);
    // 3rd row
    c.insets = new Insets(0, 0, 0, 0);
    c.gridwidth = 1;
    c.gridheight = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.gridx = 0;
    c.gridy = 2;
    gridbag.setConstraints(bnLoad, c);
    actionsPanel.add(bnLoad, c);
    // 4th row
    c.insets = new Insets(0, 0, 0, 0);
    c.gridwidth = 1;
    c.gridheight = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.gridx = 0;
    c.gridy = 3;
    gridbag.setConstraints(bnStats, c);
    actionsPanel.add(bnStats, c);
    // 5th row
    c.insets = new Insets(0, 0, 0, 0);
    c.gridwidth = 1;
    c.gridheight = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.gridx = 0;
    c.gridy = 4;
    gridbag.setConstraints(bnSave, c);
    actionsPanel.add(bnSave, c);
    // 6th row
    c.insets = new Insets(0, 0, 0, 0);
    c.gridwidth = 1;
    c.gridheight = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.gridx = 0;
    c.gridy = 5;
    gridbag.setConstraints(bnCredits, c);
    actionsPanel.add(bnCredits, c);
    // 7th row
    c.insets = new Insets(0, 0, 0, 0);
    c.gridwidth = 1;
    c.gridheight = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.gridx = 0;
    c.gridy = 6;
    gridbag.setConstraints(addremoveChooser, c);
    actionsPanel.add(addremoveChooser, c);

    // -----------------------------------------
    // SETTING PANEL
    // -----------------------------------------
    JPanel settingsPanel = new JPanel(new GridBagLayout());
    settingsPanel.setBorder(BorderFactory.createTitledBorder("Settings"));
    // to fit components
    settingsPanel.setPreferredSize(new Dimension(285, 240));
    // 1st row
    c.insets = new Insets(0, 0, 0, 0);
    c.gridwidth = 1;
    c.gridheight = 1;
    // anchor WEST left-aligns labels and spinners in their cells from here on; it is not changed
    // again until the log row.
    c.anchor = GridBagConstraints.WEST;
    c.gridx = 0;
    c.gridy = 0;
    gridbag.setConstraints(regionOffsetLabel, c);
    settingsPanel.add(regionOffsetLabel, c);
    c.insets = new Insets(0, 0, 0, 0);
    c.gridwidth = 1;
    c.gridheight = 1;
    c.anchor = GridBagConstraints.WEST;
    c.gridx = 1;
    c.gridy = 0;
    gridbag.setConstraints(regionOffsetSpinner, c);
    settingsPanel.add(regionOffsetSpinner, c);
    // 2nd row
    c.insets = new Insets(0, 0, 0, 0);
    c.gridwidth = 1;
    c.gridheight = 1;
    c.anchor = GridBagConstraints.WEST;
    c.gridx = 0;
    c.gridy = 1;
    gridbag.setConstraints(sigmaNotMovingRegionLabel, c);
    settingsPanel.add(sigmaNotMovingRegionLabel, c);
    c.insets = new Insets(0, 0, 0, 0);
    c.gridwidth = 1;
    c.gridheight = 1;
    c.anchor = GridBagConstraints.WEST;
    c.gridx = 1;
    c.gridy = 1;
    gridbag.setConstraints(sigmaNotMovingRegionSpinner, c);
    settingsPanel.add(sigmaNotMovingRegionSpinner, c);
    // 3rd row
    c.insets = new Insets(0, 0, 0, 0);
    c.gridwidth = 1;
    c.gridheight = 1;
    c.anchor = GridBagConstraints.WEST;
    c.gridx = 0;
    c.gridy = 2;
    gridbag.setConstraints(sigmaLabel, c);
    settingsPanel.add(sigmaLabel, c);
    c.insets = new Insets(0, 0, 0, 0);
    c.gridwidth = 1;
    c.gridheight = 1;
    c.anchor = GridBagConstraints.WEST;
    c.gridx = 1;
    c.gridy = 2;
    gridbag.setConstraints(sigmaSpinner, c);
    settingsPanel.add(sigmaSpinner, c);
    // 4th row
    c.insets = new Insets(0, 0, 0, 0);
    c.gridwidth = 1;
    c.gridheight = 1;
    c.anchor = GridBagConstraints.WEST;
    c.gridx = 0;
    c.gridy = 3;
    gridbag.setConstraints(lambdaLabel, c);
    settingsPanel.add(lambdaLabel, c);
    c.insets = new Insets(0, 0, 0, 0);
    c.gridwidth = 1;
    c.gridheight = 1;
    c.anchor = GridBagConstraints.WEST;
    c.gridx = 1;
    c.gridy = 3;
    gridbag.setConstraints(lambdaSpinner, c);
    settingsPanel.add(lambdaSpinner, c);
    // 5th row
    c.insets = new Insets(0, 0, 0, 0);
    c.gridwidth = 1;
    c.gridheight = 1;
    c.anchor = GridBagConstraints.WEST;
    c.gridx = 0;
    c.gridy = 4;
    gridbag.setConstraints(regularizationIterLabel, c);
    settingsPanel.add(regularizationIterLabel, c);
    c.insets = new Insets(0, 0, 0, 0);
    c.gridwidth = 1;
    c.gridheight = 1;
    c.anchor = GridBagConstraints.WEST;
    c.gridx = 1;
    c.gridy = 4;
    gridbag.setConstraints(regularizationIterSpinner, c);
    settingsPanel.add(regularizationIterSpinner, c);
    // 6th row
    c.insets = new Insets(0, 0, 0, 0);
    // gridwidth and gridheight are not set in these rows; they are still 1 from the rows above.
    c.anchor = GridBagConstraints.WEST;
    c.gridx = 0;
    c.gridy = 5;
    gridbag.setConstraints(upDistanceLabel, c);
    settingsPanel.add(upDistanceLabel, c);
    c.insets = new Insets(0, 0, 0, 0);
    c.anchor = GridBagConstraints.WEST;
    c.gridx = 1;
    c.gridy = 5;
    gridbag.setConstraints(upDisplacementSpinner, c);
    settingsPanel.add(upDisplacementSpinner, c);
    // 7th row
    c.insets = new Insets(0, 0, 0, 0);
    c.anchor = GridBagConstraints.WEST;
    c.gridx = 0;
    c.gridy = 6;
    gridbag.setConstraints(downDistanceLabel, c);
    settingsPanel.add(downDistanceLabel, c);
    c.insets = new Insets(0, 0, 0, 0);
    c.anchor = GridBagConstraints.WEST;
    c.gridx = 1;
    c.gridy = 6;
    gridbag.setConstraints(downDisplacementSpinner, c);
    settingsPanel.add(downDisplacementSpinner, c);
    // 8th row
    c.insets = new Insets(0, 0, 0, 0);
    c.anchor = GridBagConstraints.WEST;
    c.gridx = 0;
    c.gridy = 7;
    gridbag.setConstraints(lateralDistanceLabel, c);
    settingsPanel.add(lateralDistanceLabel, c);
    c.insets = new Insets(0, 0, 0, 0);
    c.anchor = GridBagConstraints.WEST;
    c.gridx = 1;
    c.gridy = 7;
    gridbag.setConstraints(lateralDisplacementSpinner, c);
    settingsPanel.add(lateralDisplacementSpinner, c);

    // -----------------------------------------
    // main interface
    // -----------------------------------------

    // 1st row
    c.insets = new Insets(0, 0, 0, 0);
    c.gridwidth = 1;
    c.gridheight = 1;
    c.gridx = 0;
    c.gridy = 0;
    gridbag.setConstraints(settingsPanel, c);
    // Adding without constraints works here because gridbag.setConstraints has just registered a
    // copy of c for the panel. GridBagLayout clones the constraints, so later changes to c do not
    // move it.
    add(settingsPanel);
    c.insets = new Insets(0, 0, 0, 0);
    c.gridx = 1;
    c.gridy = 0;
    gridbag.setConstraints(displayPanel, c);
    add(displayPanel);
    c.insets = new Insets(0, 0, 0, 0);
    c.gridx = 2;
    c.gridy = 0;
    gridbag.setConstraints(actionsPanel, c);
    add(actionsPanel);
    // 2nd row
    c.insets = new Insets(2, 2, 2, 3);
    c.anchor = GridBagConstraints.CENTER;
    // The log pane spans all three panel columns, with small insets around it.
    c.gridwidth = 3;
    c.gridheight = 1;
    c.gridx = 0;
    c.gridy = 1;
    gridbag.setConstraints(taskPane, c);
    add(taskPane);
    // 3rd row
    c.insets = new Insets(0, 0, 0, 0);
    c.anchor = GridBagConstraints.WEST;
    c.gridwidth = 1;
    c.gridheight = 1;
    c.gridx = 0;
    c.gridy = 2;
    // Show and the progress bar share column 0 of row 2, the bar spanning two columns. The code
    // that shows one always hides the other, so only one is visible at a time.
    gridbag.setConstraints(bnContinue, c);
    add(bnContinue);
    c.insets = new Insets(0, 0, 0, 0);
    c.anchor = GridBagConstraints.WEST;
    c.gridwidth = 2;
    c.gridheight = 1;
    c.gridx = 0;
    c.gridy = 2;
    gridbag.setConstraints(progressBar, c);
    add(progressBar);
    c.insets = new Insets(0, 0, 0, 0);
    c.anchor = GridBagConstraints.EAST;
    c.gridwidth = 1;
    c.gridheight = 1;
    c.gridx = 2;
    c.gridy = 2;
    gridbag.setConstraints(bnExit, c);
    add(bnExit, c);
  }

  /**
   * Appends a line to the log pane and moves the caret to the end so the pane scrolls to the
   * newest message. Before the pane exists, messages go to the ImageJ log window instead.
   */
  private void writeLog(String message) {
    if (taskLog != null) {
      taskLog.append(message + "\n");
      taskLog.setCaretPosition(taskLog.getDocument().getLength());
    } else {
      IJ.log(message);
    }
  }

  /**
   * Reads every frame of both channels with the given ROI into two ImageStacks and opens them as
   * ImageJ windows stored in imCh1 and imCh2, giving each channel 2 slice the green lookup table.
   * Frame 0 is read before the loop because one frame is needed to size the stacks when there is
   * no ROI.
   */
  private void loadStack(Roi roi) {
    progressBar.setMinimum(0);
    // The range is 0 to Nstack - 1 and the loop sets frame - 1. With Nstack = 5, frames 1 to 4
    // report 0 to 3, and then the bar is hidden.
    progressBar.setMaximum(Nstack - 1);
    progressBar.setVisible(true);
    bnContinue.setVisible(false);

    FloatProcessor fpch1 = CTInput.readProcessor(inputFolderCh1,
        fileListCh1[0], roi);
    FloatProcessor fpch2 = CTInput.readProcessor(inputFolderCh2,
        fileListCh2[0], roi);
    CTLUT.setLUT(fpch2, CTLUT.GREEN);
    int nx, ny;
    // The stack size comes from the ROI bounds when there is an ROI, otherwise from the first
    // channel 1 frame. ImageStack rejects slices of any other size, so every processor read for
    // either channel must have these dimensions.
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
    // Starts at 1 because frame 0 is already in both stacks; with Nstack = 1 the loop body never
    // runs.
    for (int frame = 1; frame < Nstack; frame++) {
      // update progress bar
      progressBar.setValue(frame - 1);
      // update image drawing
      fpch1 = CTInput.readProcessor(inputFolderCh1, fileListCh1[frame], roi);
      fpch2 = CTInput.readProcessor(inputFolderCh2, fileListCh2[frame], roi);
      CTLUT.setLUT(fpch2, CTLUT.GREEN);
      originalStackCh1.addSlice("", fpch1);
      originalStackCh2.addSlice("", fpch2);
    }
    bnContinue.setVisible(true);
    progressBar.setVisible(false);
    writeLog("Stack of " + Nstack + " files loaded");
    // display original stack
    imCh1 = new ImagePlus("Segmentation Window - Channel 1", originalStackCh1);
    imCh2 = new ImagePlus("Segmentation Window - Channel 2", originalStackCh2);
    imCh1.show();
    imCh2.show();
  }

  /**
   * Worker body started by the Show button. In RUNMODE it shows the wait cursor while displaying
   * the results, then enables the display controls, Save and Statistics and leaves Show disabled.
   * The load buttons are already disabled by then, so results are displayed at most once per
   * dialog. Afterwards runmode returns to IDLEMODE and thread to null, letting actionPerformed
   * handle Save and loading again.
   */
  public void run() {
    Cursor cursor = getCursor();
    setCursor(new Cursor(Cursor.WAIT_CURSOR));
    // start the correct task
    switch (runmode) {
      case RUNMODE:
        // execute the code
        bnContinue.setVisible(false);
        progressBar.setMinimum(0);
        progressBar.setMaximum(Nstack - 1);
        progressBar.setVisible(true);
        // runParameters.roiBox is never assigned in this class, so the ROI is whatever the shared
        // parameters object holds at this point.
        Roi roi = new Roi(runParameters.roiBox);
        displayResults(roi);

        // finishing
        writeLog("Execution finished");
        // These controls dereference the overlays, which exist only from this point, so they must
        // not be enabled earlier.
        showCellOutlineCheckBox.setEnabled(true);
        addremoveChooser.setEnabled(true);
        celltrackIDChooser.setEnabled(true);
        displayOptionsChooser.setEnabled(true);
        bnContinue.setEnabled(false);
        bnContinue.setVisible(true);
        progressBar.setVisible(false);
        bnSave.setEnabled(true);
        bnStats.setEnabled(true);
        break;
      default:
        break;
    }
    runmode = IDLEMODE;
    setCursor(cursor);
    thread = null;
  }

  /**
   * Loads both stacks and attaches one CTOverlay per window. Each overlay gets the same result
   * arrays and a reference to the other, so the two channels are linked. Both canvases start in
   * the idle edit state, matching the edit chooser's first entry, with the outline setting
   * currently in showOutline.
   */
  private void displayResults(Roi roi) {
    // load the image stack
    loadStack(roi);
    // display the results
    // add overlay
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
   * Copies a spinner's value into the matching runParameters field. The casts must match the
   * models built in the constructor: Integer for regionOffset and regularizationIter, Double for
   * the rest. In this class the values change only through the setValue calls after a results file
   * loads.
   */
  public void stateChanged(ChangeEvent e) {
    if (e.getSource() == sigmaSpinner) {
      runParameters.sigma = (Double) sigmaSpinner.getValue();
    } else if (e.getSource() == upDisplacementSpinner) {
      runParameters.upDisplacement = (Double) upDisplacementSpinner.getValue();
    } else if (e.getSource() == downDisplacementSpinner) {
      runParameters.downDisplacement = (Double) downDisplacementSpinner.getValue();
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
  }

  /**
   * Forwards each choice to both overlays' canvases with the same mode so the channels stay in
   * step, and logs it. Every branch dereferences overlayCh1 and overlayCh2, which works only
   * because these controls are enabled at the end of run, after displayResults has created the
   * overlays.
   */
  public void itemStateChanged(ItemEvent e) {
    // Choice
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
        default:
          break;
      }
    } else if (e.getSource() == celltrackIDChooser) {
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
        default:
          break;
      }
    } else if (e.getSource() == displayOptionsChooser) {
      switch (displayOptionsChooser.getSelectedIndex()) {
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
        default:
          break;
      }
    }

    // CHECKBOX
    Object source = e.getItemSelectable();
    if (source == showCellOutlineCheckBox) {
      // Toggles the flag instead of reading isSelected. Both start false with the box unchecked,
      // and each click flips them together.
      showOutline = !showOutline;
      overlayCh1.canvas.showCellOutline(showOutline);
      overlayCh2.canvas.showCellOutline(showOutline);
    }
  }
}
