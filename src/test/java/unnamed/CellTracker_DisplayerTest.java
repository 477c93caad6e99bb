package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import display.CTOverlay;

import ij.ImagePlus;
import ij.WindowManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CellTracker_DisplayerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Selects both folders in the Displayer; returns its log. */
	private static JTextArea select(CellTracker_Displayer dialog, String[] folders) throws Exception {
		CTJobSupport.clickAndChoose(dialog, "Select 1st channel", new File(folders[0]));
		CTJobSupport.clickAndChoose(dialog, "Select 2nd channel", new File(folders[1]));
		return CTJobSupport.find(dialog, JTextArea.class, null);
	}

	/**
	 * Results the Cluster saved with the ROI (4, 0, 60, 64): Show opens both channels cropped to
	 * it, with the overlay canvas.
	 */
	@Test
	public void savedResultsAreShownOverTheStacks() throws Exception {
		String[] folders = CTJobSupport.channels(tmp.getRoot(), 3);
		String base = new File(tmp.getRoot(), "res").getPath();
		assertNull(CTJobSupport.runCluster(CellTracker_ClusterTest.options(folders, 4, base)));
		CellTracker_Displayer dialog = new CellTracker_Displayer();
		try {
			JTextArea log = select(dialog, folders);
			CTJobSupport.clickAndChoose(dialog, "Load results", new File(base + ".xml"));
			assertTrue(log.getText(), log.getText().contains("parsed successfully"));
			SwingUtilities.invokeAndWait(CTJobSupport.find(dialog, JButton.class, "Show")::doClick);
			CTJobSupport.waitIdle(dialog, "the stacks", () -> log.getText().contains("Execution finished"));
			for (String title : new String[] { CTJobSupport.CH1, CTJobSupport.CH2 }) {
				ImagePlus imp = WindowManager.getImage(title);
				assertEquals(title, Arrays.asList(60, 64, 3), Arrays.asList(imp.getWidth(), imp.getHeight(), imp.getStackSize()));
				assertTrue(imp.getCanvas() instanceof CTOverlay.CTCanvas);
			}
			CTJobSupport.exit(dialog);
			assertNull(WindowManager.getImage(CTJobSupport.CH1));
		} finally {
			dialog.dispose();
			CTJobSupport.closeImages();
		}
	}

	/**
	 * Folders of different sizes are refused before any results file is asked for; a results file
	 * cut short is refused with its log message, and Load results stays on for another file.
	 */
	@Test
	public void damagedFileIsReported() throws Exception {
		String[] folders = CTJobSupport.channels(tmp.getRoot(), 2);
		String[] longer = CTJobSupport.channels(tmp.newFolder("long"), 3);
		File bad = tmp.newFile("bad.xml");
		Files.write(bad.toPath(), "<?xml version=\"1.0\" ?>\n<results>\n<Nim>2</Nim>\n<frame>\n".getBytes());
		CellTracker_Displayer dialog = new CellTracker_Displayer();
		try {
			JTextArea log = select(dialog, new String[] { longer[0], folders[1] });
			assertTrue(log.getText(), log.getText().contains("Stack sizes do not match"));
			JButton load = CTJobSupport.find(dialog, JButton.class, "Load results");
			SwingUtilities.invokeLater(load::doClick);
			CTJobSupport.waitFor("the refusal", () -> log.getText().contains("Image stacks not selected"));

			CTJobSupport.clickAndChoose(dialog, "Select 1st channel", new File(folders[0]));
			CTJobSupport.clickAndChoose(dialog, "Load results", bad);
			assertTrue(log.getText(), log.getText().contains("Selected file corrupted"));
			assertTrue(load.isEnabled());
		} finally {
			// A chooser that Load results opened for the mismatched folders holds the event thread
			JFileChooser fc = CTJobSupport.showingChooser();
			if (fc != null)
				SwingUtilities.invokeLater(fc::cancelSelection);
			SwingUtilities.invokeAndWait(dialog::dispose);
		}
	}
}
