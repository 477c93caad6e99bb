package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import display.CTOverlay;

import ij.ImagePlus;
import ij.WindowManager;

import io.CTInput;

import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import structures.CTConnectivity;
import structures.CTExtractedData;
import structures.CTRunParameters;

public class CellTracker_StandaloneTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Credits opens a window naming the program and its libraries, and its button closes it.
	 */
	@Test
	public void credits() throws Exception {
		CellTracker_Standalone dialog = new CellTracker_Standalone();
		try {
			// The credits window is modal, so the click returns once it is closed. Clicks go to the
			// event thread as a user's do: from another thread they hold the dialog's lock while
			// the event thread may hold AWT's tree lock and wait for that lock.
			SwingUtilities.invokeLater(CTJobSupport.find(dialog, JButton.class, "Credits")::doClick);
			JDialog[] credits = { null };
			CTJobSupport.waitFor("the credits window", () -> {
				for (Window w : Window.getWindows())
					if (w.isShowing() && w instanceof JDialog && w != dialog)
						credits[0] = (JDialog) w;
				return credits[0] != null;
			});
			JLabel text = CTJobSupport.find(credits[0], JLabel.class, null);
			assertTrue(text.getText(), text.getText().contains("ImageJ") && text.getText().contains("JFreeChart"));
			SwingUtilities.invokeAndWait(CTJobSupport.find(credits[0], JButton.class, "Close")::doClick);
			assertFalse(credits[0].isShowing());
		} finally {
			dialog.dispose();
		}
	}

	/**
	 * Both folders, Select ROI, a rectangle on channel 1, Run, Save results, Exit: the channels
	 * open as stacks, reopen cropped to the rectangle with the overlay canvas, and the saved
	 * results hold the rectangle.
	 */
	@Test
	public void roiRunAndSave() throws Exception {
		String[] folders = CTJobSupport.channels(tmp.getRoot(), 3);
		CellTracker_Standalone dialog = new CellTracker_Standalone();
		try {
			JTextArea log = CTJobSupport.find(dialog, JTextArea.class, null);
			CTJobSupport.clickAndChoose(dialog, "Load 1st channel", new File(folders[0]));
			CTJobSupport.clickAndChoose(dialog, "Load 2nd channel", tmp.newFolder("empty"));
			assertTrue(log.getText(), log.getText().contains("The selected folder did not contain any valid image"));
			String[] shorter = CTJobSupport.channels(tmp.newFolder("short"), 2);
			CTJobSupport.clickAndChoose(dialog, "Load 2nd channel", new File(shorter[1]));
			assertTrue(log.getText(), log.getText().contains("Stack sizes do not match"));
			CTJobSupport.clickAndChoose(dialog, "Load 2nd channel", new File(folders[1]));
			assertTrue(log.getText(), log.getText().contains("3 files detected in folder " + folders[1]));

			JButton run = CTJobSupport.find(dialog, JButton.class, "Run");
			SwingUtilities.invokeAndWait(CTJobSupport.find(dialog, JButton.class, "Select ROI")::doClick);
			CTJobSupport.waitIdle(dialog, "the channel windows", run::isEnabled);
			assertEquals(3, WindowManager.getImage(CTJobSupport.CH2).getStackSize());
			ImagePlus ch1 = WindowManager.getImage(CTJobSupport.CH1);
			assertEquals(64, ch1.getWidth());
			Rectangle roi = new Rectangle(2, 6, 56, 50);
			ch1.setRoi(roi);
			SwingUtilities.invokeAndWait(run::doClick);
			CTJobSupport.waitIdle(dialog, "the run", () -> log.getText().contains("Execution finished"));
			for (String title : new String[] { CTJobSupport.CH1, CTJobSupport.CH2 }) {
				ImagePlus imp = WindowManager.getImage(title);
				assertEquals(title, Arrays.asList(56, 50, 3), Arrays.asList(imp.getWidth(), imp.getHeight(), imp.getStackSize()));
				assertTrue(imp.getCanvas() instanceof CTOverlay.CTCanvas);
			}

			File base = new File(tmp.getRoot(), "res");
			CTJobSupport.clickAndChoose(dialog, "Save results", base);
			CTRunParameters parameters = new CTRunParameters();
			assertTrue(CTInput.loadXML(base + ".xml", parameters, new CTExtractedData[3], new CTConnectivity[3]));
			assertEquals(roi, parameters.roiBox);
			assertTrue(new File(base + "_singlecell.txt").exists() && new File(base + "_singlecelloutline.txt").exists());

			CTJobSupport.exit(dialog);
			assertNull(WindowManager.getImage(CTJobSupport.CH1));
		} finally {
			dialog.dispose();
			CTJobSupport.closeImages();
		}
	}
}
